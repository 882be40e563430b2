/*
 * Round-trips VocabularyCategory and the two unvalidated reference classes through XML. Each
 * object fills an element in a new "collection" document, the document is written to text and
 * parsed again, and an object rebuilt from the parsed element is compared with the original by
 * equals. It also checks the parse error raised when a category's localComponent element holds an
 * unexpected value, and how EviadaCollectionParseException fills in its message and keeps its
 * cause.
 */
package edu.melnerix.eviada.shared.metadata.cv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import edu.melnerix.eviada.shared.metadata.EviadaCollectionParseException;
import edu.melnerix.eviada.shared.utils.DOMUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VocabularyReferenceXmlTest {

	/** Writes the document out as text and parses it again. */
	private static Element reread(Document document, String name) throws Exception {
		// Going through text means only what the serializer writes survives to the rebuilt object.
		// The first element with the tag is used, and null comes back if none exists.
		String xml = DOMUtilities.getStringFromDom(document);
		Document read = DOMUtilities.readDocumentFromXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return (Element) read.getElementsByTagName(name).item(0);
	}

	private static Document document() {
		// The root element is "collection" with no namespace, and each test adds its own child
		// under it.
		return DOMUtilities.createDom(null, "collection");
	}

	@Test
	public void categoriesGoToXmlAndBack() throws Exception {
		Date cached = DOMUtilities.parseXMLDateTime("2024-05-01T12:30:00");
		VocabularyCategory known = new VocabularyCategory("h9repo", "12", "Places", cached, true);
		Document document = document();
		known.populateElement(document, DOMUtilities.addElement(document, document.getDocumentElement(), null, "category"));
		VocabularyCategory read = new VocabularyCategory(reread(document, "category"));
		assertEquals(known, read);
		assertEquals("Places", read.getCategoryName());
		// The test never set the reference class or "Venue Name", so this constructor form
		// supplies both, and they survive the round trip.
		assertEquals(ExtendedUnvalidatedControlledVocabularyReference.class, read.getClassForReferences());
		assertEquals("Venue Name", read.getLocalComponent());

		// The name, description and class form: after rereading it is not valid, has no database
		// id and no local component.
		VocabularyCategory free = new VocabularyCategory("Notes", "Free text notes", UnvalidatedControlledVocabularyReference.class);
		document = document();
		free.populateElement(document, DOMUtilities.addElement(document, document.getDocumentElement(), null, "category"));
		read = new VocabularyCategory(reread(document, "category"));
		assertEquals(free, read);
		assertFalse(read.isValid());
		assertNull(read.getDatabaseId());
		assertEquals("Free text notes", read.getCategoryDescription());
		assertNull(read.getLocalComponent());
	}

	@Test
	public void referencesGoToXmlAndBack() throws Exception {
		UnvalidatedControlledVocabularyReference reference = new UnvalidatedControlledVocabularyReference("LC", "Places", new String[] { "US", "Boston" });
		// The extended reference adds the local component after the base path, so its path becomes
		// US, Boston, Fenway Park.
		ExtendedUnvalidatedControlledVocabularyReference extended = new ExtendedUnvalidatedControlledVocabularyReference(reference, "Fenway Park");
		Document document = document();
		reference.populateElement(document, DOMUtilities.addElement(document, document.getDocumentElement(), null, "reference"));
		extended.populateElement(document, DOMUtilities.addElement(document, document.getDocumentElement(), null, "extended"));

		UnvalidatedControlledVocabularyReference readReference = new UnvalidatedControlledVocabularyReference(reread(document, "reference"));
		assertEquals(reference, readReference);
		assertEquals("LC", readReference.getAuthorityName());
		assertEquals("Places", readReference.getThesaurusName());
		// The term name is the last element of the path, here "Boston".
		assertEquals("Boston", readReference.getTermName());

		ExtendedUnvalidatedControlledVocabularyReference readExtended = new ExtendedUnvalidatedControlledVocabularyReference(reread(document, "extended"));
		assertEquals(extended, readExtended);
		assertArrayEquals(new String[] { "US", "Boston", "Fenway Park" }, readExtended.getPath());
		// toString joins the term name and the local component with " - ".
		assertEquals("Boston - Fenway Park", readExtended.toString());
		// The local component takes part in equals, so a reference without one differs.
		assertFalse(extended.equals(new ExtendedUnvalidatedControlledVocabularyReference(reference)));
	}

	@Test
	public void unexpectedLocalComponentGivesTheLocalizedReason() throws Exception {
		Document document = document();
		Element element = DOMUtilities.addElement(document, document.getDocumentElement(), null, "category");
		new VocabularyCategory("h9repo", "12", "Places", new Date(), true).populateElement(document, element);
		// Writing a valid category first and then changing only the localComponent text means that
		// value alone makes the constructor fail.
		element.getElementsByTagName("localComponent").item(0).setTextContent("Room Number");
		try {
			new VocabularyCategory(element);
			fail();
		} catch (EviadaCollectionParseException e) {
			assertEquals("Unexpected local component in a controlled vocabulary category: Room Number", e.getMessage());
		}
		IOException cause = new IOException("unreadable");
		// The INVALID_DATE key picks the localized text, and the trailing argument is filled into
		// it, as the next assertion shows.
		EviadaCollectionParseException wrapped = new EviadaCollectionParseException(EviadaCollectionParseException.INVALID_DATE, cause, "2006-13-45");
		assertEquals("The collection contains an invalid date: 2006-13-45", wrapped.getMessage());
		assertSame(cause, wrapped.getCause());
	}
}
