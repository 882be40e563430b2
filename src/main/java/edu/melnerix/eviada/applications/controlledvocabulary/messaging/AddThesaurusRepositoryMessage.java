/*
 * Asks, asynchronously and under the application scope flag, for a repository definition to be
 * added to the thesaurus repositories. The definition is stored as given and returned unchanged by
 * its getter, and the description comes from this class's localized "description" key.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.applications.controlledvocabulary.RepositoryConfiguration;
import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class AddThesaurusRepositoryMessage extends AsynchronousMessage {
	private RepositoryConfiguration.RepositoryDefinition repository;

	public AddThesaurusRepositoryMessage(RepositoryConfiguration.RepositoryDefinition repository) {
		super(LocalizationHelper.getString(AddThesaurusRepositoryMessage.class, "description"), new BitFlagScope(ScopeManager.APPLICATION_SCOPE_FLAG));
		this.repository = repository;
	}

	public RepositoryConfiguration.RepositoryDefinition getRepositoryDefinition() {
		return repository;
	}
}
