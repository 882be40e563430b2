package edu.melnerix.eviada.applications.annotator.container;

import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.metadata.cv.VocabularyCategory;
import edu.melnerix.eviada.shared.utils.DOMUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is responsible for reading the XML configuration file which determines which repository
 * and which vocabularies are used by the annotator application.
 */
public class CVConfiguration {
	
	/**
	 * Categories keep the order of the category elements in the file, and getCategories returns
	 * them in that same order.
	 */
	private List<CategoryDefinition> categories;
	private RepositoryDefinition repository;
	/**
	 * Holds -1 when the file has no languageCategoryThesaurusId element.
	 */
	private int languageCategoryThesaurusId;
	private String defaultLanguage;
	private String cacheFileName;
	
	public String getRepositoryId() { return repository.id; }
	public String getRepositoryClassName() { return repository.repositoryClassName; }
	public String getJDBCUrl() { return repository.jdbcUrl; }
	public String getUsername() { return repository.username; }
	public String getPassword() { return repository.password; }
	public Date getConfigurationDate() { return repository.cacheDate; }
	public String getWebServiceUrl() { return repository.webServiceUrl; }
	public int getLanguageCategoryId() { return languageCategoryThesaurusId; }
	public String getDefaultLanguage() { return defaultLanguage; }
	
	/*
	 * Converts the internal list of categories into VocabularyCategory objects
	 * and returns the result.
	 */
	public List<VocabularyCategory> getCategories() {
		List<VocabularyCategory> toReturn = new ArrayList<VocabularyCategory>();
		
		for(CategoryDefinition cat : categories) {
			// The category id is the thesaurus id as a decimal string, so thesaurusId 12 becomes
			// "12". Every category gets the repository's id and cache date. The last flag is true
			// only when a localComponent was given.
			VocabularyCategory newCat = new VocabularyCategory(repository.id, String.valueOf(cat.thesaurusId), cat.name, repository.cacheDate, (cat.localComponent != null));
			toReturn.add(newCat);
		}
		
		return toReturn;
	}
	
	public String getCacheFileName() { return cacheFileName; }
	
	/**
	 * Parses the given file as the XML configuration file
	 * 
	 * @param file The file to be read
	 * @throws IOException 
	 */
	private CVConfiguration(File file) throws IOException {
		// Read the XML file
		FileInputStream istream = null;
		Document document = null;
		try {
			istream = new FileInputStream(file);
			document = DOMUtilities.readDocumentFromXMLStream(istream);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		} finally {
			if(istream != null) {
				istream.close();
			}
		}
		
		Element root = document.getDocumentElement();
		
		// Read categories
		categories = new ArrayList<CategoryDefinition>();
		Element categoriesNode = DOMUtilities.getFirstChildWithName(root, "categories");
		// getElementsByTagName matches category elements at any depth below the categories
		// element, in document order.
		NodeList categoryElements = categoriesNode.getElementsByTagName("category");
		for(int i=0; i< categoryElements.getLength(); ++i) {
			Element categoryElement = (Element) categoryElements.item(i);
			categories.add(new CategoryDefinition(categoryElement));
		}
		
		// Read repository
		Element repositoryElement = DOMUtilities.getFirstChildWithName(root, "repository");
		repository = new RepositoryDefinition(repositoryElement);
		
		// Read the language category, -1 if absent
		String languageCategoryValue = DOMUtilities.getValueOfFirstChildWithName(root, "languageCategoryThesaurusId");
		if(languageCategoryValue == null) {
			languageCategoryThesaurusId = -1;
		} else {
			// A value that is not an integer makes parseInt throw NumberFormatException, so
			// construction fails.
			languageCategoryThesaurusId = Integer.parseInt(languageCategoryValue);
		}
		
		defaultLanguage = DOMUtilities.getValueOfFirstChildWithName(root, "defaultLanguage");	
		cacheFileName = DOMUtilities.getValueOfFirstChildWithName(root, "cacheFile");
	}
	
