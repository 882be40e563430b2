/*
 * Describes a category of a controlled vocabulary: its name, optional description, database and
 * thesaurus ids, the date its cached information was taken, and which reference class its terms
 * use. Objects are built from values or parsed from an XML element. populateElement writes the
 * same layout back: the ids as attributes on the element, and a cachedCategoryInformation child
 * holding the date, name, description and an optional localComponent marker. Missing ids are
 * written as "UNKNOWN", and reading two UNKNOWN ids back leaves them null, which isValid reports
 * as invalid.
 */
package edu.melnerix.eviada.shared.metadata.cv;

import edu.melnerix.eviada.shared.metadata.EviadaCollectionParseException;
import edu.melnerix.eviada.shared.utils.DOMUtilities;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VocabularyCategory {

	private String name;
	private String description;
	/**
	 * The value-based and XML constructors set this to one of the two unvalidated reference
	 * classes, while the three-argument constructor accepts any class.
	 */
	private Class referenceClass;
	
	private String databaseId;
	private String thesaurusId;
	private Date cachedDate;
	
	public VocabularyCategory(String databaseId, String thesaurusId, String name, Date cachedDate, boolean includeLocalComponent) {
		this.databaseId = databaseId;
		this.name = name;
		this.thesaurusId = thesaurusId;
		// Choosing the extended class makes populateElement and getLocalComponent mark this
		// category with the "Venue Name" local component.
		if (includeLocalComponent) {
			referenceClass = ExtendedUnvalidatedControlledVocabularyReference.class;
		} else {
			referenceClass = UnvalidatedControlledVocabularyReference.class;
		}
		this.cachedDate = cachedDate;
	}
	
	public VocabularyCategory(String name, String description, Class referenceClass) {
		// Leaves both ids and the cached date null, so isValid returns false and populateElement
		// writes UNKNOWN placeholders.
		this.name = name;
		this.description = description;
		this.referenceClass = referenceClass;
	}


	public VocabularyCategory(Element element) throws EviadaCollectionParseException {
		Element cachedCategoryInformation = (Element) element.getElementsByTagName("cachedCategoryInformation").item(0);
		// The ids stay null only when both are UNKNOWN; if just one is, the literal UNKNOWN is
		// stored, which still fails isValid, and the cache date is parsed.
		if (element.getAttribute("databaseId").equals("UNKNOWN") && element.getAttribute("thesaurusId").equals("UNKNOWN")) {
			// both ids are unknown; the category stays invalid
		} else {
			databaseId = element.getAttribute("databaseId");
			thesaurusId = element.getAttribute("thesaurusId");
			cachedDate = DOMUtilities.parseXMLDateTime(cachedCategoryInformation.getAttribute("date"));
		}
		name = DOMUtilities.getValueOfFirstChildWithName(cachedCategoryInformation, "categoryName");
		description = DOMUtilities.getValueOfFirstChildWithName(cachedCategoryInformation, "categoryDescription");
		String localComponent = DOMUtilities.getValueOfFirstChildWithName(cachedCategoryInformation, "localComponent");
		if (localComponent == null) {
			referenceClass = UnvalidatedControlledVocabularyReference.class;
		} else {
			// Only the "Venue Name" marker is accepted; any other localComponent raises
			// UNEXPECTED_CV_LOCAL_COMPONENT with that value as the message argument.
			if (localComponent.equals("Venue Name")) {
				referenceClass = ExtendedUnvalidatedControlledVocabularyReference.class;
			} else {
				throw new EviadaCollectionParseException(EviadaCollectionParseException.UNEXPECTED_CV_LOCAL_COMPONENT, localComponent);
			}
		}
	}
	
	public void populateElement(Document document, Element element) {
		Element cachedCategoryInformation = DOMUtilities.addElement(document, element, null, "cachedCategoryInformation");
		
		// The placeholder branch depends on databaseId alone; a category with a databaseId but a
		// null thesaurusId takes the else branch.
		if (databaseId == null) {
			// ids are unknown; write placeholder values and a fixed cache date
			DOMUtilities.addAttribute(document, element, "databaseId", "UNKNOWN");
			DOMUtilities.addAttribute(document, element, "thesaurusId", "UNKNOWN");
			DOMUtilities.addAttribute(document, cachedCategoryInformation, "date", "2006-06-18T00:00:00");
		} else {
			DOMUtilities.addAttribute(document, element, "databaseId", databaseId);
			DOMUtilities.addAttribute(document, element, "thesaurusId", thesaurusId);
			DOMUtilities.addAttribute(document, cachedCategoryInformation, "date", DOMUtilities.formatXMLDateTime(cachedDate));
		}
		DOMUtilities.addElement(document, cachedCategoryInformation, null, "categoryName", name);
		if (description != null) {
			DOMUtilities.addElement(document, cachedCategoryInformation, null, "categoryDescription", description);
		}
		// This marker is what the XML constructor maps back to the extended reference class on
		// reading.
		if (referenceClass.equals(ExtendedUnvalidatedControlledVocabularyReference.class)) {
			DOMUtilities.addElement(document, cachedCategoryInformation, null, "localComponent", "Venue Name");
		}
	}
	
	public String getCategoryName() {
		return name;
	}

	public String getCategoryDescription() {
		return description;
	}

	public String getCategoryId() {
		return thesaurusId;
	}
	
	public String getDatabaseId() {
		return databaseId;
	}

	public Class getClassForReferences() {
		return referenceClass;
	}

	public String getLocalComponent() {
		// The local component is derived from the reference class rather than stored.
		if (referenceClass == ExtendedUnvalidatedControlledVocabularyReference.class) {
			return "Venue Name";
		} else {
			return null;
		}
	}
	
	public boolean isValid() {
		return databaseId != null && !databaseId.equals("UNKNOWN") && thesaurusId != null && !thesaurusId.equals("UNKNOWN");
	}
		
	public boolean equals(Object object) {
		if (object instanceof VocabularyCategory) {
			VocabularyCategory checkedObject = (VocabularyCategory) object;
			// String.valueOf turns the other object's null id into "null", which never equals this
			// object's null id, so two id-less categories fall through to the name comparison
			// below.
			if (String.valueOf(checkedObject.databaseId).equals(databaseId) && String.valueOf(checkedObject.thesaurusId).equals(thesaurusId)) {
				// compare the ids instead of the names
				return true;
			} else if (((checkedObject.thesaurusId == null && thesaurusId == null) && (databaseId == null && checkedObject.databaseId == null)) && name.equals(checkedObject.name)) {
				// for cases when all of the database and thesaurus ids are unknown
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		// Concatenation turns null ids into "null", so every id-less category hashes as "nullnull"
		// whatever its name.
		return (databaseId + thesaurusId).hashCode();
	}
	
	public String toString() {
		return getCategoryName();
	}

}
