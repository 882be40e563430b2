/*
 * Builds a repository on the test database, installs a CV configuration that names three
 * categories, and checks what CachedControlledVocabulary takes from the repository. It expects
 * only the active, existing thesaurus, only the terms that pass the isAuthorized condition, and
 * relationships that point at cached terms.
 */
package edu.melnerix.eviada.applications.annotator.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachedControlledVocabularyTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Stores a named term in the thesaurus. Given a related term, an authorized term links to it
	 * as RELATED and an unauthorized one as AUTHORIZED. The databaseId that addTerm leaves on the
	 * term is what later links and lookups use.
	 */
	private static Term term(MySQLDBThesaurusRepository repository, Thesaurus thesaurus, String name, boolean authorized, Term related) throws Exception {
		Term term = new Term(name);
		term.thesaurusId = thesaurus.databaseId;
		term.isAuthorized = authorized;
		if (related != null) {
			term.addTerm(authorized ? Term.RelationshipType.RELATED : Term.RelationshipType.AUTHORIZED, related.databaseId);
		}
		repository.addTerm(term);
		return term;
	}

	@Test
	public void cachesActiveThesauriWithTheIncludedTerms() throws Exception {
		TestDatabase.createRepository("h9cache");
		MySQLDBThesaurusRepository repository = TestDatabase.openRepository("h9cache");
		try {
			Authority authority = new Authority("Local", true);
			repository.addAuthority(authority);
			Thesaurus places = new Thesaurus();
			places.name = "Places";
			repository.addThesaurus(places);
			Thesaurus retired = new Thesaurus();
			retired.name = "Retired";
			retired.isActive = false;
			repository.addThesaurus(retired);
			Term boston = term(repository, places, "boston", true, null);
			Term atlanta = term(repository, places, "Atlanta", true, boston);
			Term beantown = term(repository, places, "Beantown", false, boston);
			term(repository, retired, "Old", true, null);

			// Called for its side effect of installing the configuration singleton, before the
			// cache is built. Retired is inactive and thesaurus 999 does not exist, so only Places
			// is expected in the cache.
			AnnotatorCVConfigurationTest.read(folder, "<category><name>Places</name><thesaurusId>" + places.databaseId + "</thesaurusId></category>"
					+ "<category><name>Retired</name><thesaurusId>" + retired.databaseId + "</thesaurusId></category>"
					+ "<category><name>Missing</name><thesaurusId>999</thesaurusId></category>", "<isAuthorized/>", "");
			CachedControlledVocabulary cache = new CachedControlledVocabulary(repository);

			assertEquals("h9cache", cache.getRepositoryIdentifier());
			assertEquals(1, cache.getThesauri().length);
			Thesaurus cached = cache.getThesauri()[0];
			assertEquals("Places", cached.name);
			// Beantown is unauthorized and the condition is isAuthorized, so only Atlanta and
			// boston remain. Both the cached copy and the original places object work as keys.
			assertArrayEquals(new Term[] { atlanta, boston }, cache.getTermsForThesaurus(cached));
			assertArrayEquals(new Term[] { atlanta, boston }, cache.getTermsForThesaurus(places));
			// Boston is expected to list Atlanta as related, from the link Atlanta stored.
			// Beantown, which was left out, does not show up as boston's unauthorized term.
			assertEquals(Arrays.asList(atlanta.databaseId), cache.lookupTerm(boston.databaseId).getRelatedTerms());
			assertTrue(cache.lookupTerm(boston.databaseId).getUnauthorizedTerms().isEmpty());
			assertNull(cache.lookupTerm(beantown.databaseId));
			assertEquals(cached, cache.lookupThesaurus(places.databaseId));
			assertNull(cache.lookupThesaurus(retired.databaseId));
			assertEquals("Local", cache.getAuthority(authority.databaseId).name);
			// A cache built this way is expected to be read-only.
			assertTrue(cache.isReadOnly());
		} finally {
			repository.close();
		}
	}
}
