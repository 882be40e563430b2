/*
 * Wraps an UnvalidatedControlledVocabularyReference and adds an optional local component, a
 * free-text name placed after the controlled term. Authority and term name are delegated to the
 * wrapped reference, while the path is the wrapped path extended by the local component when one
 * is set. In XML it appears as the wrapped reference's children followed by an optional localName
 * element, written by populateElement and read by the Element constructor.
 */
package edu.melnerix.eviada.shared.metadata.cv;

import edu.melnerix.eviada.shared.utils.DOMUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExtendedUnvalidatedControlledVocabularyReference extends
		VocabularyReference {

	private UnvalidatedControlledVocabularyReference vocabularyReference;
	private String localComponent;
	
	public ExtendedUnvalidatedControlledVocabularyReference(
			UnvalidatedControlledVocabularyReference vocabularyReference, String localComponent) {
		this.vocabularyReference = vocabularyReference;
		this.localComponent = localComponent;
	}

	public ExtendedUnvalidatedControlledVocabularyReference(
			UnvalidatedControlledVocabularyReference vocabularyReference) {
		this(vocabularyReference, null);
	}

	public String getAuthorityName() {
		return vocabularyReference.getAuthorityName();
	}

	public UnvalidatedControlledVocabularyReference getControlledComponent() {
		return vocabularyReference;
	}

	/**
	 * With a wrapped path {A, B} and local component C this returns a new array {A, B, C}; without
	 * a local component the wrapped reference's own array is returned.
	 */
	public String[] getPath() {
		if (localComponent == null) {
			return vocabularyReference.getPath();
		} else {
			// need to build up new, longer array
			String[] pathWithLocal = new String[vocabularyReference.getPath().length + 1];
			System.arraycopy(vocabularyReference.getPath(), 0, pathWithLocal, 0, vocabularyReference.getPath().length);
			pathWithLocal[pathWithLocal.length - 1] = localComponent;
			return pathWithLocal;
		}
	}

	public String getTermName() {
		return vocabularyReference.getTermName();
	}

	public ExtendedUnvalidatedControlledVocabularyReference(Element element) {
		// Both parts are read from the same element: the wrapped reference takes its own children,
		// and the localName child becomes the local component.
		vocabularyReference = new UnvalidatedControlledVocabularyReference(element);
		localComponent = DOMUtilities.getValueOfFirstChildWithName(element, "localName");
	}

	public void populateElement(Document document, Element element) {
		vocabularyReference.populateElement(document, element);
		if (localComponent != null) {
			DOMUtilities.addElement(document, element, null, "localName", localComponent);
		}
	}

	@Override
	public boolean hasLocalComponent() {
		return true;
	}

	@Override
	public String getLocalComponent() {
		return localComponent;
	}

	public void setLocalComponent(String localComponent) {
		this.localComponent = localComponent;
	}
	
	@Override
	public String toString() {
		// Term B with local component C gives "B - C"; with no local component only the term name
		// is shown.
		return getTermName() + ((localComponent != null) ? " - " + localComponent : "");
	}
	
	@Override
	public boolean equals(Object object) {
		if (object instanceof ExtendedUnvalidatedControlledVocabularyReference) {
			ExtendedUnvalidatedControlledVocabularyReference checkedObject = (ExtendedUnvalidatedControlledVocabularyReference) object;
			// String.valueOf turns a null local component into "null", so two null components
			// compare equal without a NullPointerException.
			return this.vocabularyReference.equals(checkedObject.vocabularyReference) && String.valueOf(checkedObject.getLocalComponent()).equals(String.valueOf(this.getLocalComponent()));
		} else {
			return false;
		}
	}
	
}
