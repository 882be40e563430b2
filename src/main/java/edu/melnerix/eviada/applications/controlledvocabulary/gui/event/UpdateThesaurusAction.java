/*
 * Swing action that lets the user edit a thesaurus in ThesaurusModificationDialog. When the dialog
 * reports acceptance, it passes an UpdateThesaurusMessage from a fresh object built from the held
 * thesaurus to the edited object, scoped by ScopeManager.THESAURUS_SCOPE_FLAG. The label comes
 * from getActionNameForThesaurus, and processing failures are shown as queued
 * DisplayErrorMessages.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.ThesaurusModificationDialog;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.UpdateThesaurusMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class UpdateThesaurusAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private MessageManager mm;
    private Frame frame;
    private Thesaurus thesaurus;

    public UpdateThesaurusAction(MessageManager mm,
            Frame frame,
            Thesaurus thesaurus) {
        super(getActionNameForThesaurus(thesaurus));

        this.mm = mm;
        this.frame = frame;
        this.thesaurus = thesaurus;
    }

    public void actionPerformed(ActionEvent e) {
        // The dialog works on a new object built from the held thesaurus rather than on the held
        // one itself.
        Thesaurus editedThesaurus = new Thesaurus(thesaurus);
        // A false result means the edit was not accepted, and no message is sent.
        if(ThesaurusModificationDialog.showUpdateThesaurusDialog(frame, editedThesaurus))
            try {
                // The original value for the message is built only after the dialog returns true.
                Thesaurus originalThesaurus = new Thesaurus(thesaurus);
                mm.passSequentialMessage(new UpdateThesaurusMessage(originalThesaurus, editedThesaurus, new BitFlagScope(ScopeManager.THESAURUS_SCOPE_FLAG)));
            } catch(MessageProcessingFailedException e1) {
                e1.printStackTrace();
                mm.queueAsynchronousMessage(new DisplayErrorMessage(e1));
            }
    }

    /**
     * Static because the constructor calls it inside super(...), before any instance field is set.
     */
    public static String getActionNameForThesaurus(Thesaurus thesaurus) {
        return thesaurus.name;
    }
}
