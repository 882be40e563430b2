package edu.melnerix.eviada.applications.controlledvocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.AddLeadInTermMessage;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.MessageManager;

import java.util.List;

import org.junit.Test;

/**
 * A change that appends a supplemental message (adding a used-for term appends the bulk update
 * that stores it) is undone and redone as one, through DefaultMessageManager, ThesaurusManager and
 * MariaDB.
 */
public class CompoundUndoRedoTest {
	private static final String DB = "h3compound";

	@Test
	public void undoAndRedoReverseAndReplayEveryStepOfACompoundChange() throws Exception {
		ThesaurusManagerLoadTest.populate(DB);
		MessageManager mm = DefaultMessageManager.getInstance();
		ThesaurusManager tm = new ThesaurusManager(mm, null);
		tm.loadDatabase(ThesaurusManagerLoadTest.definition(DB, TestDatabase.ADMIN_PASSWORD));
		mm.clearUndoRedoStack();
		Thesaurus art = tm.getAllThesauri().stream().filter(t -> t.name.equals("Art")).findFirst().get();
		Term painting = tm.getTermsWithName("Painting", art.databaseId).iterator().next();

		mm.passSequentialMessage(new AddLeadInTermMessage(new Term(painting), "Oil painting"));
		assertEquals("Fresco/1 Oil painting/0 Painting/1 | BT/NT USE/UF", database());
		int oil = tm.getTermsWithName("Oil painting", art.databaseId).iterator().next().databaseId;
		assertEquals(List.of(oil), tm.getTerm(painting.databaseId).getTermIds(Term.RelationshipType.UNAUTHORIZED));

		mm.undoLastSequentialMessage();
		assertEquals("Fresco/1 Painting/1 | BT/NT", database());
		assertTrue(tm.getTerm(painting.databaseId).getTermIds(Term.RelationshipType.UNAUTHORIZED).isEmpty());
		assertTrue(tm.getTermsWithName("Oil painting", art.databaseId).isEmpty());

		mm.redoLastSequentialMessage();
		assertEquals("Fresco/1 Oil painting/0 Painting/1 | BT/NT USE/UF", database());
		assertEquals(List.of(oil), tm.getTerm(painting.databaseId).getTermIds(Term.RelationshipType.UNAUTHORIZED));
		tm.closeDatabase();
	}

	/** The term names and whether they are authorized, then the relationship types. */
	private static String database() throws Exception {
		return RunningApplication.query("SELECT name, authorized FROM " + DB + ".terms ORDER BY name") + " | "
				+ RunningApplication.query("SELECT relationship_type FROM " + DB + ".term_relationships ORDER BY relationship_type");
	}
}
