/*
 * Asks, asynchronously under the application scope flag, for a connection to the thesaurus
 * repository described by the given definition.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.applications.controlledvocabulary.RepositoryConfiguration;
import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class ConnectToThesaurusRepositoryMessage extends AsynchronousMessage {
	private RepositoryConfiguration.RepositoryDefinition repository;
	
	/**
	 * The description is looked up from this class's localized "description" key and does not
	 * depend on the repository, so every connect request shows the same text.
	 */
	public ConnectToThesaurusRepositoryMessage(RepositoryConfiguration.RepositoryDefinition repository) {
		super(LocalizationHelper.getString(ConnectToThesaurusRepositoryMessage.class, "description"), new BitFlagScope(ScopeManager.APPLICATION_SCOPE_FLAG));
		
		this.repository = repository;
	}
	
	public RepositoryConfiguration.RepositoryDefinition getRepositoryDefinition() {
		return repository;
	}
}
