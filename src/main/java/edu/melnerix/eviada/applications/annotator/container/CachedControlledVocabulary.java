/*
 * Builds a read-only, in-memory snapshot of a thesaurus repository. The copying constructor reads
 * the categories from the CVConfiguration singleton and loads each active thesaurus the source
 * repository finds. It sorts that thesaurus's terms alphabetically, keeps only the terms the
 * configuration includes, and strips links from kept terms to excluded ones. Thesauri left with no
 * terms are dropped. The lookup methods scan the cached arrays linearly, and the add, remove,
 * update, custom-field and atomic-action methods throw UnsupportedOperationException.
 */
package edu.melnerix.eviada.applications.annotator.container;

import edu.melnerix.eviada.shared.cv.AuthorityTracker;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.container.ThesaurusRepository;
import edu.melnerix.eviada.shared.cv.container.ThesaurusRepositoryException;
import edu.melnerix.eviada.shared.metadata.cv.VocabularyCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * This class holds thesauri and terms for use by annotator applications. See the {@link CVConfiguration}
 * class for information about how to modify the default set of thesauri for annotator applications.
 * 
 * It is possible to specify custom semantics for which terms are displayed in an application through
 * configuring a {@link CVConfiguration} file.
 */
public class CachedControlledVocabulary implements AuthorityTracker, Serializable, ThesaurusRepository {
	private static final long serialVersionUID = 2L;

	private Date lastModified = null;
	private String sourceRepositoryIdentifier;
	/**
	 * Maps each kept thesaurus to its filtered, alphabetically sorted terms; its keys are exactly
	 * the entries of thesaurusArray.
	 */
	private HashMap<Thesaurus, Term[]> thesauri = new HashMap<Thesaurus,Term[]>();
	private Thesaurus[] thesaurusArray = new Thesaurus[0];
	private Authority[] authorityArray = new Authority[0];
	private CustomFieldConfiguration cfc;
	
	/**
	 * Leaves empty arrays and a null date, identifier and configuration, so every lookup returns
	 * null.
	 */
	public CachedControlledVocabulary() { }
	
	// Copies the configured thesauri and their included terms from the given repository
	public CachedControlledVocabulary(ThesaurusRepository repository) throws ThesaurusRepositoryException {
		this();
		sourceRepositoryIdentifier = repository.getRepositoryIdentifier();
		cfc = repository.getCustomFieldConfiguration();
		
		// Add each thesaurus to memory
		ArrayList<Thesaurus> thesaurusList = new ArrayList<Thesaurus>();
		// Must follow CVConfiguration.initializeSingletonInstance; before that call
		// getSingletonInstance returns null and the loop below would fail.
		CVConfiguration configuration = CVConfiguration.getSingletonInstance();
		for(VocabularyCategory category : configuration.getCategories()) {
			// Category ids come from String.valueOf of the configured int thesaurus id, so
			// parseInt turns them back into that id.
			Thesaurus thesaurus = repository.lookupThesaurus(Integer.parseInt(category.getCategoryId()));
			if(thesaurus != null && thesaurus.isActive) {
				// Get all the terms in the thesaurus
				Term[] terms = repository.getTermsForThesaurus(thesaurus);
				
				if(terms != null) {
					// Sorting before filtering keeps the surviving terms in alphabetical order
					// without a second sort.
					Arrays.sort(terms, Term.ALPHABETICAL_COMPARATOR);
					// If the configuration requires certain terms to be excluded, filter them out
					ArrayList<Term> definitelyToAddTerms = new ArrayList<Term>(terms.length);
					for(Term term : terms) {
						// With no termInclusionCondition configured, includesTerm is true for
						// every term, so nothing is filtered or pruned.
						if(configuration.includesTerm(term, cfc)) {
							definitelyToAddTerms.add(term);
							
							// Clean up references to excluded terms from included terms
							for(Term.RelationshipType type : Term.RelationshipType.values()) {
								// Removals are gathered first and applied after the id loop, so
								// the term's id list is not changed while it is being iterated.
								ArrayList<Term> termsToRemove = new ArrayList<Term>();
								// Example: if a term links to ids 7 and 9 and only term 9 fails
								// the condition, only the link to 9 is removed.
								for(Integer otherId : term.getTermIds(type)) {
									Term other = repository.lookupTerm(otherId);
									if(!configuration.includesTerm(other, cfc)) {
										termsToRemove.add(other);
									}
								}
								for(Term other : termsToRemove) {
									term.removeTerm(type, other.databaseId);
								}
							}
						}
					}
					
					// A thesaurus with no included terms is left out of both thesaurusArray and
					// the map, so lookupThesaurus and lookupTerm cannot reach it.
					if(!definitelyToAddTerms.isEmpty()) {
						thesaurusList.add(thesaurus);
						thesauri.put(thesaurus, definitelyToAddTerms.toArray(new Term[0]));
					}
				}
			}
		}
		
		// Cache the other arrays
		this.thesaurusArray = thesaurusList.toArray(new Thesaurus[0]);
		// Authorities are taken from the repository as they are, with no filtering.
		authorityArray = repository.getAuthorities();
		lastModified = repository.getRefreshDate();
	}

