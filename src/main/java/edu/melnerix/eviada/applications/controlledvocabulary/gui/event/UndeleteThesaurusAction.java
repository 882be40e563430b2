/*
 * Swing action that reactivates a thesaurus and is labelled with that thesaurus's name. It passes
 * an UpdateThesaurusMessage from an unchanged copy to a copy with isActive set to true, scoped by
 * ScopeManager.THESAURUS_SCOPE_FLAG.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.UpdateThesaurusMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class UndeleteThesaurusAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private MessageManager mm;
    private Thesaurus thesaurus;

    public UndeleteThesaurusAction(MessageManager mm,
            Thesaurus thesaurus) {
        // The label string is read from the thesaurus once, here at construction.
        super(thesaurus.name);

        this.mm = mm;
        this.thesaurus = thesaurus;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            // Mark the thesaurus as active again
            Thesaurus oldThesaurus = new Thesaurus(thesaurus);
            // Old and new values are both new objects built from the held thesaurus, so setting
            // isActive changes the new object rather than the held one.
            Thesaurus newThesaurus = new Thesaurus(thesaurus);
            newThesaurus.isActive = true;
            // A MessageProcessingFailedException from this sequential pass is printed and turned
            // into a queued error message instead of propagating out of the action.
            mm.passSequentialMessage(new UpdateThesaurusMessage(oldThesaurus, newThesaurus, new BitFlagScope(ScopeManager.THESAURUS_SCOPE_FLAG)));
        } catch(MessageProcessingFailedException e1) {
            e1.printStackTrace();
            mm.queueAsynchronousMessage(new DisplayErrorMessage(e1));
        }
    }
}
