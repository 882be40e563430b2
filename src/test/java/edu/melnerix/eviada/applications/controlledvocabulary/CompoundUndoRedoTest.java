/*
 * Exercises compound sequential messages in DefaultMessageManager in two ways. One test goes
 * through a real ThesaurusManager on a populated MariaDB database. The other uses Step messages
 * and a processor that logs every message the manager hands it, including opposites run to roll
 * back. database() renders term and relationship rows as one string, so each state is compared in
 * a single assertion.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import edu.melnerix.eviada.TestDatabase;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.AddLeadInTermMessage;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.DefaultCompoundSequentialMessage;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.DefaultMessageProcessingFailedException;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessage;
import edu.melnerix.eviada.shared.messaging.SequentialMessageProcessor;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
		// The Art thesaurus is expected to start with Painting and Fresco linked BT/NT.
		ThesaurusManagerLoadTest.populate(DB);
		MessageManager mm = DefaultMessageManager.getInstance();
		ThesaurusManager tm = new ThesaurusManager(mm, null);
		tm.loadDatabase(ThesaurusManagerLoadTest.definition(DB, TestDatabase.ADMIN_PASSWORD));
		// Clearing the stack after loading makes the first undo below reverse the lead-in term,
		// not anything the load queued.
		mm.clearUndoRedoStack();
		Thesaurus art = tm.getAllThesauri().stream().filter(t -> t.name.equals("Art")).findFirst().get();
		Term painting = tm.getTermsWithName("Painting", art.databaseId).iterator().next();

		// After the message, the database also holds the unauthorized Oil painting and a USE/UF
		// pair beside the existing BT/NT.
		mm.passSequentialMessage(new AddLeadInTermMessage(new Term(painting), "Oil painting"));
		assertEquals("Fresco/1 Oil painting/0 Painting/1 | BT/NT USE/UF", database());
		int oil = tm.getTermsWithName("Oil painting", art.databaseId).iterator().next().databaseId;
		assertEquals(List.of(oil), tm.getTerm(painting.databaseId).getTermIds(Term.RelationshipType.UNAUTHORIZED));

		// One undo removes both the new term and its relationship, so the appended bulk update is
		// undone together with the add.
		mm.undoLastSequentialMessage();
		assertEquals("Fresco/1 Painting/1 | BT/NT", database());
		assertTrue(tm.getTerm(painting.databaseId).getTermIds(Term.RelationshipType.UNAUTHORIZED).isEmpty());
		assertTrue(tm.getTermsWithName("Oil painting", art.databaseId).isEmpty());

		mm.redoLastSequentialMessage();
		// Redo is expected to bring back the term under the same database id, oil.
		assertEquals("Fresco/1 Oil painting/0 Painting/1 | BT/NT USE/UF", database());
		assertEquals(List.of(oil), tm.getTerm(painting.databaseId).getTermIds(Term.RelationshipType.UNAUTHORIZED));
		tm.closeDatabase();
	}

	/**
	 * STEPS accepts nothing when tested as a scope. It serves as the token that Step's scope
	 * compares with ==, so only a processor registered with STEPS gets Step messages.
	 */
	private static final Scope STEPS = scope -> false;

	/** A step only the processor registered with STEPS gets; its opposite swaps the two descriptions. */
	private static class Step extends SequentialMessage {
		private final String opposite;

		Step(String description, String opposite) {
			super(description, scope -> scope == STEPS);
			this.opposite = opposite;
		}

		@Override
		public SynchronizedMessage getOppositeMessage() {
			// The opposite of Step("a", "fail undo a") is Step("fail undo a", "a"), so undoing a
			// step runs its second text.
			return new Step(opposite, getDescription());
		}
	}

	@Test(timeout = 20000)
	public void anEmptyOrFailingCompoundChangeLeavesTheMessageManagerFreeAndRollsBackEveryFailure() throws Exception {
		MessageManager mm = DefaultMessageManager.getInstance();
		List<String> log = new CopyOnWriteArrayList<String>();
		// Each message is logged before any throw, so failing steps show in the log too. A
		// description starting with fail throws the checked failure, and one starting with crash
		// throws an unchecked one.
		SequentialMessageProcessor processor = message -> {
			log.add(message.getDescription());
			if (message.getDescription().startsWith("fail")) {
				throw new DefaultMessageProcessingFailedException("failed", message);
			} else if (message.getDescription().startsWith("crash")) {
				throw new IllegalStateException(message.getDescription());
			}
		};
		mm.addSequentialMessageProcessor(processor, STEPS);
		try {
			try {
				// An empty compound may throw IndexOutOfBoundsException. Thrown or not, the test
				// only needs the manager to go on accepting messages.
				mm.passSequentialMessage(new DefaultCompoundSequentialMessage("Nothing", List.of()));
			} catch (IndexOutOfBoundsException expected) {
			}
			// Trace: a runs, then fail b fails, so the manager runs a's opposite, fail undo a,
			// which also fails. The call still ends in MessageProcessingFailedException, and b's
			// opposite never runs.
			assertThrows(MessageProcessingFailedException.class, () -> mm.passSequentialMessage(
					new DefaultCompoundSequentialMessage("Undo fails too", new Step("a", "fail undo a"), new Step("fail b", "undo b"))));
			// Crash d throws an unchecked exception. The manager is expected to run undo c and
			// report the failure as MessageProcessingFailedException.
			assertThrows(MessageProcessingFailedException.class, () -> mm.passSequentialMessage(
					new DefaultCompoundSequentialMessage("Crashes", new Step("c", "undo c"), new Step("crash d", "undo d"))));
			// Passing e shows that the three calls before it left the manager free, and the
			// timeout fails the test if it stays blocked.
			mm.passSequentialMessage(new Step("e", "undo e"));
			assertEquals(List.of("a", "fail b", "fail undo a", "c", "crash d", "undo c", "e"), log);
		} finally {
			// Removing the processor keeps the singleton manager from sending later tests'
			// messages to it.
			mm.removeSequentialMessageProcessor(processor);
		}
	}

	/** The term names and whether they are authorized, then the relationship types. */
	private static String database() throws Exception {
		// Rows are sorted by name and by relationship type, so the string does not depend on
		// generated ids.
		return RunningApplication.query("SELECT name, authorized FROM " + DB + ".terms ORDER BY name") + " | "
				+ RunningApplication.query("SELECT relationship_type FROM " + DB + ".term_relationships ORDER BY relationship_type");
	}
}
