/*
 * Swing action that shows a dialog fixed at construction under a given label; each trigger calls
 * setVisible(true) on that same dialog instance.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

public class OpenDialogAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private JDialog dialog;

    public OpenDialogAction(String actionName,
            JDialog dialog) {
        super(actionName);

        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.setVisible(true);
    }
}
