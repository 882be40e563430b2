/*
 * Round-trips two repository definitions through an XML file: it builds a RepositoryConfiguration,
 * writes its DOM with DOMUtilities, parses the file back and rebuilds a configuration from the
 * root element. The assertions check that order, each field and the repository class survive, and
 * that a definition stored without a password loads with a null one.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.melnerix.eviada.shared.cv.database.MySQLDBThesaurusRepository;
import edu.melnerix.eviada.shared.cv.database.OracleDBThesaurusRepository;
import edu.melnerix.eviada.shared.utils.DOMUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saves repository definitions to repositories.xml and loads them back, as the program does.
 */
public class RepositoryConfigurationTest {

	/**
	 * TemporaryFolder gives each test a new directory and deletes it afterwards, so the
	 * repositories.xml in the working directory stays untouched.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedDefinitionsLoadBackWithAndWithoutPassword() throws Exception {
		RepositoryConfiguration rc = new RepositoryConfiguration();
		rc.addRepository(new RepositoryConfiguration.RepositoryDefinition("Main", "jdbc:mysql://localhost:3306/cv", "admin", "secret", MySQLDBThesaurusRepository.class));
		// The null password is the case this second definition exercises.
		rc.addRepository(new RepositoryConfiguration.RepositoryDefinition("Other", "jdbc:oracle:thin:@localhost:1521:cv", "reader", null, OracleDBThesaurusRepository.class));
		File file = new File(folder.getRoot(), "repositories.xml");
		DOMUtilities.writeFileFromDom(rc.getDocument(), file);

		List<RepositoryConfiguration.RepositoryDefinition> loaded;
		try (FileInputStream in = new FileInputStream(file)) {
			// The element-taking constructor is the loading path; it gets the root element of the
			// parsed file.
			loaded = new RepositoryConfiguration(DOMUtilities.readDocumentFromXMLStream(in).getDocumentElement()).getAvailableRepositories();
		}
		// Definitions come back in the order they were added, so index 0 is Main.
		assertEquals(2, loaded.size());
		RepositoryConfiguration.RepositoryDefinition main = loaded.get(0);
		assertEquals("Main", main.getDisplayName());
		assertEquals("jdbc:mysql://localhost:3306/cv", main.getJdbcUrl());
		assertEquals("admin", main.getUsername());
		assertEquals("secret", main.getPassword());
		assertEquals(MySQLDBThesaurusRepository.class, main.getRepositoryClass());
		RepositoryConfiguration.RepositoryDefinition other = loaded.get(1);
		assertEquals("reader", other.getUsername());
		assertNull(other.getPassword());
		assertEquals(OracleDBThesaurusRepository.class, other.getRepositoryClass());
	}
}
