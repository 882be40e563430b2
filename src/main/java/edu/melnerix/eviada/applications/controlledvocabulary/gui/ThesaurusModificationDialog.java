package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * This class provides a simple mechanism for creating / updating a {@link edu.melnerix.eviada.shared.cv.container.Thesaurus}
 * 
 */
public class ThesaurusModificationDialog implements ActionListener {
	/**
	 * actionPerformed compares action commands with ==. Buttons must be given these same
	 * constants, not equal strings built elsewhere.
	 */
	private static final String ADD_ACTION_COMMAND = "ADD";
	private static final String CANCEL_ACTION_COMMAND = "CANCEL";	
	private static final String UPDATE_ACTION_COMMAND = "UPDATE";
	private JDialog dialog;
	private JTextField nameField;
	private JTextField abbreviationField;
	private JTextArea descriptionField;
	private Thesaurus thesaurus;
	private boolean accepted;
	
	/**
	 * Returns the new thesaurus, or null when the user pressed Cancel or closed the window.
	 */
	public static Thesaurus showCreateThesaurusDialog( Frame parentFrame ) {
		ThesaurusModificationDialog tmd = new ThesaurusModificationDialog();
		// The dialog is modal, so this call blocks until actionPerformed or the close button
		// disposes it.
		tmd.createDialog( parentFrame ).setVisible( true );
		return tmd.thesaurus;
	}
	
	/**
	 * Edits are written into the passed thesaurus itself. The method returns true only when Update
	 * was pressed, and false when the user pressed Cancel or closed the window.
	 */
	public static boolean showUpdateThesaurusDialog( Frame parentFrame, Thesaurus theThesaurus ) {
		ThesaurusModificationDialog tmd = new ThesaurusModificationDialog();
		// Must be set before createDialog, which picks create or update mode by whether thesaurus
		// is null.
		tmd.thesaurus = theThesaurus;
		tmd.createDialog( parentFrame ).setVisible( true );

		if( tmd.accepted ) {
			return true;
		} else {
			return false;
		}
	}
	
