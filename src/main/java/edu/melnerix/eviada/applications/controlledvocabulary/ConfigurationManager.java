/*
 * Keeps three default Term templates (for new, derived and imported terms) for a
 * controlled-vocabulary editor, stores them in an XML file, and hands them out on request. The
 * constructor fills the defaults from the file through readIn and parseTermElement, then registers
 * for configuration-scope query messages, which processQueryMessage answers with the current Term
 * objects. Menu items from getConfigurationMenu send clicks to actionPerformed. It opens the
 * dialog in getDefaultTermSettings, and on Save replaces one default and rewrites the whole file
 * through writeOut and createTermElement. The three Term fields, the authority tracker, the custom
 * field configuration and the file path are shared by all of these.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import edu.melnerix.eviada.applications.controlledvocabulary.gui.AuthorityComboBox;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.QueryImportedCustomFieldsMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.QueryNewDefaultTermMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayStatusMessage;
import edu.melnerix.eviada.shared.cv.AuthorityTracker;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.messaging.QueryMessage;
import edu.melnerix.eviada.shared.messaging.QueryMessageProcessor;
import edu.melnerix.eviada.shared.utils.DOMUtilities;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationManager implements ActionListener, QueryMessageProcessor {

	/**
	 * These command strings are set on the menu items in getConfigurationMenu and compared in
	 * actionPerformed, so both places must use the same constants.
	 */
	public static final String SET_DEFAULT_NEW_TERM_COMMAND = "NEW";
	public static final String SET_DEFAULT_IMPORTED_TERM_COMMAND = "IMPORTED";
	public static final String SET_DEFAULT_DERIVED_TERM_COMMAND = "DERIVED";
	
	private MessageManager mm;

	/**
	 * Each default is replaced as a whole object by readIn or by actionPerformed, never edited in
	 * place. Each one is non-null once the constructor returns.
	 */
	private Term defaultImportedTerm;
	private Term defaultDerivedTerm;
	private Term defaultNewTerm;

	private AuthorityTracker at;
	private CustomFieldConfiguration cfc;
	private File configFile;

	/**
	 * The imported and derived defaults get blank Terms before readIn, so a file lacking their
	 * elements leaves them blank. defaultNewTerm has no value until readIn or the null checks
	 * below give it one.
	 */
	public ConfigurationManager(MessageManager mm, AuthorityTracker at, CustomFieldConfiguration cfc, JComponent parent, File configFile) {
		this.mm = mm;
		this.cfc = cfc;
		this.at = at;
		
		this.defaultImportedTerm = new Term();
		this.defaultDerivedTerm = new Term();

		this.configFile = configFile;
		// A null or nonexistent file skips loading entirely, leaving every default as a blank
		// Term.
		if((this.configFile != null) && (this.configFile.exists())) {
			this.readIn();
		}
		
		if(defaultImportedTerm == null) {
			defaultImportedTerm = new Term();
		}
		
		if(defaultDerivedTerm == null) {
			defaultDerivedTerm = new Term();
		}
		
		// defaultNewTerm is still null here when the file was missing, lacked a defaultNewTerm
		// element, or failed before reaching it.
		if(defaultNewTerm == null) {
			defaultNewTerm = new Term();
		}
		
		// Registration comes last, so no query message reaches processQueryMessage before all
		// three defaults are set.
		this.mm.addQueryMessageProcessor(this, new BitFlagScope(ScopeManager.CONFIGURATION_SCOPE));
	}
	
	/**
	 * Each call builds fresh menu items, all with this object as listener; the action command on
	 * each item tells actionPerformed which default to edit.
	 */
	public JMenu getConfigurationMenu() {
	    JMenu configurationMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "configMenuName"));

	    JMenuItem defaultNewTermItem = new JMenuItem(LocalizationHelper.getString(this.getClass(), "newTermMenuItemName"));
	    defaultNewTermItem.setActionCommand(ConfigurationManager.SET_DEFAULT_NEW_TERM_COMMAND);
		defaultNewTermItem.addActionListener(this);
		configurationMenu.add(defaultNewTermItem);
		
		JMenuItem defaultImportedTermItem = new JMenuItem(LocalizationHelper.getString(this.getClass(), "importedTermMenuItemName"));
		defaultImportedTermItem.setActionCommand(ConfigurationManager.SET_DEFAULT_IMPORTED_TERM_COMMAND);
		defaultImportedTermItem.addActionListener(this);
		configurationMenu.add(defaultImportedTermItem);
		
		JMenuItem defaultDerivedTermItem = new JMenuItem(LocalizationHelper.getString(this.getClass(), "derivedTermMenuItemName"));
		defaultDerivedTermItem.setActionCommand(ConfigurationManager.SET_DEFAULT_DERIVED_TERM_COMMAND);
		defaultDerivedTermItem.addActionListener(this);
		configurationMenu.add(defaultDerivedTermItem);
		
		return configurationMenu;
	}
	
	/**
	 * Writes the configuration to the file on disk.
	 * If the write fails, the exception is caught and an error message is posted.
	 */
	private void writeOut() {
		/** Initialization **/
		Document d = DOMUtilities.createDom(null, "cvconfiguration");
		
		/** Default New Term Serialization **/
		if(defaultNewTerm != null) {
		    // Elements are written as new, derived, then imported; readIn looks each up by name,
		    // so this order does not matter when loading.
		    d.getDocumentElement().appendChild(ConfigurationManager.createTermElement(defaultNewTerm, d, "defaultNewTerm"));
		}
		
		/** Default Derived Term Serialization **/
		if(defaultDerivedTerm != null) {
		    d.getDocumentElement().appendChild(ConfigurationManager.createTermElement(defaultDerivedTerm, d, "defaultDerivedTerm"));
		}
		
		/** Default Imported Term Serialization **/
		if(defaultImportedTerm != null) {
		    d.getDocumentElement().appendChild(ConfigurationManager.createTermElement(defaultImportedTerm, d, "defaultImportedTerm"));
		}
		
		// All three defaults are written on every save, so the file always reflects the full
		// in-memory state, not just the edited term.
		try {
			DOMUtilities.writeFileFromDom(d, this.configFile);
		}
		catch(Throwable t) {
			t.printStackTrace();
			// The message key depends on whether the throwable has a message. With a null message
			// only the file path is shown; otherwise the localized message is added. The error is
			// only queued, so writeOut returns normally and the in-memory default stays changed
			// even when saving failed.
			if(t.getMessage() == null) {
				this.mm.queueAsynchronousMessage(new DisplayErrorMessage(LocalizationHelper.getString(this.getClass(), "unableToSaveFile", new Object[]{String.valueOf(this.configFile)}), t));
			}
			else {
				this.mm.queueAsynchronousMessage(new DisplayErrorMessage(LocalizationHelper.getString(this.getClass(), "unableToSaveFileBecause", new Object[]{String.valueOf(this.configFile), t.getLocalizedMessage()}), t));
			}
		}
	}
	
	/**
	 * Reads the config file from disk as a {@link Document}.
	 * If the read fails, the exception is caught and an error message is posted.
	 * If closing the file fails, a status message is posted.
	 */
	private void readIn() {
		// Declared outside the try so the finally block can close the stream whatever happened
		// during parsing.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(this.configFile);
			Document d = DOMUtilities.readDocumentFromXMLStream(fis);
			
			/** Load and parse the default derived term, if present **/
			Element defaultDerivedTermElement = DOMUtilities.getFirstChildWithName(d.getDocumentElement(), "defaultDerivedTerm");
			// A missing element leaves the field unchanged: a blank Term for derived and imported,
			// or null for new, which the constructor then fills.
			if(defaultDerivedTermElement != null) {
			    this.defaultDerivedTerm = ConfigurationManager.parseTermElement(defaultDerivedTermElement, at, cfc);
			}
			
			/** Load and parse the default imported term, if present **/
			Element defaultImportedTermElement = DOMUtilities.getFirstChildWithName(d.getDocumentElement(), "defaultImportedTerm");
			if(defaultImportedTermElement != null) {
			    this.defaultImportedTerm = ConfigurationManager.parseTermElement(defaultImportedTermElement, at, cfc);
			}
			
			/** Load and parse the default new term, if present **/
			Element defaultNewTermElement = DOMUtilities.getFirstChildWithName(d.getDocumentElement(), "defaultNewTerm");
			if(defaultNewTermElement != null) {
			    this.defaultNewTerm = ConfigurationManager.parseTermElement(defaultNewTermElement, at, cfc);
			}
			
		}
		catch(Throwable t) {
			// Any throwable lands here, including a parse failure from parseTermElement. Terms are
			// read in the order derived, imported, new, so if the imported element holds a
			// non-numeric authorityId, the derived default is already loaded while imported and
			// new keep their earlier values.
			t.printStackTrace();
			if(t.getMessage() == null) {
				this.mm.queueAsynchronousMessage(new DisplayErrorMessage(LocalizationHelper.getString(this.getClass(), "unableToLoadFile", new Object[]{String.valueOf(this.configFile)}), t));
			}
			else {
				this.mm.queueAsynchronousMessage(new DisplayErrorMessage(LocalizationHelper.getString(this.getClass(), "unableToLoadFileBecause", new Object[]{String.valueOf(this.configFile), t.getLocalizedMessage()}), t));
			}
		}
		finally {
			// Failing to close only yields a status message, not an error, since the data has
			// already been read or the read has already been reported.
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
					if(e.getMessage() == null) {
						this.mm.queueAsynchronousMessage(new DisplayStatusMessage(LocalizationHelper.getString(this.getClass(), "unableToCloseFile", new Object[]{String.valueOf(this.configFile)}), 5));
					}
					else {
						this.mm.queueAsynchronousMessage(new DisplayStatusMessage(LocalizationHelper.getString(this.getClass(), "unableToCloseFileBecause", new Object[]{String.valueOf(this.configFile), e.getLocalizedMessage()}), 5));
					}
				}
			}
		}
	}
	
	/**
	 * Builds one term element for writeOut. Example: a term with authority 3 and field 7 set to
	 * "x" yields an authorityId child holding "3" and one customField child with fieldId="7" and
	 * value "x".
	 */
	private static Element createTermElement(Term term, Document d, String tagName) {
	    /** Create the element within the document **/
	    Element e = DOMUtilities.createElement(d, null, tagName);
	    
	    /** Store the authority ID (even if it is -1) **/
	    DOMUtilities.addElement(d, e, null, "authorityId", String.valueOf(term.authorityId));
	    
	    /** Next, cycle through each custom field and store the stored values **/
		for(CustomFieldDefinition field : term.customFieldMap.keySet()) {
			// The map's iteration order sets the order of customField elements; parseTermElement
			// does not depend on that order.
			String value = term.customFieldMap.get(field);
			Element customFieldElement = DOMUtilities.addElement(d, e, null, "customField", value);
			customFieldElement.setAttribute("fieldId", String.valueOf(field.getFieldId()));
		}
		
		return e;
	}
	
	/**
	 * Parses an XML DOM representation of a {@link Term} into a terms object with
	 * the indicated data
	 * 
	 * @param element the element to parse into a {@link Term} object
	 * @param at the authority tracker to use to check for valid current authorities
	 * @param cfc custom field configuration used to look up the stored custom fields;
	 * fields not defined in it are skipped
	 * @return a freshly parsed {@link Term} object with the specified data
	 */
	private static Term parseTermElement(Element element, AuthorityTracker at, CustomFieldConfiguration cfc) {
		// Starts from a blank Term, so anything rejected below stays at Term's defaults.
		Term term = new Term();
		
		/** Parse out and store the authority ID **/
		int authorityId =  Integer.parseInt(DOMUtilities.getValueOfFirstChildWithName(element, "authorityId"));
		// The stored authority is kept only if the tracker still knows it. A deleted authority
		// leaves the term's authority unset rather than pointing at a missing one. A non-numeric
		// value makes parseInt throw, which readIn catches.
		if(at.getAuthority(authorityId) != null) {
			term.authorityId = authorityId;
		}
		
		/** Next, cycle through each custom field and store the stored values **/
		NodeList customFieldNodes = element.getElementsByTagName("customField");
		// getElementsByTagName matches all descendants named customField, not only direct children
		// of the element.
		for(int i = 0; i < customFieldNodes.getLength(); i++) {
			Element currentElement = (Element) customFieldNodes.item(i);
			// A missing or non-numeric fieldId attribute makes parseInt throw, ending the whole
			// load in readIn's catch.
			int fieldId = Integer.parseInt(currentElement.getAttribute("fieldId"));
			CustomFieldDefinition cfd = cfc.getCustomFieldDefinition(fieldId);
			// Values for fields no longer defined in the configuration are silently dropped.
			if(cfd != null) {
				String fieldValue = DOMUtilities.getValue(currentElement);
				term.addCustomFieldValue(cfd, fieldValue);
			}
		}
		
		return term;
	}

	/**
	 * An imported-custom-fields query receives both the imported and the derived defaults; a
	 * new-default-term query receives only the new one. Other query types are ignored without an
	 * exception.
	 */
	public void processQueryMessage(QueryMessage m) throws MessageProcessingFailedException {
		if(m instanceof QueryImportedCustomFieldsMessage) {
			QueryImportedCustomFieldsMessage req = (QueryImportedCustomFieldsMessage) m;
			req.provideDefaultImportedTerm(this.defaultImportedTerm);
			req.provideDefaultDerivedTerm(this.defaultDerivedTerm);
		}
		else if(m instanceof QueryNewDefaultTermMessage) {
			QueryNewDefaultTermMessage req = (QueryNewDefaultTermMessage) m;
			req.provideDefaultNewTerm(this.defaultNewTerm);
		}
	}
	
	/**
	 * Shows a modal dialog prefilled from base and returns a new Term built from the user's
	 * choices on Save, or null otherwise. base itself is never modified.
	 */
	private Term getDefaultTermSettings(Term base, String title) {
		/** Create the GUI for default terms **/
	    // Authority

	    List<Authority> auths = new ArrayList<Authority>();
	    auths.addAll(this.at.getAllAuthorities());
	    AuthorityComboBox authorityCombo = new AuthorityComboBox(this.mm, Authority.ALPHABETICAL_COMPARATOR, auths);
	    // base is dereferenced here, so callers must pass a non-null Term. actionPerformed passes
	    // the held defaults, which are non-null after construction.
	    if(base.authorityId != Term.UNSET_FIELD) {
	        authorityCombo.setSelectedItem(this.at.getAuthority(base.authorityId));
	    }

	    JLabel authorityLabel = new JLabel(LocalizationHelper.getString(this.getClass(), "authorityLabel"));

	    JPanel messagePanel = new JPanel();
	    messagePanel.setLayout(new GridBagLayout());
	    messagePanel.add(authorityLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
	    messagePanel.add(authorityCombo, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

	    // Custom field settings

	    Map<CustomFieldDefinition, JComponent> customFieldMap = new HashMap<CustomFieldDefinition, JComponent>();
	    Iterator<CustomFieldDefinition> cfdIt = this.cfc.getCustomFields().iterator();
	    // row++ at the component's add puts each label and its control on the same row before
	    // moving down. For example, two custom fields occupy rows 1 and 2.
	    int row = 1; // row is 1, since row 0 is the authority control
	    while(cfdIt.hasNext()) {
	        final CustomFieldDefinition fieldDefinition = cfdIt.next();
	        JLabel curLabel = new JLabel(LocalizationHelper.getString(this.getClass(), "customFieldLabel", new Object[]{fieldDefinition.getFieldName()}));
	        JComponent curComponent = null;
	        // Fields without predefined values get a free text field; fields with values get a
	        // combo box.
	        if((fieldDefinition.getValues() == null) || (fieldDefinition.getValues().length == 0)) {
	            JTextField textField = new JTextField();
	            if(fieldDefinition.getDefaultValue() != null) {
	                textField.setText(fieldDefinition.getDefaultValue().getOptionDisplayName());
	            }
	            // A value stored in base overrides the field's default. With default "A" and
	            // stored "B", the field shows "B".
	            if((base != null) && (base.getCustomFieldValue(fieldDefinition) != null)) {
	            	textField.setText(base.getCustomFieldValue(fieldDefinition));
	            }
	            curComponent = textField;
	        }
	        else {
	            JComboBox combo = new JComboBox(fieldDefinition.getValues());
	            if(fieldDefinition.getDefaultValue() != null) {
	                combo.setSelectedItem(fieldDefinition.getDefaultValue());
	            }
	            if((base != null) && (base.getCustomFieldValue(fieldDefinition) != null)) {
	                // The combo item is matched by its String.valueOf form, since that is the form
	                // the Save path stores (see the put below). If nothing matches, the field
	                // default stays selected.
	                for(int j = 0; j < combo.getItemCount(); j++) {
	                    if(String.valueOf(combo.getItemAt(j)).equals(base.getCustomFieldValue(fieldDefinition))) {
	                        combo.setSelectedIndex(j);
	                        break;
	                    }
	                }
	            }
	            curComponent = combo;
	        }
	        customFieldMap.put(fieldDefinition, curComponent);
	        messagePanel.add(curLabel, new GridBagConstraints(0, row, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
	        messagePanel.add(curComponent, new GridBagConstraints(1, row++, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
	    }

	    // Show the dialog

	    int result = JOptionPane.showOptionDialog(null, messagePanel, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{LocalizationHelper.getString(this.getClass(), "saveSettings"), LocalizationHelper.getString(this.getClass(), "cancel")}, LocalizationHelper.getString(this.getClass(), "saveSettings"));
	    // The dialog returns the index of the chosen option: 0 is Save. Cancel gives 1 and closing
	    // the window gives JOptionPane.CLOSED_OPTION; both of these return null.
	    if(result == 0) {
	        // Create a new term, parse out and store the selected data
	        Term term = new Term();

	        // With no authority selected, the new Term keeps its default authorityId.
	        if(authorityCombo.getSelectedIndex() != -1) {
	            term.authorityId = ((Authority) authorityCombo.getSelectedItem()).databaseId;
	        }
	        // Iterates the configuration again and looks up the control built for each field. A
	        // field with no control in the map gets null, fails both instanceof tests and reaches
	        // the exception.
	        cfdIt = this.cfc.getCustomFields().iterator();
	        while(cfdIt.hasNext()) {
	            CustomFieldDefinition cfd = cfdIt.next();
	            JComponent curComponent = customFieldMap.get(cfd);
	            if(curComponent instanceof JComboBox) {
	                JComboBox combo = (JComboBox) curComponent;
	                if(combo.getSelectedIndex() != -1) {
	                    term.customFieldMap.put(cfd, String.valueOf(combo.getSelectedItem()));
	                }
	            }
	            else if(curComponent instanceof JTextField) {
	                JTextField textField = (JTextField) curComponent;
	                // Empty text leaves the field unset instead of storing an empty string.
	                if((textField.getText() != null) && (textField.getText().length() != 0)) {
	                    term.customFieldMap.put(cfd, textField.getText());
	                }
	            }
	            else {
	                throw new IllegalStateException();
	            }
	        }
	        // unregister is called on both the Save and the cancel path, so every combo created by
	        // this method gets it exactly once.
	        authorityCombo.unregister();
	        return term;
	    }
	    else {
	        authorityCombo.unregister();
	        return null;
	    }
	}

	/**
	 * Each command edits only its own default. The held Term is replaced, and the file rewritten,
	 * only when the dialog returns a Term. Unknown commands do nothing.
	 */
	public void actionPerformed(ActionEvent arg0) {
		if(arg0.getActionCommand().equals(ConfigurationManager.SET_DEFAULT_NEW_TERM_COMMAND)) {
			Term t = this.getDefaultTermSettings(this.defaultNewTerm, LocalizationHelper.getString(getClass(), "newTermDefaultsTitle"));
			if(t != null) {
				this.defaultNewTerm = t;
				this.writeOut();
			}
		}
		else if(arg0.getActionCommand().equals(ConfigurationManager.SET_DEFAULT_DERIVED_TERM_COMMAND)) {
			Term t = this.getDefaultTermSettings(this.defaultDerivedTerm, LocalizationHelper.getString(getClass(), "derivedTermDefaultsTitle"));
			if(t != null) {
				this.defaultDerivedTerm = t;
				this.writeOut();
			}
		}
		else if(arg0.getActionCommand().equals(ConfigurationManager.SET_DEFAULT_IMPORTED_TERM_COMMAND)) {
			Term t = this.getDefaultTermSettings(this.defaultImportedTerm, LocalizationHelper.getString(getClass(), "importedTermDefaultsTitle"));
			if(t != null) {
				this.defaultImportedTerm = t;
				this.writeOut();
			}
		}
	}

}
