/*
 * Rewrites the selected term's text from MARC-8 to Unicode with marc4j's AnselToUnicode converter
 * and stores the result as an update. A copy of the selected term has its name and any non-null
 * scope, internal and source notes converted. The update message pairs a fresh copy of the
 * unconverted term as the old state with the converted copy as the new state, under the term
 * permission scope.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.TermSelector;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.UpdateTermMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.marc4j.converter.CharConverter;
import org.marc4j.converter.impl.AnselToUnicode;

public class DecodeFromMarc8Action extends AbstractAction {

   private static final long serialVersionUID = 1L;

   private MessageManager mm;
   private Thesaurus thesaurus;
   private TermSelector termSelector;

   public DecodeFromMarc8Action(MessageManager mm, TermSelector termSelector, Thesaurus thesaurus) {
      super(LocalizationHelper.getString(DecodeFromMarc8Action.class, "name"));

      this.mm = mm;
      this.termSelector = termSelector;
      this.thesaurus = thesaurus;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // A new converter is made on each run rather than kept in a field.
      CharConverter converter = new AnselToUnicode();

      // Edits go to this separate object, so the selected term keeps its original field values.
      Term updatedTerm = new Term(termSelector.getSelectedTerm());
      // The name is always converted. Each note below is converted only when non-null, so an
      // absent note stays absent.
      updatedTerm.name = converter.convert(updatedTerm.name);

      if (updatedTerm.scopeNotes != null) {
         updatedTerm.scopeNotes = converter.convert(updatedTerm.scopeNotes);
      }

      if (updatedTerm.internalNotes != null) {
         updatedTerm.internalNotes = converter.convert(updatedTerm.internalNotes);
      }

      if (updatedTerm.sourceNotes != null) {
         updatedTerm.sourceNotes = converter.convert(updatedTerm.sourceNotes);
      }

      try {
         // The old state comes from the selection again, which still holds the text before
         // conversion.
         UpdateTermMessage message = new UpdateTermMessage(new Term(termSelector.getSelectedTerm()), updatedTerm, thesaurus, new BitFlagScope(
               ScopeManager.TERM_SCOPE_FLAG));
         mm.passSequentialMessage(message);
      } catch (MessageProcessingFailedException mpfe) {
         mpfe.printStackTrace();
         mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
      }
   }
}