	private JDialog createDialog( Frame parentFrame ) {
		dialog = new JDialog( parentFrame );
		
		dialog.setModal( true );
		dialog.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		
		// The name field for the new thesaurus
		nameField = new JTextField();
		JPanel namePanel = new JPanel();
		namePanel.setLayout( new BorderLayout() );
		namePanel.add( new JLabel( LocalizationHelper.getString( getClass(), "nameLabel" ) ), BorderLayout.WEST );
		namePanel.add( nameField, BorderLayout.CENTER );

		// The abbreviation field for the new thesaurus
		abbreviationField = new JTextField();
		JPanel abbreviationPanel = new JPanel();
		abbreviationPanel.setLayout( new BorderLayout() );
		abbreviationPanel.add(
				new JLabel( LocalizationHelper.getString( getClass(), "abbreviatedNameLabel" ) ),
				BorderLayout.WEST
		);
		abbreviationPanel.add( abbreviationField, BorderLayout.CENTER );

		// The description field for the new thesaurus
		descriptionField = new JTextArea();
		JPanel descriptionPanel = new JPanel();
		descriptionField.setLineWrap( true );
		descriptionField.setWrapStyleWord( true );
		descriptionPanel.setLayout( new BorderLayout() );
		descriptionPanel.add(
				new JLabel( LocalizationHelper.getString( getClass(), "descriptionLabel" ) ),
				BorderLayout.NORTH
		);
		descriptionPanel.add( new JScrollPane( descriptionField ), BorderLayout.CENTER );
		
		// The add or update button
		JButton addOrUpdateButton = new JButton();
		
		// The action command is set further down, once the mode is known.
		addOrUpdateButton.addActionListener( this );
		
		// The cancel button
		JButton cancelButton = new JButton();
		cancelButton.setText( LocalizationHelper.getString( getClass(), "cancelButton" ) );
		cancelButton.setActionCommand( CANCEL_ACTION_COMMAND );
		cancelButton.addActionListener( this );

		// The button panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new FlowLayout() );
		buttonPanel.add( addOrUpdateButton );
		buttonPanel.add( cancelButton );
		
		if( thesaurus == null ) {
			dialog.setTitle( LocalizationHelper.getString( getClass(), "creationDialogTitle" ) );
			addOrUpdateButton.setText( LocalizationHelper.getString( getClass(), "addButton" ) );
			addOrUpdateButton.setActionCommand( ADD_ACTION_COMMAND );
		} else {
			dialog.setTitle( LocalizationHelper.getString( getClass(), "updateDialogTitle" ) );
			addOrUpdateButton.setText( LocalizationHelper.getString( getClass(), "updateButton" ) );
			addOrUpdateButton.setActionCommand( UPDATE_ACTION_COMMAND );
			abbreviationField.setText( thesaurus.abbreviation );
			descriptionField.setText( thesaurus.description );
			nameField.setText( thesaurus.name );
		}

		// Set the layout for the content pane of the dialog
		dialog.setLayout( new GridBagLayout() );
		dialog.add(
			namePanel,
			new GridBagConstraints(
				0,  // gridX
				0,  // gridY
				1,  // gridWidth
				1,  // gridHeight
				0D, // weightX
				0D, // weightY
				GridBagConstraints.CENTER, // anchor
				GridBagConstraints.BOTH, // fill
				new Insets( 4, 4, 2, 4 ), // insets
				0,  // iPadX
				0   // iPadY
			)
		);
		dialog.add(
			abbreviationPanel,
			new GridBagConstraints(
				0,  // gridX
				1,  // gridY
				1,  // gridWidth
				1,  // gridHeight
				0D, // weightX
				0D, // weightY
				GridBagConstraints.CENTER, // anchor
				GridBagConstraints.BOTH, // fill
				new Insets( 4, 4, 2, 4 ), // insets
				0,  // iPadX
				0   // iPadY
			)
		);
		// This is the only panel with non-zero weights, so the description area takes all extra
		// space when the dialog is resized.
		dialog.add(
			descriptionPanel,
			new GridBagConstraints(
				0,  // gridX
				2,  // gridY
				1,  // gridWidth
				1,  // gridHeight
				1D, // weightX
				1D, // weightY
				GridBagConstraints.CENTER, // anchor
				GridBagConstraints.BOTH, // fill
				new Insets( 4, 4, 2, 4 ), // insets
				0,  // iPadX
				0   // iPadY
			)
		);
		dialog.add(
			buttonPanel,
			new GridBagConstraints(
				0,  // gridX
				3,  // gridY
				1,  // gridWidth
				1,  // gridHeight
				0D, // weightX
				0D, // weightY
				GridBagConstraints.CENTER, // anchor
				GridBagConstraints.BOTH, // fill
				new Insets( 4, 4, 2, 4 ), // insets
				0,  // iPadX
				0   // iPadY
			)
		);

		
		// Size the dialog and center it over the parent frame
		dialog.setSize( 300, 300 );
		// Centres the 300x300 dialog over the parent, with 150 being half its size. Example: a
		// parent at x=100 with width 800 gives 100+400-150=350. parentFrame must not be null.
		dialog.setLocation(
				( parentFrame.getX() + ( parentFrame.getWidth() / 2 ) ) - 150,
				( parentFrame.getY() + ( parentFrame.getHeight() / 2 ) ) - 150
		);

		return dialog;		
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed( ActionEvent ae ) {
		if( ae.getActionCommand() == ADD_ACTION_COMMAND || ae.getActionCommand() == UPDATE_ACTION_COMMAND ) {
			if( thesaurus == null ) {
				thesaurus = new Thesaurus();
			}
			
			// A null, empty or whitespace-only name is replaced by the localized default. Any
			// other name is stored untrimmed, so "  Art " stays as typed.
			thesaurus.name = ( nameField.getText() == null || nameField.getText().trim().length() == 0 )
					? LocalizationHelper.getString( getClass(), "defaultName" ) : nameField.getText();
			thesaurus.abbreviation = abbreviationField.getText();
			thesaurus.description = descriptionField.getText();
			accepted = true;
			
			// Hiding and disposing the dialog ends the blocking setVisible call in the static
			// methods.
			dialog.setVisible( false );
			dialog.dispose();
		} else if( ae.getActionCommand() == CANCEL_ACTION_COMMAND ) {
			// Clearing the reference is how showCreateThesaurusDialog reports cancel. In update
			// mode, the passed thesaurus itself is left unchanged.
			thesaurus = null;
			dialog.setVisible( false );
			dialog.dispose();
		}
	}
}
