package edu.melnerix.eviada.shared.gui;

import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.messaging.UndoListener;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * This class acts as an action to undo or redo the last sequential message that
 * was passed through the MessageManager. The enabled state of this action is
 * updated automatically through the MessageManager's undo notifications.
 */
public class UndoAction extends AbstractAction implements UndoListener {
    private static final long serialVersionUID = 1L;

    // We use this to determine if this action is a redo or an undo.  
    private boolean isRedo;

    public UndoAction(boolean isRedo, String currentRedoDescription) {
        super(isRedo ? LocalizationHelper.getString(UndoAction.class, "redo") :
                LocalizationHelper.getString(UndoAction.class, "undo"));
        DefaultMessageManager.getInstance().addUndoListener(this);
        this.isRedo = isRedo;
        // Stays disabled until the manager reports a non-null description.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // A failure leaves the enabled state alone; only manager notifications change it. The
        // error is shown in a dialog titled with this action's name.
        if (isRedo) {
            try {
                DefaultMessageManager.getInstance().redoLastSequentialMessage();
            } catch (MessageProcessingFailedException excep) {
                excep.printStackTrace();
                JOptionPane.showMessageDialog(null,
                        excep.getMessage(),
                        LocalizationHelper.getString(this.getClass(), "redo"),
                        JOptionPane.ERROR_MESSAGE);
            }
        } else {
            try {
                DefaultMessageManager.getInstance().undoLastSequentialMessage();
            } catch (MessageProcessingFailedException excep) {
                excep.printStackTrace();
                JOptionPane.showMessageDialog(null,
                        excep.getMessage(),
                        LocalizationHelper.getString(this.getClass(), "undo"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    @Override
    public void notifyCurrentUndoMessageDescription(String currentUndoDescription) {
        // Each instance reacts only to notifications of its own kind; a null description means
        // there is nothing left to undo. The label names what will be undone.
        if (!isRedo) {
            if (currentUndoDescription != null) {
                setEnabled(true);
                putValue(NAME, LocalizationHelper.getString(UndoAction.class, "undoDescription", currentUndoDescription));
            } else {
                setEnabled(false);
                putValue(NAME, LocalizationHelper.getString(UndoAction.class, "undo"));
            }
        }
    }

    @Override
    public void notifyCurrentRedoMessageDescription(String currentRedoDescription) {
        // A null description means there is nothing left to redo.
        if (isRedo) {
            if (currentRedoDescription != null) {
                setEnabled(true);
                putValue(NAME, LocalizationHelper.getString(UndoAction.class, "redoDescription", currentRedoDescription));
            } else {
                setEnabled(false);
                putValue(NAME, LocalizationHelper.getString(UndoAction.class, "redo"));
            }
        }
    }
}