	/**
	 * May be used to perform conditional inclusion of terms.
	 * 
	 * @param term The term to test for inclusion
	 * @return Whether the given term should be included in the application
	 */
	public boolean includesTerm(Term term, CustomFieldConfiguration cfc) {
		// With no termInclusionCondition configured, every term is included.
		return (repository.termInclusionCondition == null || repository.termInclusionCondition.resolveForTerm(term, cfc));
	}
	
	/*
	 * Data type used to store category information from the XML file
	 */
	private static class CategoryDefinition {
		private String name;
		private int thesaurusId;
		private String localComponent;
		
		public CategoryDefinition(Element element) {
			this.name = DOMUtilities.getValueOfFirstChildWithName(element, "name");
			// Every category needs an integer thesaurusId. Otherwise parseInt throws and the whole
			// configuration fails to load.
			this.thesaurusId = Integer.parseInt(DOMUtilities.getValueOfFirstChildWithName(element, "thesaurusId"));
			this.localComponent = DOMUtilities.getValueOfFirstChildWithName(element, "localComponent");
		}
	}
	
	/*
	 * Data type used to store repository information from the XML file
	 */
	private static class RepositoryDefinition {
		private String id;
		private String repositoryClassName;
		private String jdbcUrl;
		private String username;
		private String password;
		private Date cacheDate;
		private Conditional termInclusionCondition;
		private String webServiceUrl;
		
		public RepositoryDefinition(Element element) {
			this.id = DOMUtilities.getValueOfFirstChildWithName(element, "identifier");
			repositoryClassName = DOMUtilities.getValueOfFirstChildWithName(element, "javaClass");
			jdbcUrl = DOMUtilities.getValueOfFirstChildWithName(element, "jdbcUrl");
			username = DOMUtilities.getValueOfFirstChildWithName(element, "username");
			password = DOMUtilities.getValueOfFirstChildWithName(element, "password");
			cacheDate = DOMUtilities.parseXMLDateTime(DOMUtilities.getValueOfFirstChildWithName(element, "cacheDate"));  
			webServiceUrl = DOMUtilities.getValueOfFirstChildWithName(element, "webServiceUrl");  
			Element termInclusionConditionElement = DOMUtilities.getFirstChildWithName(element, "termInclusionCondition");
			
			// Only element children count, so whitespace text nodes are skipped. Every child
			// element is parsed, but the last one becomes the condition.
			if(termInclusionConditionElement != null) {
				NodeList children = termInclusionConditionElement.getChildNodes();
				for(int i=0; i< children.getLength(); ++i) {
					Node node = children.item(i);
					if(node instanceof Element) {
						termInclusionCondition = parseConditional((Element) node);
					}
				}
			}
		}
	}
	
	/*
	 * Defines conditional statements which can be used to determine whether
	 * some optional element should be included or excluded.
	 */
	private static abstract class Conditional {
		public abstract boolean resolveForTerm(Term term, CustomFieldConfiguration cfc);
	}
	
	private static class NotConditional extends Conditional {
		private Conditional negatedCondition;
		
		/**
		 * The element must contain a child element. Only the first one is negated, and later
		 * siblings are never parsed.
		 */
		public NotConditional(Element element) {
			NodeList children = element.getChildNodes();
			for(int i=0; i<children.getLength(); ++i) {
				Node node = children.item(i);
				if(node instanceof Element) {
					negatedCondition = parseConditional((Element)node);
					break;
				}
			}
		}

		@Override
		public boolean resolveForTerm(Term term, CustomFieldConfiguration cfc) {
			return !negatedCondition.resolveForTerm(term, cfc);
		}
		
	}
	
	private static class AndConditional extends Conditional {
		private List<Conditional> conditions;
		
		public AndConditional(Element element) {
			conditions = new ArrayList<Conditional>();
			NodeList children = element.getChildNodes();
			for(int i=0; i<children.getLength(); ++i) {
				Node node = children.item(i);
				if(node instanceof Element) {
					Conditional cond = parseConditional((Element)node);
					conditions.add(cond);
				}
			}
		}

