package edu.melnerix.eviada.applications.controlledvocabulary;

import edu.melnerix.eviada.shared.utils.DOMUtilities;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DTO for the available repositories.
 */
public class RepositoryConfiguration 
{
    /**
     * <code>List</code> with <code>RepositoryDefinition</code>'s for
     * the available repositories. 
     */
    private List<RepositoryDefinition> availableRepositories = new 
        ArrayList<RepositoryDefinition>();

    /**
     * Constructor. Builds a <code>RepositoryConfiguration</code> from
     * the given <code>Element</code>.
     * 
     * @param element <code>Element</code> defining the available
     * repositories.
     */
    public RepositoryConfiguration(Element element) 
    {
        // getElementsByTagName matches "repository" elements at any depth, in document order, not
        // only direct children.
        NodeList repositoryNodes = element.getElementsByTagName("repository");

        for (int i=0; i<repositoryNodes.getLength(); i++) 
        {
            // A faulty entry, such as one naming a class that cannot be loaded, is skipped, and
            // the remaining entries still load.
            try 
            {
                availableRepositories.add(new RepositoryDefinition
                        ((Element) repositoryNodes.item(i)));

            }
            catch (ClassNotFoundException e) 
            {
                e.printStackTrace();
            }
            catch (Throwable t) 
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Constructor. Builds an empty <code>RepositoryConfiguration</code>.
     */
    public RepositoryConfiguration()
    {
    }

    /**
     * Gets the <code>List</code> with the available repositories.
     * 
     * @return <code>List</code> with <code>RepositoryDefinition</code>'s
     * for the available repositories 
     */
    public List<RepositoryDefinition> getAvailableRepositories() 
    {
        // Returns the live list, so changes made through it also change what getDocument writes.
        return availableRepositories;
    }

    /**
     * Adds the given <code>RepositoryDefinition</code> to the list of
     * available repositories.
     * 
     * @param definition <code>RepositoryDefinition</code> to add.
     */
    public void addRepository(RepositoryDefinition definition) 
    {
        // No duplicate check is made, so adding the same definition twice writes it twice.
        availableRepositories.add(definition);
    }

    /**
     * Gets the <code>Document</code> representation of this
     * <code>RepositoryConfiguration</code>.
     * 
     * @return <code>Document</code> with the repository configuration
     * description.
     */
    public Document getDocument()
    {
        // The root element and the "repository" children match what the Element constructor reads,
        // so a saved document can be loaded back.
        Document document = DOMUtilities.createDom(null, "repositories");
        for (RepositoryDefinition definition:availableRepositories) 
        {
            document.getDocumentElement().appendChild
            (definition.getElementForRepository(document));
        }
        return document;
    }

    /**
     * DTO for repository definitions.
     */
    public static class RepositoryDefinition 
    {

        /**
         * <code>String</code> with the display name of the repository.
         */
        private String displayName;
        /**
         * <code>String</code> with the JDBC URL of the repository.
         */
        private String jdbcUrl;

        /**
         * <code>String</code> with the username required to connect
         * with the repository.
         */
        private String username;

        /**
         * <code>String</code> with the password required to connect
         * with the repository.
         */
        private String password;

        /**
         * <code>Class</code> with the <code>Class</code> to be used
         * when connecting to the repository. 
         */
        private Class repositoryClass;

        /**
         * Constructor. Builds a <code>RepositoryDefinition</code> from
         * the given <code>Element</code>.
         * 
         * @param element <code>Element</code> with the definition of
         * the repository.
         * 
         * @throws ClassNotFoundException in case the <code>Class</code>
         * required to connect with this type of repository could not be
         * located.
         */
        public RepositoryDefinition(Element element)
        throws ClassNotFoundException 
        {
            displayName = DOMUtilities.getValueOfFirstChildWithName(element, 
            "displayName");
            jdbcUrl = DOMUtilities.getValueOfFirstChildWithName(element, 
            "jdbcUrl");
            username = DOMUtilities.getValueOfFirstChildWithName(element, 
            "username");
            password = DOMUtilities.getValueOfFirstChildWithName(element, 
            "password");
            // Class.forName loads and initializes the named class. It throws
            // ClassNotFoundException when the class is not on the classpath, and that is what
            // makes the constructor above skip the entry.
            repositoryClass = Class.forName(
                    DOMUtilities.getValueOfFirstChildWithName(element, 
            "className"));
        }

        /**
         * Constructor. Builds a <code>RepositoryDefinition</code> with
         * the given parameters.
         * 
         * @param displayName <code>String</code> with the display name
         * of the repository.
         * @param jdbcUrl <code>String</code> with the JDBC URL of the
         * repository.
         * @param username <code>String</code> with the username
         * required to connect with the repository.
         * @param password <code>String</code> with the password
         * required to connect with the repository.
         * @param repositoryClass <code>Class</code> with the
         * <code>Class</code> to be used when connecting to the
         * repository.
         */
        public RepositoryDefinition(String displayName, String jdbcUrl, 
                String username, String password, Class repositoryClass) 
        {
            this.displayName = displayName;
            this.jdbcUrl = jdbcUrl;
            this.username = username;
            this.password = password;
            this.repositoryClass = repositoryClass;
        }

        /**
         * Gets the <code>Element</code> for the repository definition
         * usable in a <code>Document</code>.
         * 
         * @param document <code>Document</code> to be used.
         * 
         * @return <code>Element</code> with the repository definition.
         */
        public Element getElementForRepository(Document document) 
        {
            Element e = DOMUtilities.createElement(document, null, "repository");
            DOMUtilities.addElement(document, e, null, "displayName", displayName);
            DOMUtilities.addElement(document, e, null, "jdbcUrl", jdbcUrl);
            // The username and password elements are optional and written only when set.
            // displayName and jdbcUrl are always written.
            if (username != null) 
            {
                DOMUtilities.addElement(document, e, null, "username", username);
            }
            if (password != null) 
            {
                DOMUtilities.addElement(document, e, null, "password", password);
            }
            // Stored as the fully qualified class name so Class.forName can load it again;
            // repositoryClass must not be null here.
            DOMUtilities.addElement(document, e, null, "className", 
                    repositoryClass.getName());
            return e;
        }

        /**
         * Gets the display name of the described repository.
         * 
         * @return <code>String</code> with the display name.
         */
        public String getDisplayName() 
        {
            return displayName;
        }

        /**
         * Gets the JDBC URL to be used when connecting to the repository.
         * 
         * @return <code>String</code> with the JDBC URL.
         */
        public String getJdbcUrl() 
        {
            return jdbcUrl;
        }

        /**
         * Gets the username required when connecting to the repository.
         * 
         * @return <code>String</code> with the username required when
         * connecting to the repository.
         */
        public String getUsername() 
        {
            return username;
        }

        /**
         * Gets the password required when connecting to the repository.
         * 
         * @return <code>String</code> with the password required when
         * connecting to the repository.
         */
        public String getPassword() 
        {
            return password;
        }

        /**
         * Gets the class to be used when connecting to the repository.
         * 
         * @return <code>Class</code> to be used when connecting to the
         * repository.
         */
        public Class getRepositoryClass() 
        {
            return repositoryClass;
        }
    }
}
