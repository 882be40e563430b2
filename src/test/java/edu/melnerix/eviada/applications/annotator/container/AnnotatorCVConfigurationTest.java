/*
 * Checks that CVConfiguration reads a cvConfiguration XML file. It covers the file's categories,
 * the repository connection and cache date, the optional language and cache settings, and a term
 * inclusion condition nested from or, and, not, isAuthorized and fieldCheck elements. The read
 * helper is shared with CachedControlledVocabularyTest, which also relies on it installing the
 * singleton instance.
 */
package edu.melnerix.eviada.applications.annotator.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.metadata.cv.ExtendedUnvalidatedControlledVocabularyReference;
import edu.melnerix.eviada.shared.metadata.cv.UnvalidatedControlledVocabularyReference;
import edu.melnerix.eviada.shared.metadata.cv.VocabularyCategory;
import edu.melnerix.eviada.shared.utils.DOMUtilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnotatorCVConfigurationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the categories, the condition and any trailing settings around a fixed repository
	 * block, and returns what initializeSingletonInstance builds from the file. It is static and
	 * takes the folder, so that other tests can call it.
	 */
	static CVConfiguration read(TemporaryFolder folder, String categories, String condition, String settings) throws Exception {
		File file = folder.newFile();
		Files.writeString(file.toPath(), "<cvConfiguration><categories>" + categories + "</categories><repository>"
				+ "<identifier>h9repo</identifier><javaClass>edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository</javaClass>"
				+ "<jdbcUrl>jdbc:mysql://localhost:3306/h9repo</jdbcUrl><username>reader</username><password>pw</password>"
				+ "<cacheDate>2024-05-01T12:30:00</cacheDate><termInclusionCondition>" + condition
				+ "</termInclusionCondition></repository>" + settings + "</cvConfiguration>");
		return CVConfiguration.initializeSingletonInstance(file);
	}

	@Test
	public void readsCategoriesRepositoryAndLanguageSettings() throws Exception {
		CVConfiguration configuration = read(folder,
				"<category><name>Places</name><thesaurusId>12</thesaurusId><localComponent>Venue Name</localComponent></category>"
				+ "<category><name>Topics</name><thesaurusId>3</thesaurusId></category>", "",
				"<languageCategoryThesaurusId>7</languageCategoryThesaurusId><defaultLanguage>en</defaultLanguage><cacheFile>cv.cache</cacheFile>");
		assertEquals("h9repo", configuration.getRepositoryId());
		assertEquals("jdbc:mysql://localhost:3306/h9repo", configuration.getJDBCUrl());
		assertEquals("reader", configuration.getUsername());
		assertEquals("pw", configuration.getPassword());
		// The expected value is parsed the same way, so the comparison does not depend on the
		// machine's time zone.
		assertEquals(DOMUtilities.parseXMLDateTime("2024-05-01T12:30:00"), configuration.getConfigurationDate());
		assertEquals(7, configuration.getLanguageCategoryId());
		assertEquals("en", configuration.getDefaultLanguage());
		assertEquals("cv.cache", configuration.getCacheFileName());

		List<VocabularyCategory> categories = configuration.getCategories();
		assertEquals(Arrays.asList("Places", "Topics"), Arrays.asList(categories.get(0).getCategoryName(), categories.get(1).getCategoryName()));
		assertEquals("12", categories.get(0).getCategoryId());
		// Each category is expected to take the repository identifier as its database id.
		assertEquals("h9repo", categories.get(0).getDatabaseId());
		// A category with a localComponent is expected to get extended references, and one without
		// gets plain unvalidated references.
		assertEquals(ExtendedUnvalidatedControlledVocabularyReference.class, categories.get(0).getClassForReferences());
		assertEquals(UnvalidatedControlledVocabularyReference.class, categories.get(1).getClassForReferences());
		// An empty termInclusionCondition is expected to include any term, even with no custom
		// field configuration.
		assertTrue(configuration.includesTerm(new Term("any"), null));
	}

	@Test
	public void termInclusionConditionsCombine() throws Exception {
		CVConfiguration configuration = read(folder, "",
				"<or><and><isAuthorized/><not><fieldCheck><name>status</name><value>draft</value></fieldCheck></not></and>"
				+ "<fieldCheck><name>status</name><value>keep</value></fieldCheck></or>", "");
		CustomFieldDefinition status = new CustomFieldDefinition("status");
		CustomFieldConfiguration fields = new CustomFieldConfiguration();
		fields.setCustomFields(Arrays.asList(status));
		// With no languageCategoryThesaurusId or cacheFile element, the defaults are -1 and null.
		assertEquals(-1, configuration.getLanguageCategoryId());
		assertNull(configuration.getCacheFileName());

		Term plain = new Term("plain");
		Term draft = new Term("draft");
		draft.addCustomFieldValue(status, "draft");
		Term unauthorized = new Term("unauthorized");
		unauthorized.isAuthorized = false;
		Term kept = new Term("kept");
		kept.isAuthorized = false;
		kept.addCustomFieldValue(status, "keep");
		// Trace: plain is left authorized and has no status, so the and branch holds. The not
		// rejects draft. Unauthorized fails isAuthorized and has no keep status. Kept is
		// unauthorized, but status keep matches the second branch.
		assertTrue(configuration.includesTerm(plain, fields));
		assertFalse(configuration.includesTerm(draft, fields));
		assertFalse(configuration.includesTerm(unauthorized, fields));
		assertTrue(configuration.includesTerm(kept, fields));
		// With no field configuration passed, kept is expected to be excluded: its keep value then
		// does not match, and it is unauthorized.
		assertFalse(configuration.includesTerm(kept, null));
	}
}
