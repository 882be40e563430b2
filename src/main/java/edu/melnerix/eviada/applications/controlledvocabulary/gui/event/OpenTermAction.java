/*
 * Swing action that asks, through a queued DisplayTermMessage with the OPEN operation, for the
 * term currently chosen in a TermSelector to be opened. The request is scoped by
 * ScopeManager.TERM_DISPLAY_SCOPE_FLAG.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.DisplayTermMessage;
import edu.melnerix.eviada.shared.cv.container.TermSelector;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenTermAction extends AbstractAction {
    private MessageManager mm;
    private TermSelector termSelector;

    public OpenTermAction(MessageManager mm, TermSelector termSelector) {
        super(LocalizationHelper.getString(OpenTermAction.class, "name"));
        this.termSelector = termSelector;
        this.mm = mm;
    }

    /**
     * With no selected term the action does nothing; getSelectedTerm is read twice, so the term
     * sent is whatever the second call returns.
     */
    public void actionPerformed(ActionEvent e) {
    	// Ask for the selected term, if any, to be opened
    	if (termSelector.getSelectedTerm() != null)
    		mm.queueAsynchronousMessage(new DisplayTermMessage(termSelector.getSelectedTerm(), DisplayTermMessage.Operation.OPEN, new BitFlagScope(ScopeManager.TERM_DISPLAY_SCOPE_FLAG)));
    }
}
