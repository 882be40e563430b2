/*
 * Delivers a thesaurus loaded from a named repository together with its terms and custom field
 * configuration, under the thesaurus scope flag. Its reverse is a
 * RevokeThesaurusFromRepositoryMessage wrapping this instance, and that wrapper's reverse returns
 * this very object, so repeated undo and redo alternate between the two messages.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class ProvideThesaurusFromRepositoryMessage extends SequentialMessage {
	private String repositoryName;
	private Thesaurus thesaurus;
	private CustomFieldConfiguration cfc;
	private Term[] terms;

	/**
	 * The localized description takes the thesaurus name and then the repository name, so a null
	 * thesaurus throws before any field is set.
	 */
	public ProvideThesaurusFromRepositoryMessage(String repositoryName, Thesaurus thesaurus, Term[] terms, CustomFieldConfiguration cfc) {
		super(LocalizationHelper.getString(ProvideThesaurusFromRepositoryMessage.class, "description", new Object[]{thesaurus.name, repositoryName}), new BitFlagScope(ScopeManager.THESAURUS_SCOPE_FLAG));

		this.repositoryName = repositoryName;
		this.thesaurus = thesaurus;
		this.cfc = cfc;
		this.terms = terms;
	}

	public String getRepositoryName() { return repositoryName; }

	public Thesaurus getThesaurus() { return thesaurus; }

	public CustomFieldConfiguration getCustomFieldConfiguration() { return cfc; }

	public Term[] getTerms() { return terms; }

	/**
	 * A new revoke wrapper is built on every call, but each one points back to this message.
	 */
	public SynchronizedMessage getOppositeMessage() {
		return new RevokeThesaurusFromRepositoryMessage(this);
	}
}
