package edu.melnerix.eviada.shared.cv.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.shared.cv.container.InvalidTermRelationshipException;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;

import org.junit.Test;

/**
 * How the MySQL repository stores a new term's relationships on MariaDB.
 */
public class MySQLTermRelationshipStorageTest {

	@Test
	public void aBroaderRowDoesNotPassForTheRelatedRowAndARefusedTermOrTermChangeIsNotStored() throws Exception {
		TestDatabase.createRepository("h4termsrepo");
		MySQLDBThesaurusRepository repository = TestDatabase.openRepository("h4termsrepo");
		try {
			Thesaurus thesaurus = new Thesaurus(-1, "Subjects", "SUB", null, true, -1);
			repository.addThesaurus(thesaurus);
			Term animals = new Term("Animals");
			animals.thesaurusId = thesaurus.databaseId;
			repository.addTerm(animals);

			// Dogs comes with Animals as its broader term and as a related term: the broader row is
			// written first, the related link must still go to the validator, which refuses it, and
			// the refusal takes back the whole new term.
			Term dogs = new Term("Dogs");
			dogs.thesaurusId = thesaurus.databaseId;
			dogs.addBroaderTerm(animals.databaseId);
			dogs.addRelatedTerm(animals.databaseId);
			try {
				repository.addTerm(dogs);
				fail("a related term on the same line of descent was stored");
			} catch (InvalidTermRelationshipException e) {
				assertEquals(InvalidTermRelationshipException.Reason.TERMS_MUST_NOT_BE_CONNECTED_BY_NARROWER_RELATIONSHIPS, e.getReason());
			}
			assertEquals(1, repository.getTermsForThesaurus(thesaurus).length);
			assertTrue(repository.lookupTerm(animals.databaseId).getNarrowerTerms().isEmpty());

			// The same links on an update of a stored term: its new name is written before the links,
			// and the refusal takes the name back as well.
			Term cats = new Term("Cats");
			cats.thesaurusId = thesaurus.databaseId;
			repository.addTerm(cats);
			cats.name = "Felines";
			cats.addBroaderTerm(animals.databaseId);
			cats.addRelatedTerm(animals.databaseId);
			try {
				repository.updateTerm(cats);
				fail("a related term on the same line of descent was stored");
			} catch (InvalidTermRelationshipException expected) {
			}
			assertEquals("Cats", repository.lookupTerm(cats.databaseId).name);
			assertTrue(repository.lookupTerm(animals.databaseId).getNarrowerTerms().isEmpty());
		} finally {
			repository.close();
		}
	}
}
