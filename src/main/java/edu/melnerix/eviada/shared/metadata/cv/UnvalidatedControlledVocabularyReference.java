/*
 * Holds a controlled vocabulary reference whose term has not been checked against a vocabulary:
 * optional authority and thesaurus names plus a hierarchical path whose last element is the term.
 * It is built from values or parsed from an XML element. populateElement writes it back as
 * optional thesaurusName and authorityName children and a path element with one pathElement per
 * non-blank entry. It carries no local component, so the local component accessors throw.
 */
package edu.melnerix.eviada.shared.metadata.cv;

import edu.melnerix.eviada.shared.utils.DOMUtilities;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UnvalidatedControlledVocabularyReference extends
		VocabularyReference {
	
	private String authorityName;
	private String thesaurusName;
	private String[] path;
	
	public UnvalidatedControlledVocabularyReference(String authorityName,
			String thesaurusName, String[] path) {
		// An empty or null path is refused because getTermName reads the last element.
		if (path == null || path.length == 0) {
			throw new IllegalArgumentException();
		}
		
		this.authorityName = authorityName;
		this.thesaurusName = thesaurusName;
		this.path = path;
	}

	public UnvalidatedControlledVocabularyReference(String authorityName, String thesaurusName, String term) {
		this(authorityName, thesaurusName, new String[] { term });
	}
	
	public UnvalidatedControlledVocabularyReference(Element element) {
		thesaurusName = DOMUtilities.getValueOfFirstChildWithName(element, "thesaurusName");
		authorityName = DOMUtilities.getValueOfFirstChildWithName(element, "authorityName");
		// The first element named path anywhere below this element is used, and its pathElement
		// descendants form the path in document order; unlike the value constructors, nothing here
		// rejects an empty path.
		Element pathElement = (Element) element.getElementsByTagName("path").item(0);
		NodeList pathElementsList = pathElement.getElementsByTagName("pathElement");
		List<String> pathElements = new ArrayList<String>();
		for (int i = 0; i < pathElementsList.getLength(); i++) {
			pathElements.add(DOMUtilities.getValue((Element) pathElementsList.item(i)));
		}
		path = pathElements.toArray(new String[0]);
	}

	public void populateElement(Document document, Element element) {
		if (thesaurusName != null) {
			DOMUtilities.addElement(document, element, null, "thesaurusName", thesaurusName);
		}
		if (authorityName != null) {
			DOMUtilities.addElement(document, element, null, "authorityName", authorityName);
		}
		Element pathElement = DOMUtilities.addElement(document, element, null, "path");
		// Null and whitespace-only entries are skipped, so writing and re-reading a path {A, " ",
		// B} yields {A, B}.
		for (int i = 0; i < path.length; i++) {
			if (path[i] != null && path[i].trim().length() != 0) {
				DOMUtilities.addElement(document, pathElement, null, "pathElement", path[i]);
			}
		}
	}
	
	public String getAuthorityName() {
		return authorityName;
	}

	public String getThesaurusName() {
		return thesaurusName;
	}

	public String[] getPath() {
		return path;
	}

	public String getTermName() {
		return path[path.length - 1];
	}
	
	public boolean hasLocalComponent() {
		return false;
	}

	public String getLocalComponent() {
		// Always throws, since this class never has a local component; callers should check
		// hasLocalComponent first.
		throw new UnsupportedOperationException();
	}
	
	public void setLocalComponent(String value) {
		throw new UnsupportedOperationException();
	}
	
	// two VocabularyReference objects are equal if their associated paths have the
	// same number of elements and each element of one path is equal to the element in
	// the same position in the other path
	public boolean equals(Object vocabularyReference) {
		// Authority and thesaurus names take no part in the comparison, and an
		// ExtendedUnvalidatedControlledVocabularyReference is not an instance of this class, so it
		// never equals one.
		if (vocabularyReference instanceof UnvalidatedControlledVocabularyReference) {
			UnvalidatedControlledVocabularyReference checkedObject = (UnvalidatedControlledVocabularyReference) vocabularyReference;
			if (checkedObject.getPath().length != getPath().length) {
				return false;
			}
			for (int i = 0; i < checkedObject.getPath().length; i++) {
				if (!getPath()[i].equals(checkedObject.getPath()[i])) {
					return false;
				}
			}
			return true;
		} else {
		    return false;
		}
	}

	// returns a hash code based on the sum of the hash codes of each element of the path
	public int hashCode() {
		// The sum ignores order, so {A, B} and {B, A} hash alike; equal paths always give equal
		// sums, and int overflow simply wraps.
		int hashCode = 0;
		for (String pathElement : getPath()) {
			hashCode += pathElement.hashCode();
		}
		return hashCode;
	}

}