	@Override
	public Thesaurus[] getThesauri() {
		return thesaurusArray;
	}
	
	public Date getLastModified() {
		return lastModified;
	}

	@Override
	public void addThesaurus(Thesaurus thesaurus) {
		throw new UnsupportedOperationException();		
	}

	@Override
	public void removeThesaurus(Thesaurus thesaurus) {
		throw new UnsupportedOperationException();	
	}

	@Override
	public void updateThesaurus(Thesaurus thesaurus) {
		throw new UnsupportedOperationException();	
	}
	
	@Override
	public Authority[] getAuthorities() {
		return authorityArray;
	}

	@Override
	public void addAuthority(Authority authority) {
		throw new UnsupportedOperationException();		
	}

	@Override
	public void removeAuthority(Authority authority) {
		throw new UnsupportedOperationException();	
	}

	@Override
	public void updateAuthority(Authority authority) {
		throw new UnsupportedOperationException();	
	}

	@Override
	public Term[] getTermsForThesaurus(Thesaurus thesaurus) {
		return thesauri.get(thesaurus);
	}
	
	@Override
	public void addTerm(Term term) {
		throw new UnsupportedOperationException();		
	}

	@Override
	public void removeTerm(Term term) {
		throw new UnsupportedOperationException();	
	}

	@Override
	public void updateTerm(Term term) {
		throw new UnsupportedOperationException();	
	}
	
	@Override
	public CustomFieldConfiguration getCustomFieldConfiguration() {
		return cfc;
	}

	/**
	 * Reports true in line with the mutating methods, which all throw.
	 */
	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public Collection<Authority> getAllAuthorities() {		
		// Arrays.asList returns a fixed-size list backed by authorityArray, so adding to it throws
		// and setting an element writes into the cache.
		return Arrays.asList(authorityArray);
	}

	@Override
	public Authority getAuthority(int identifier) {
		// Returns the first authority with a matching id, or null; it behaves the same as
		// lookupAuthority.
		for(Authority authority : authorityArray) {
			if(authority.databaseId == identifier) {
				return authority;
			}
		}
		return null;
	}

	@Override
	public String getRepositoryIdentifier() {
		return sourceRepositoryIdentifier;
	}

	@Override
	public Date getRefreshDate() {
		return lastModified;
	}
	
	@Override
	public Thesaurus lookupThesaurus(int identifier) {
		for(Thesaurus thesaurus : thesaurusArray) {
			if(thesaurus.databaseId == identifier) {
				return thesaurus;
			}
		}
		return null;
	}

	@Override
	public Authority lookupAuthority(int identifier) {
		for(Authority authority : authorityArray) {
			if(authority.databaseId == identifier) {
				return authority;
			}
		}
		return null;
	}

	@Override
	public Term lookupTerm(int identifier) {
		// Searches thesauri in array order and each thesaurus's terms alphabetically, returning
		// the first id match; terms filtered out by the configuration return null.
		for(Thesaurus thesaurus : thesaurusArray) {
			for(Term term : thesauri.get(thesaurus)) {
				if(term.databaseId == identifier) {
					return term;
				}
			}
		}
		return null;
	}
	
	public void setCustomFieldConfiguration(
			CustomFieldConfiguration customFieldConfiguration)
			throws ThesaurusRepositoryException {
		throw new UnsupportedOperationException();	
	}
	
	@Override
	public void close() throws ThesaurusRepositoryException { }

	@Override
	public void completeAtomicAction() throws ThesaurusRepositoryException {
		throw new UnsupportedOperationException();	
	}

	@Override
	public void startAtomicAction() {
		throw new UnsupportedOperationException();	
	}
}
