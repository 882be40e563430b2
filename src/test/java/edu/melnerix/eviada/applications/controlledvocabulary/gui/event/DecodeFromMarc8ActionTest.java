/*
 * Runs the MARC-8 decoding action on one seeded term name and checks the database before and after
 * an undo. The term is written through a repository connection that is closed before the
 * `ThesaurusManager` connects, so the manager loads it from the database. The action gets a fixed
 * one-term selector holding the manager's copy of the term. Names are read back with direct SQL,
 * and undo goes through the message manager.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui.event;

import static org.junit.Assert.assertEquals;

import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.applications.controlledvocabulary.RepositoryConfiguration.RepositoryDefinition;
import edu.melnerix.eviada.applications.controlledvocabulary.ThesaurusManager;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.TermSelector;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.MessageManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * "Decode from MARC-8" turns a term name stored in MARC-8 into Unicode, in the repository, and
 * undoes.
 */
public class DecodeFromMarc8ActionTest {

	private static final String DB = "h6marcdecode";

	@Test
	public void decodesTheSelectedTermsNameAndUndoes() throws Exception {
		TestDatabase.createRepository(DB);
		MySQLDBThesaurusRepository repository = TestDatabase.openRepository(DB);
		// `INVALID_ID` leaves the repository to assign the thesaurus id, which the term then uses.
		Thesaurus thesaurus = new Thesaurus(Thesaurus.INVALID_ID, "Places", "PL", "", true, -1);
		repository.addThesaurus(thesaurus);
		// MARC-8 puts the combining acute (E2) before its letter
		Term stored = new Term("Caf\u00E2e");
		stored.thesaurusId = thesaurus.databaseId;
		repository.addTerm(stored);
		// Closed before the manager connects, so the manager sees only what was written to the
		// database.
		repository.close();

		MessageManager mm = DefaultMessageManager.getInstance();
		ThesaurusManager tm = new ThesaurusManager(mm, null);
		tm.loadDatabase(new RepositoryDefinition(DB, TestDatabase.url(DB), TestDatabase.admin(DB),
				TestDatabase.ADMIN_PASSWORD, MySQLDBThesaurusRepository.class));
		Term selected = tm.getTerm(stored.databaseId);
		// Always answers with the manager's own copy of the term, standing in for a tree
		// selection.
		TermSelector selection = new TermSelector() {
			public Collection<Term> getSelectedTerms() {
				return List.of(selected);
			}

			public Term getSelectedTerm() {
				return selected;
			}
		};

		new DecodeFromMarc8Action(mm, selection, tm.getThesaurus(thesaurus.databaseId)).actionPerformed(null);
		assertEquals("Cafe\u0301", storedName(stored.databaseId));

		// Reverts the last sequential message, which is the one the action sent; the exact
		// original string must come back.
		mm.undoLastSequentialMessage();
		assertEquals("Caf\u00E2e", storedName(stored.databaseId));
	}

	/**
	 * Reads the row with a root connection rather than through either repository; the row must
	 * exist, since the result of `next()` is not checked.
	 */
	private static String storedName(int id) throws Exception {
		try (Connection connection = TestDatabase.rootConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT name FROM " + DB + ".terms WHERE id = ?")) {
			statement.setInt(1, id);
			ResultSet results = statement.executeQuery();
			results.next();
			return results.getString(1);
		}
	}
}
