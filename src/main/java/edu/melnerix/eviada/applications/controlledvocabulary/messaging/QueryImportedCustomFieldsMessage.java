/*
 * Works as a query that carries a custom field configuration to a responder, under the
 * configuration scope, and collects two answers on the same object: a default imported term and a
 * default derived term. The responder fills them in through the provide methods, and the sender
 * reads them back through the getters.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.QueryMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class QueryImportedCustomFieldsMessage extends QueryMessage {
	/**
	 * Both answer fields stay null until the matching provide method runs, and a later provide
	 * call overwrites an earlier one.
	 */
	private Term importedTerm;
	private Term derivedTerm;
	private CustomFieldConfiguration cfc;
	
	public QueryImportedCustomFieldsMessage(CustomFieldConfiguration cfc) {
		super(LocalizationHelper.getString(QueryImportedCustomFieldsMessage.class, "description"), new BitFlagScope(ScopeManager.CONFIGURATION_SCOPE));
	
		this.cfc = cfc;
	}
	
	public void provideDefaultImportedTerm(Term importedTerm) {
		this.importedTerm = importedTerm;
	}

	public Term getDefaultImportedTerm() { return importedTerm; }

	public void provideDefaultDerivedTerm(Term derivedTerm) {
		this.derivedTerm = derivedTerm;
	}

	public Term getDefaultDerivedTerm() { return derivedTerm; }

	public CustomFieldConfiguration getCustomFieldConfiguration() { return cfc; }
}