		/**
		 * Stops at the first false result, so an empty and resolves to true.
		 */
		@Override
		public boolean resolveForTerm(Term term, CustomFieldConfiguration cfc) {
			for(Conditional cond : conditions) {
				if(!cond.resolveForTerm(term, cfc)) {
					return false;
				}
			}
			return true;
		}
		
	}
	
	private static class OrConditional extends Conditional {
		private List<Conditional> conditions;
		
		public OrConditional(Element element) {
			conditions = new ArrayList<Conditional>();
			NodeList children = element.getChildNodes();
			for(int i=0; i<children.getLength(); ++i) {
				Node node = children.item(i);
				if(node instanceof Element) {
					Conditional cond = parseConditional((Element)node);
					conditions.add(cond);
				}
			}
		}

		/**
		 * Stops at the first true result, so an empty or resolves to false.
		 */
		@Override
		public boolean resolveForTerm(Term term, CustomFieldConfiguration cfc) {
			for(Conditional cond : conditions) {
				if(cond.resolveForTerm(term, cfc)) {
					return true;
				}
			}
			return false;
		}
		
	}
	
	/*
	 * Resolves to true if the term is authorized and false otherwise
	 */
	public static class isAuthorizedConditional extends Conditional {		
		@Override
		public boolean resolveForTerm(Term term, CustomFieldConfiguration cfc) {
			return term.isAuthorized;
		}
	}
	
	/*
	 * Resolves to true if the term has a particular custom field value
	 */
	public static class TermCheckConditional extends Conditional {
		private String fieldName;
		private String requiredValue;

		public TermCheckConditional(Element element) {
			this.fieldName = DOMUtilities.getValueOfFirstChildWithName(element, "name");
			this.requiredValue = DOMUtilities.getValueOfFirstChildWithName(element, "value");
		}
		
		@Override
		public boolean resolveForTerm(Term term,
				CustomFieldConfiguration cfc) {
			// Without a custom field configuration no field name can match, so the check fails.
			if(cfc == null) {
				return false;
			}
			
			CustomFieldDefinition def = null;
			// Field names are compared exactly with equals, and the first definition with a
			// matching name is used.
			for(CustomFieldDefinition field : cfc.getCustomFields()) {
				if(field.getFieldName().equals(fieldName)) {
					def = field;
					break;
				}
			}
			
			// A term with no value for the field fails the check instead of being compared.
			if(def == null || term.customFieldMap.get(def) == null) {
				return false;
			}
			
			return term.customFieldMap.get(def).equals(requiredValue);
		}
		
	}
	
	/*
	 * Parses a conditional statement from a DOM element
	 */
	private static Conditional parseConditional(Element element) {
		if(element.getNodeName().equals("and")) {
			return new AndConditional(element);
		}
		if(element.getNodeName().equals("or")) {
			return new OrConditional(element);
		}
		if(element.getNodeName().equals("not")) {
			return new NotConditional(element);
		}
		if(element.getNodeName().equals("fieldCheck")) {
			return new TermCheckConditional(element);
		}
		if(element.getNodeName().equals("isAuthorized")) {
			return new isAuthorizedConditional();
		}
		throw new IllegalArgumentException();
	}
	
	private static CVConfiguration INSTANCE;
	
	/**
	 * Parses the given file as the source configuration and makes it available via the singleton instance method.
	 * 
	 * @param file The configuration file to be read
	 * @return The resulting object
	 * @throws IOException 
	 */
	public static CVConfiguration initializeSingletonInstance(File file) throws IOException {
		// Each call replaces the previous instance, so getSingletonInstance always returns the
		// most recently parsed file.
		INSTANCE = new CVConfiguration(file);
		return INSTANCE;
	}
	
	/**
	 * @return The singleton instance of the parsed config file or null if the initialization method
	 * has not been called.
	 */
	public static CVConfiguration getSingletonInstance() {
		return INSTANCE;
	}
}
