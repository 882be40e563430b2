/*
 * Copies one thesaurus repository into another, picking both by display name from repositories.xml
 * and building each with the constructor of the class its definition names. copyDatabase runs in
 * one atomic action on the target. It copies custom field settings, then authorities, then each
 * thesaurus with its terms. Terms are first inserted without relationships and then updated with
 * them once every term of that thesaurus exists. Each copied object must keep its source database
 * id, and any failure ends the process with status -1 before the commit.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.tools;

import edu.melnerix.eviada.applications.controlledvocabulary.RepositoryConfiguration;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.EVIADATermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.container.OptimisticLockingException;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.TermRelationshipValidator;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.container.ThesaurusRepository;
import edu.melnerix.eviada.shared.cv.container.ThesaurusRepositoryException;
import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;
import edu.melnerix.eviada.shared.cv.database.OracleDBThesaurusRepository;
import edu.melnerix.eviada.shared.utils.DOMUtilities;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CopyDatabase {

	/**
	 * Copies the repository whose display name is the first argument into the one named by the
	 * second, both defined in repositories.xml in the working directory. A password that the file
	 * does not store is read from standard input.
	 */
	public static void main(String[] args) throws Exception {
		// One reader serves both prompts, so the source password is read first and the target
		// password second.
		BufferedReader keyIn = new BufferedReader(new InputStreamReader(System.in));
		FileInputStream in = new FileInputStream("repositories.xml");
		RepositoryConfiguration configuration = new RepositoryConfiguration(
				DOMUtilities.readDocumentFromXMLStream(in).getDocumentElement());
		in.close();
		ThesaurusRepository[] repositories = new ThesaurusRepository[2];
		// Index 0 is the source and index 1 the target; with fewer than two arguments args[i]
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 2; i++) {
			for (RepositoryConfiguration.RepositoryDefinition definition : configuration
					.getAvailableRepositories()) {
				// The loop does not stop at a match, so if two definitions share a display name
				// the later one is the one kept, and a password is asked for each.
				if (definition.getDisplayName().equals(args[i])) {
					String password = definition.getPassword();
					if (password == null) {
						System.out.println("Password for " + definition.getUsername()
								+ " on \"" + args[i] + "\": ");
						password = keyIn.readLine();
					}
					// Each repository is opened as the class its definition names.
					repositories[i] = (ThesaurusRepository) definition.getRepositoryClass()
							.getConstructor(String.class, String.class, String.class,
									TermRelationshipValidator.class)
							.newInstance(definition.getJdbcUrl(), definition.getUsername(),
									password, EVIADATermRelationshipValidator.getInstance());
				}
			}
			// The source is already opened by the time an unknown target name is reported here.
			if (repositories[i] == null)
				throw new IllegalArgumentException("No repository named \"" + args[i]
						+ "\" in repositories.xml.");
		}
		copyDatabase(repositories[0], repositories[1]);
	}

	/**
	 * Copies the contents of one database into another.
	 */
	public static void copyDatabase(ThesaurusRepository sourceRepository,
			ThesaurusRepository targetRepository) {
		// maintains mapping from original thesaurus ids to new ones so that
		// these can be adjusted on the child terms
		Map<Integer, Integer> thesaurusIds = new HashMap<Integer, Integer>();

		// track of what authorities have been added with what ids.
		Map<Integer, Integer> authorityIds = new HashMap<Integer, Integer>();
		// Mapping UNSET_FIELD to itself lets terms with no authority pass the authority check in
		// the first term pass.
		authorityIds.put(Term.UNSET_FIELD, Term.UNSET_FIELD); // placeholder

		// Prepare to add all of the authorities.
		targetRepository.startAtomicAction();

		// Every Throwable in this block ends in System.exit(-1), so the commit below is reached
		// only when each step succeeded.
		try {
			// copy custom field config, if any
			try {
				// Only these two repository classes receive the custom field configuration; any
				// other target skips it without a message.
				if (targetRepository instanceof MySQLDBThesaurusRepository) {
					((MySQLDBThesaurusRepository) targetRepository)
							.setCustomFieldConfiguration(sourceRepository
									.getCustomFieldConfiguration());
				} else if (targetRepository instanceof OracleDBThesaurusRepository) {
					((OracleDBThesaurusRepository) targetRepository)
							.setCustomFieldConfiguration(sourceRepository
									.getCustomFieldConfiguration());
				}
			} catch (ThesaurusRepositoryException e) {
				System.out
						.println("Unable to copy custom field configuration!");
				e.printStackTrace();
				System.exit(-1);
			}

			// Add all of the authorities.
			for (Authority authority : sourceRepository.getAuthorities()) {

				// The id is read before addAuthority because the source Authority object itself is
				// handed to the target and its databaseId is compared afterwards.
				int oldId = authority.databaseId;
				targetRepository.addAuthority(authority);
				System.out.println("Authority \"" + authority + "\" added.");
				// Terms keep their source authorityId, thesaurusId and related ids, so every id
				// must survive the copy; a changed id aborts the whole run through the outer
				// catch.
				if (oldId != authority.databaseId) {
					throw new RuntimeException("Authority ID changed from "
							+ oldId + " to " + authority.databaseId + "!");
				}
				authorityIds.put(oldId, authority.databaseId);
			}

			for (Thesaurus thesaurus : sourceRepository.getThesauri()) {

				// A copy is added so the source Thesaurus keeps its own fields while the target
				// sets the new one.
				Thesaurus newThesaurus = new Thesaurus(thesaurus);
				targetRepository.addThesaurus(newThesaurus);

				if (thesaurus.databaseId != newThesaurus.databaseId) {
					throw new RuntimeException("Thesaurus ID changed from "
							+ thesaurus.databaseId + " to "
							+ newThesaurus.databaseId + "!");
				}

				System.out.println("Thesaurus \"" + newThesaurus + "\" added.");

				thesaurusIds.put(thesaurus.databaseId,
						newThesaurus.databaseId);

				// Holds only this thesaurus's terms, so a related id is found in the second pass
				// only if that term belongs to the same thesaurus.
				Map<Term, Term> newTerms = new HashMap<Term, Term>();

				// First pass: insert every term with its relationships stripped, so no term refers
				// to one the target does not yet hold.
				for (Term term : sourceRepository.getTermsForThesaurus(thesaurus)) {

					Term newTerm = new Term(term);
					newTerm.thesaurusId = newThesaurus.databaseId;
					// A term whose authority id was not copied is reported and left out of
					// newTerms.
					if (!authorityIds.containsKey(term.authorityId)) {
						System.err.println("Failed to add term \"" + term
								+ "\" because of unknown authority id ("
								+ term.authorityId + ").");
					} else {
						newTerm.authorityId = authorityIds.get(term.authorityId);
						// Relationships copied from the source are removed here and re-added in
						// the second pass.
						newTerm.removeAllTerms();

						targetRepository.addTerm(newTerm);

						if (term.databaseId != newTerm.databaseId) {
							throw new RuntimeException("Term ID changed from "
									+ term.databaseId + " to "
									+ newTerm.databaseId + "!");
						}

						System.out.println("Term \"" + newTerm + "\" added. ("
								+ term.databaseId + " --> " + newTerm.databaseId
								+ ")");

						newTerms.put(term, newTerm);
					}
				}

				// Second pass: walks the same source terms again to attach relationships through
				// their target ids.
				for (Term term : sourceRepository.getTermsForThesaurus(thesaurus)) {
					Term newTerm = newTerms.get(term);

					try {
						HashSet<Integer> idsUsed = new HashSet<Integer>();
						for (Term.RelationshipType type : Term.RelationshipType
								.values()) {
							// Cleared per type, so an id may appear under two types but only once
							// under each; a type listing 5, 5, 7 adds 5 and 7 and reports one
							// duplicate.
							idsUsed.clear();
							for (Integer termId : term.getTermIds(type)) {
								if (idsUsed.contains(termId)) {
									System.out
											.println("Skipping duplicate "
													+ type
													+ " term id, " + termId
													+ ".");
								} else {
									idsUsed.add(termId);
									newTerm.addTerm(type,
											newTerms.get(new Term(termId)).databaseId);
								}
							}
						}
						// One update per term writes all of its relationship lists at once.
						targetRepository.updateTerm(newTerm);
						System.out.println("Updated relationships for \""
								+ newTerm + "\".");
					} catch (Throwable e) {
						// On any failure the source relationships are printed through newTerms,
						// where an id with no entry prints as null, and the process exits with
						// nothing committed.
						e.printStackTrace();
						System.out
								.println("Unable to add relationships for \""
										+ newTerm + "\":");
						for (Term.RelationshipType type : Term.RelationshipType
								.values()) {
							System.out.println("  " + type + ":");
							for (Integer termId : term.getTermIds(type)) {
								System.out
										.println("    " + newTerms.get(new Term(termId)));
							}
						}
						System.exit(-1);
					}
				}
			}

		} catch (Throwable e) {
			// Exiting here leaves the target's atomic action uncommitted.
			System.out.println("Error copying database!");
			e.printStackTrace();
			System.exit(-1);
		}

		// A commit failure ends the run with an error status, as the failures above do.
		try {
			System.out.print("Committing Changes...");
			// All authorities, thesauri, terms and relationships are committed together here.
			targetRepository.completeAtomicAction();
			System.out.println("DONE!");
		} catch (ThesaurusRepositoryException e) {
			System.out.println("Unable to update database!");
			e.printStackTrace();
			System.exit(-1);
		} catch (OptimisticLockingException e) {
			System.out.println("Unable to update database!");
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
