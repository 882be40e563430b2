/*
 * Base type for vocabulary references; subclasses supply the term, authority and local component,
 * and toString defaults to the term name.
 */
package edu.melnerix.eviada.shared.metadata.cv;

public abstract class VocabularyReference {

	public abstract String getTermName();
	
	public abstract String getAuthorityName();

	public abstract boolean hasLocalComponent();
	
	public abstract String getLocalComponent();
	
	public String toString() {
		return getTermName();
	}
	
}
