package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.applications.controlledvocabulary.ThesaurusManager;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.BulkTermUpdateMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.QueryImportedCustomFieldsMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.TriggerMARCProcessingMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.CustomFieldDefinition;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.formatconversion.MarcConverter;
import edu.melnerix.eviada.shared.gui.PageScrollingContainer;
import edu.melnerix.eviada.shared.gui.WindowUtilities;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.marc4j.marc.Record;

/**
 * A modal <code>JDialog</code> used for importing records from a MARC document.
 * 
 * When the dialog is created, it starts a background thread that processes the
 * MARC records into terms. The dialog shows the progress of this process.
 * 
 * When an imported term has the same name as a term that already exists, the
 * processing thread blocks while an intermediate modal dialog asks the user
 * whether the imported term should update the existing term, become a new
 * term, be skipped, or whether the whole import should be cancelled.
 * 
 * Once all records have been processed, the new and updated terms are sent to
 * the database in one bulk update.
 */
public class MarcImportingDialog extends JDialog
{

    private static final long serialVersionUID = 1L;
    private QueryImportedCustomFieldsMessage importConfig;
    private ThesaurusManager tm;
    private BoundedRangeModel mainProgress, subProgress;
    private JLabel currentTermLabel;
    private JFrame parentFrame;
    private TermResolutionDialogHandler termResolutionHandler;

	/**
	 * Called to kick off the import process. An appropriate modal dialog will
	 * be brought to the foreground.
	 * 
	 * @param messageManager Used to send the resulting term updates.
	 * @param parentFrame The frame that owns the dialog.
	 * @param message Holds the MARC records and the target thesaurus.
	 * @param importConfig Holds the default terms used for imported and derived terms.
	 * @param tm A reference to the common connection to the db.
	 */
	public static void ImportMarcRecords(MessageManager messageManager, JFrame parentFrame, TriggerMARCProcessingMessage message, QueryImportedCustomFieldsMessage importConfig, ThesaurusManager tm)
	{
        MarcImportingDialog dialog = new MarcImportingDialog(messageManager, parentFrame, message.getMarcRecords(), message.getThesaurus(), importConfig, tm);
		// The dialog is modal, so this call blocks until the processing thread hides it in its
		// finally block.
		dialog.setVisible(true);
	}

	/**
	 * Instantiates a new <code>MarcImportingDialog</code> and starts the thread
	 * that processes the given records. The thread waits until the dialog has
	 * been activated.
	 */
    private MarcImportingDialog(MessageManager messageManager, JFrame parentFrame, List<Record> records, Thesaurus thesaurus, QueryImportedCustomFieldsMessage importConfig, ThesaurusManager tm)
	{
		super(parentFrame, LocalizationHelper.getString(MarcImportingDialog.class,"title"), true);
        this.parentFrame = parentFrame;
		this.tm = tm;
		this.importConfig = importConfig;
		// The main bar runs from 0 to the number of records. Its value is the count of records
		// started so far.
		mainProgress = new DefaultBoundedRangeModel(0,0,0,records.size());
		subProgress = new DefaultBoundedRangeModel(0,0,0,0);
        ProcessRecordsThread processingThread = new ProcessRecordsThread(messageManager, this, tm, records, thesaurus);
		processingThread.start();
		JLabel label = new JLabel(LocalizationHelper.getString(getClass(),"importingTermLabel"));
		currentTermLabel = new JLabel();
		JProgressBar mainProgressBar = new JProgressBar(mainProgress);
		JProgressBar subProgressBar = new JProgressBar(subProgress);
		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(label,new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));
		getContentPane().add(currentTermLabel,new GridBagConstraints(1,0,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));
		getContentPane().add(mainProgressBar,new GridBagConstraints(0,1,2,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
		getContentPane().add(subProgressBar,new GridBagConstraints(0,2,2,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
		setSize(400,100);
		addWindowListener(processingThread);
		// Closing the window is left to ProcessRecordsThread.windowClosing, which asks for
		// confirmation and only marks the import aborted. The processing thread hides the dialog
		// later.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		WindowUtilities.centerComponentInWindow(parentFrame,this);
	}

	/**
	 * This method changes the text of the dialog, indicating what is being
	 * looked at currently. It should be called quite frequently.
	 * 
	 * @param denom The total number of terms.
	 * @param num The number of terms currently imported.
	 * @param subDenom The total number of relationships to this term.
	 * @param subNum The current step in adding relationships to this term.
	 * @param currentTerm The current term being worked on.
	 * @param subTerm The term that currently has a link to the <code>currentTerm</code>.
	 */
	private void setCurrentProgress(int denom, int num, int subDenom, int subNum, Term currentTerm, Term subTerm)
	{
		// The processing thread calls this, so the models and the label are changed later on the
		// event thread.
		SwingUtilities.invokeLater(() -> {
			// The arguments are value, extent 0, minimum 0, maximum denom, and not adjusting. For
			// example, record 3 of 10 sets value 3 on the range 0..10.
			mainProgress.setRangeProperties(num,0,0,denom,false);
			subProgress.setRangeProperties(subNum,0,0,subDenom,false);
			// A null term clears the label, as in the final call after the record pass.
			currentTermLabel.setText(currentTerm == null ? "" : currentTerm.toString());
		});
	}

	/**
	 * Informs the dialog that it should show a progress bar indicating that the
	 * database is being updated. This causes the current contents of the dialog
	 * to be discarded.
	 */
	public void notifyUpdatingDatabase()
	{
		// Called from the processing thread; the content pane is changed on the event thread.
		SwingUtilities.invokeLater(() -> {
			JLabel label = new JLabel(LocalizationHelper.getString(getClass(),"updatingDatabaseLabel"));
			label.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
			getContentPane().removeAll();
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(label,BorderLayout.CENTER);
			JProgressBar progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			getContentPane().add(progressBar,BorderLayout.SOUTH);
			getContentPane().validate();
			getContentPane().repaint();
		});
	}

	/**
	 * Used by the processing thread to instantiate a dialog that is used to
	 * resolve a duplicate term. This dialog is made visible, and the method
	 * blocks until the <code>TermResolutionDialogHandler</code> indicates that the
	 * dialog has been closed (i.e. by completing the resolution or by canceling
	 * the import altogether). The imported term is on the left while the
	 * existing term is on the right.
	 * 
	 * @param existingTerm The existing term.
	 * @param importedTerm The term that is currently being proposed to be added
	 *            to the database.
	 * @param baseResolution The resolution previously chosen for this term, or
	 *            <code>null</code> if there is none.
	 * @return The resolution chosen by the user.
	 */
	private TermResolution resolveTerm(Term existingTerm, Term importedTerm, TermResolution baseResolution)
	{
		// One handler is created and reused for every prompt. Checkbox states chosen in one prompt
		// carry over to the next.
		if (termResolutionHandler == null)
			termResolutionHandler = new TermResolutionDialogHandler();
		// A base resolution is passed only when it matches and asks for an upgrade.
		// setBaseResolution throws for skipped, canceled or non-upgrade resolutions.
		if (baseResolution != null && baseResolution.matching() && baseResolution.promptForUpgrade())
			termResolutionHandler.setBaseResolution(baseResolution);

		JPanel holder = new JPanel();
		holder.setLayout(new GridBagLayout());

		Font titleFont = new Font("Arial", Font.BOLD, 11);
		Font termFont = new Font("Arial", Font.PLAIN, 10);

		JTextArea textArea = new JTextArea(LocalizationHelper.getString(getClass(),"resolveTermHeader"));
		textArea.setFont(titleFont);
		textArea.setBackground(holder.getBackground());
		textArea.setEditable(false);
		holder.add(textArea, new GridBagConstraints(0,0,2,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(10,5,5,5),0,0));

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(new PageScrollingContainer(makeTermPanel(importedTerm, titleFont, termFont), scrollPane));
		scrollPane.setBorder(new TitledBorder(new LineBorder(Color.BLUE, 1, true),LocalizationHelper.getString(getClass(),"importedTermLabel")));
		holder.add(scrollPane, new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(4,4,4,4),0,0));

		scrollPane = new JScrollPane();
		scrollPane.getViewport().add(new PageScrollingContainer(makeTermPanel(existingTerm, titleFont, termFont), scrollPane));
		scrollPane.setBorder(new TitledBorder(new LineBorder(Color.GRAY, 1, true),LocalizationHelper.getString(getClass(),"existingTermLabel")));
		holder.add(scrollPane, new GridBagConstraints(1,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(4,4,4,4),0,0));

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());

		JPanel subPanel = new JPanel();
		subPanel.setLayout(new GridBagLayout());
		int y = 0;
		subPanel.add(termResolutionHandler.getReplaceFieldsCheckBox(), new GridBagConstraints(0,y++,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		// The relationship options are shown only for a first resolution. When re-prompting, the
		// earlier relationship choices stay as they are.
		if (baseResolution == null)
		{
			subPanel.add(termResolutionHandler.getAddRelationshipsCheckBox(), new GridBagConstraints(0,y++,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,0,0,0),0,0));
			subPanel.add(termResolutionHandler.getPreserveExistingRelationshipsCheckBox(), new GridBagConstraints(0,y++,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,0,0,0),0,0));
		}
		
		
		JButton button = new JButton(LocalizationHelper.getString(getClass(),"updateExistingTermButton"));
		button.setActionCommand(TermResolutionDialogHandler.REPLACE_TERM);
		button.addActionListener(termResolutionHandler);
		subPanel.add(button, new GridBagConstraints(0,y++,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(4,0,0,0),0,0));
		buttonPanel.add(subPanel, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.SOUTH,GridBagConstraints.NONE, new Insets(2,2,2,2),0,0));

		button = new JButton(LocalizationHelper.getString(getClass(),"createNewTermButton"));
		button.setActionCommand(TermResolutionDialogHandler.NEW_TERM);
		button.addActionListener(termResolutionHandler);
		buttonPanel.add(button, new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.SOUTH,GridBagConstraints.NONE, new Insets(2,2,2,2),0,0));
		// A re-prompt asks only whether to upgrade the term already matched, so a new term is not
		// offered.
		if (baseResolution != null)
			button.setEnabled(false);
		button = new JButton(LocalizationHelper.getString(getClass(),"skipThisTermButton"));
		button.setActionCommand(TermResolutionDialogHandler.SKIP);
		button.addActionListener(termResolutionHandler);
		buttonPanel.add(button, new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.SOUTH,GridBagConstraints.NONE, new Insets(2,2,2,2),0,0));
		button = new JButton(LocalizationHelper.getString(getClass(),"cancelImportButton"));
		button.setActionCommand(TermResolutionDialogHandler.CANCEL);
		button.addActionListener(termResolutionHandler);
		buttonPanel.add(button, new GridBagConstraints(3,0,1,1,0.0,0.0,GridBagConstraints.SOUTH,GridBagConstraints.NONE, new Insets(2,2,2,2),0,0));

		holder.add(buttonPanel, new GridBagConstraints(0,2,2,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1),0,0));

		JDialog dialog = WindowUtilities.instantiateDialog(this);
		termResolutionHandler.setDialog(dialog);
		dialog.getContentPane().add(holder);
		dialog.setModal(true);
		dialog.setSize(650,400);
		dialog.setTitle(LocalizationHelper.getString(getClass(),"resolveImportedTermDialogTitle", new Object[] { importedTerm.name }));
		WindowUtilities.centerComponent(parentFrame,dialog);
		dialog.addWindowListener(termResolutionHandler);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// The dialog is modal, so this call blocks the processing thread until the handler hides
		// and disposes it after a button press or a window close.
		dialog.setVisible(true);
		termResolutionHandler.setDialog(null);
		
		// actionPerformed is set by a button or by closing the window before the modal dialog
		// returns.
		return termResolutionHandler.getTermResolution();
	}

	/**
	 * Used by the processing thread when a term referenced by a relationship of
	 * an imported term has the same name as an existing term. Asks the user
	 * whether the existing term is the one that is meant, and blocks until the
	 * user has answered.
	 * 
	 * @param parentTerm The imported term that holds the relationship.
	 * @param relationshipType The type of the relationship.
	 * @param childTerm The existing term with the referenced name.
	 * @return The resolution chosen by the user.
	 */
	private TermResolution resolveDerivedTerm(Term parentTerm, Term.RelationshipType relationshipType, Term childTerm)
	{
		Font titleFont = new Font("Arial", Font.BOLD, 11);
		Font termFont = new Font("Arial", Font.PLAIN, 10);
		
		JPanel dialogContent = new JPanel();
		dialogContent.setLayout(new GridBagLayout());
		
		JTextArea textArea = new JTextArea();
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setText(LocalizationHelper.getString(getClass(),"derivedTermClash", new Object[] { parentTerm.name, relationshipType.toString(), childTerm.toString() }));
		textArea.setOpaque(false);
		textArea.setFont(titleFont);
		textArea.setEditable(false);
		dialogContent.add(textArea, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(new PageScrollingContainer(makeTermPanel(childTerm, titleFont, termFont), scrollPane));
		scrollPane.setBorder(new TitledBorder(new LineBorder(Color.GRAY, 1, true),LocalizationHelper.getString(getClass(),"existingTermLabel")));
		dialogContent.add(scrollPane, new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(4,4,4,4),0,0));
		
		textArea = new JTextArea();
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setText(LocalizationHelper.getString(getClass(),"derivedTermQuestion"));
		textArea.setOpaque(false);
		textArea.setFont(titleFont);
		textArea.setEditable(false);
		dialogContent.add(textArea, new GridBagConstraints(0,2,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));

		dialogContent.setPreferredSize(new Dimension(400,300));
		
		String[] options = new String[] { LocalizationHelper.getString(getClass(),"derivedTermResponseYes"), 
				LocalizationHelper.getString(getClass(),"derivedTermResponseNo"), 
				LocalizationHelper.getString(getClass(),"derivedTermResponseSkip"), 
				LocalizationHelper.getString(getClass(),"derivedTermResponseCancel") };
		
		int optionSelected = JOptionPane.showOptionDialog(getContentPane(),dialogContent,LocalizationHelper.getString(getClass(),"derivedTermDialogTitle", new Object[] { childTerm.name }),JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);

		// The indices follow the order of options. Closing the pane returns
		// JOptionPane.CLOSED_OPTION, which falls through to cancel.
		if (optionSelected == 0)
			return TermResolution.MATCHED_BY_REFERENCE;
		else if (optionSelected == 1)
			return new TermResolution(0);
		else if (optionSelected == 2)
			return new TermResolution(TermResolution.SKIPPED);
		else
			return new TermResolution(TermResolution.CANCELED);
	}

	/**
	 * This class is used to pass data back to the calling thread about how to
	 * resolve situations where a duplicate term / duplicate relationship arise.
	 */
	static private class TermResolution
	{
		private int flags;
		/**
		 * Each flag is a separate bit, so flags combine with |. For example, OVERWRITE_ALL is
		 * 0x4|0x8|0x10|0x20 = 0x3C.
		 */
		private final static int SKIPPED = 0x1, CANCELED = 0x2, MATCHING = 0x4, REPLACE_FIELDS = 0x8, ADD_RELATIONSHIPS = 0x10, PRESERVE_EXISTING_RELATIONSHIPS = 0x20, PROMPT_FOR_UPGRADE = 0x40;
		/**
		 * Used for terms created by this import. Because it has no PROMPT_FOR_UPGRADE, a later
		 * record with the same name silently overwrites their fields.
		 */
		public final static TermResolution OVERWRITE_ALL = new TermResolution(MATCHING | REPLACE_FIELDS | ADD_RELATIONSHIPS | PRESERVE_EXISTING_RELATIONSHIPS);
		/**
		 * Used for stored terms matched through a relationship reference. Because it has
		 * PROMPT_FOR_UPGRADE without REPLACE_FIELDS, a later record with the same name asks the user.
		 */
		public final static TermResolution MATCHED_BY_REFERENCE = new TermResolution(MATCHING | ADD_RELATIONSHIPS | PRESERVE_EXISTING_RELATIONSHIPS | PROMPT_FOR_UPGRADE);

		public TermResolution(int flags)
		{
			this.flags = flags;
		}

		public boolean skipped()
		{
			return (flags & SKIPPED) != 0;
		}

		public boolean canceled()
		{
			return (flags & CANCELED) != 0;
		}

		public boolean matching()
		{
			return (flags & MATCHING) != 0;
		}

		public boolean replaceFields()
		{
			return (flags & REPLACE_FIELDS) != 0;
		}

		public boolean addRelationships()
		{
			return (flags & ADD_RELATIONSHIPS) != 0;
		}

		public boolean preserveRelationships()
		{
			return (flags & PRESERVE_EXISTING_RELATIONSHIPS) != 0;
		}

        public boolean promptForUpgrade()
        {
            return (flags & PROMPT_FOR_UPGRADE) != 0;
        }
	}

	private static class TermResolutionDialogHandler implements ActionListener, WindowListener
	{
		public final static String REPLACE_TERM = "replace", NEW_TERM = "new", SKIP = "skip", CANCEL = "cancel";
		private JDialog currentDialog;
		private String actionPerformed;
		private JCheckBox replaceFieldsCheckBox, addRelationshipsCheckBox, preserveExistingRelationshipsCheckBox, assumeAllMatchesAreSameCheckBox, assumeNoMatchesAreSameCheckBox;

		public TermResolutionDialogHandler()
		{
			currentDialog = null;
			actionPerformed = null;
			replaceFieldsCheckBox = new JCheckBox(LocalizationHelper.getString(getClass(),"replaceFieldsCheckBox"));
			replaceFieldsCheckBox.setSelected(true);
			addRelationshipsCheckBox = new JCheckBox(LocalizationHelper.getString(getClass(),"addRelationshipsCheckBox"));
			addRelationshipsCheckBox.setSelected(true);
			preserveExistingRelationshipsCheckBox = new JCheckBox(LocalizationHelper.getString(getClass(),"preserveExistingRelationshipsCheckBox"));
			preserveExistingRelationshipsCheckBox.setSelected(true);
			assumeAllMatchesAreSameCheckBox = new JCheckBox(LocalizationHelper.getString(getClass(),"assumeAllMatchesAreSameCheckBox"));
			assumeNoMatchesAreSameCheckBox = new JCheckBox(LocalizationHelper.getString(getClass(),"assumeNoMatchesAreSameCheckBox"));
		}

		public void setBaseResolution(TermResolution baseResolution)
		{
			if (baseResolution == null)
			{
				replaceFieldsCheckBox.setEnabled(true);
			}
			else
			{
			    if (baseResolution.canceled() || baseResolution.skipped() || !baseResolution.promptForUpgrade())
			        throw new IllegalStateException();
				// If fields were already replaced, the box is locked on, so the re-prompt cannot
				// undo that choice.
				if (baseResolution.replaceFields())
				{
					replaceFieldsCheckBox.setEnabled(false);
					replaceFieldsCheckBox.setSelected(true);
				}
			}
		}

		public void setDialog(JDialog d)
		{
			currentDialog = d;
		}

		public JCheckBox getReplaceFieldsCheckBox()
		{
			return replaceFieldsCheckBox;
		}

		public JCheckBox getAddRelationshipsCheckBox()
		{
			return addRelationshipsCheckBox;
		}
		
		public JCheckBox getPreserveExistingRelationshipsCheckBox()
		{
			return preserveExistingRelationshipsCheckBox;
		}
		
		public JCheckBox getAssumeAllMatchesAreSameCheckBox()
		{
		    return assumeAllMatchesAreSameCheckBox;
		}
		
		public JCheckBox getAssumeNoMatchesAreSameCheckBox()
		{
		    return assumeNoMatchesAreSameCheckBox;
		}

		public String getActionPerformed()
		{
			return actionPerformed;
		}

		public void actionPerformed(ActionEvent event)
		{
			actionPerformed = event.getActionCommand();
			JDialog temp = currentDialog;
			// Hiding the dialog ends the modal wait in resolveTerm. Dispose then releases the
			// window.
			currentDialog.setVisible(false);
			temp.dispose();
		}

		public TermResolution getTermResolution()
		{
			// This must only be called after the dialog has closed. Before that, actionPerformed
			// is null.
			if (actionPerformed.equals(TermResolutionDialogHandler.CANCEL))
				return new TermResolution(TermResolution.CANCELED);
			if (actionPerformed.equals(TermResolutionDialogHandler.SKIP))
				return new TermResolution(TermResolution.SKIPPED);

			int flags = 0;
			// The "new term" button leaves flags at 0, so no checkbox applies.
			if (actionPerformed.equals(TermResolutionDialogHandler.REPLACE_TERM))
			{
				flags |= TermResolution.MATCHING;

				if (replaceFieldsCheckBox.isSelected())
					flags |= TermResolution.REPLACE_FIELDS;
				if (addRelationshipsCheckBox.isSelected())
					flags |= TermResolution.ADD_RELATIONSHIPS;
				if (preserveExistingRelationshipsCheckBox.isSelected())
					flags |= TermResolution.PRESERVE_EXISTING_RELATIONSHIPS;
			}
			return new TermResolution(flags);
		}

		public void windowActivated(WindowEvent arg0)
		{
		}

		public void windowClosed(WindowEvent arg0)
		{
		}

		public void windowClosing(WindowEvent arg0)
		{
			// Closing the prompt window counts as cancelling the whole import. Switching to
			// DISPOSE_ON_CLOSE lets this close go ahead, which ends the modal wait.
			actionPerformed = CANCEL;
			currentDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		}

		public void windowDeactivated(WindowEvent arg0)
		{
		}

		public void windowDeiconified(WindowEvent arg0)
		{
		}

		public void windowIconified(WindowEvent arg0)
		{
		}

		public void windowOpened(WindowEvent arg0)
		{
		}
	}

	private JPanel makeTermPanel(Term term, Font titleFont, Font termFont)
	{
		JPanel holder = new JPanel();
		holder.setLayout(new GridBagLayout());
		int y = 0;

		JLabel label = new JLabel(LocalizationHelper.getString(getClass(),"termNameLabel"));
		label.setFont(titleFont);
		JLabel valueLabel = new JLabel(term.name);
		valueLabel.setFont(termFont);
		holder.add(label, new GridBagConstraints(0,y,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));
		holder.add(valueLabel, new GridBagConstraints(1,y++,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));

		label = new JLabel(LocalizationHelper.getString(getClass(),"sourceVocabularyLabel"));
		label.setFont(titleFont);
		// An authorityId of -1 means the term has no source vocabulary.
		valueLabel = new JLabel((term.authorityId != Term.UNSET_FIELD ? tm.getAuthority(term.authorityId).name : LocalizationHelper.getString(getClass(),"unspecifiedAuthority")));
		valueLabel.setFont(termFont);
		holder.add(label, new GridBagConstraints(0,y,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));
		holder.add(valueLabel, new GridBagConstraints(1,y++,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));

		for (CustomFieldDefinition fieldDefinition : tm.getCustomFieldConfiguration().getCustomFields())
		{
			String value = term.getCustomFieldValue(fieldDefinition);
			// Custom fields without a value are left out of the panel.
			if (value != null)
			{
				label = new JLabel(fieldDefinition.getFieldName() + ":");
				label.setFont(titleFont);
				valueLabel = new JLabel(value);
				valueLabel.setFont(termFont);
				holder.add(label, new GridBagConstraints(0,y,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));
				holder.add(valueLabel, new GridBagConstraints(1,y++,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));
			}
		}

		label = new JLabel(LocalizationHelper.getString(getClass(),"scopeNotesLabel"));
		label.setFont(titleFont);
		JTextArea box = new JTextArea();
		box.setWrapStyleWord(true);
		box.setLineWrap(true);
		box.setText(term.scopeNotes);
		box.setOpaque(false);
		box.setFont(termFont);
		box.setEditable(false);
		holder.add(label, new GridBagConstraints(0,y++,2,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));
		holder.add(box, new GridBagConstraints(0,y++,2,1,1.0,1.0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(4,4,4,4),0,0));

		label = new JLabel(LocalizationHelper.getString(getClass(),"internalNotesLabel"));
		label.setFont(titleFont);
		box = new JTextArea();
		box.setText(term.internalNotes);
		box.setWrapStyleWord(true);
		box.setLineWrap(true);
		box.setOpaque(false);
		box.setFont(termFont);
		box.setEditable(false);
		holder.add(label, new GridBagConstraints(0,y++,2,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));
		holder.add(box, new GridBagConstraints(0,y++,2,1,1.0,1.0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(4,4,4,4),0,0));

		label = new JLabel(LocalizationHelper.getString(getClass(),"sourceNotesLabel"));
		label.setFont(titleFont);
		box = new JTextArea();
		box.setText(term.sourceNotes);
		box.setWrapStyleWord(true);
		box.setLineWrap(true);
		box.setOpaque(false);
		box.setEditable(false);
		box.setFont(termFont);
		holder.add(label, new GridBagConstraints(0,y++,2,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(4,4,4,4),0,0));
		holder.add(box, new GridBagConstraints(0,y++,2,1,1.0,1.0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(4,4,4,4),0,0));

		return holder;
	}

	/**
	 * Background thread that turns the MARC records into terms of the given
	 * thesaurus. Terms whose names clash with existing terms are resolved by
	 * asking the user. When done, the new and updated terms are sent to the
	 * database in one bulk update and the dialog is hidden.
	 */
    private static class ProcessRecordsThread extends Thread implements WindowListener
	{
        private volatile boolean started, aborted;
        private MarcImportingDialog dialog;
	    private ThesaurusManager tm;
        private MessageManager mm;
	    private Thesaurus thesaurus;
        private Collection<Record> recordsToProcess;
        private ArrayList<Term> addedTerms,updatedTerms;
        private Map<String,TermResolution> termToResolutionMap;

        public ProcessRecordsThread(MessageManager mm, MarcImportingDialog dialog, ThesaurusManager tm, Collection<Record> records, Thesaurus thesaurus)
        {
            this.mm = mm;
            this.dialog = dialog;
            this.tm = tm;
            this.recordsToProcess = records;
            this.thesaurus = thesaurus;
            
            addedTerms = new ArrayList<Term>();
            updatedTerms = new ArrayList<Term>();
            termToResolutionMap = new HashMap<String,TermResolution>();
            
            started = false;
            aborted = false;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void run()
        {
            // wait until the dialog has been activated
            while (!started)
	            {
	        		try
	        		{
	        			Thread.sleep(100);
	        		}
	        		catch (InterruptedException ie)
	        		{
	        		    ie.printStackTrace();
	        		    // An interrupt ends the wait only if the import was already aborted.
	        		    // Otherwise the thread keeps waiting.
	        		    if (aborted)
	        		        return;
	        		}
	            }
            
        	int n = 0, i;
        	List<Term> terms = new ArrayList<Term>();
        	List<Term> changed = new ArrayList<Term>();

        	// The ThesaurusManager lock is held for the whole record pass, including while the
        	// resolution dialogs wait for the user. Other code that synchronizes on tm blocks
        	// until the pass ends.
        	synchronized (tm)
            {
    	    	TermResolution resolution, otherResolution;
                int defaultId = -1;
    			Term importedTerm, currentTerm, subTerm;
    	
    			for (Record c: recordsToProcess)
       			{
    			    if (aborted)
    			        break;
    
    				// this is the term we are working on
    				importedTerm = MarcConverter.extractTermData(c,new Term(dialog.importConfig.getDefaultImportedTerm()));
    				// Imported and derived terms get temporary negative ids counting down from -1
    				// (-1, -2, -3, ...), so each new term in this import has a distinct id that
    				// cannot clash with a stored one. The relationship links below are built on
    				// these ids.
    				importedTerm.databaseId = defaultId--;
    				importedTerm.thesaurusId = thesaurus.databaseId;
    				
    				dialog.setCurrentProgress(recordsToProcess.size(),n++,0,0,importedTerm,null);
    	
    				// how are we handling this conflict, if at all?
    				resolution = null;

                    // first, try the existing terms already matched during this import
                    currentTerm = findLastTermWithSameName(importedTerm.name,thesaurus,updatedTerms);
                    if (currentTerm != null)
                    {
                        resolution = termToResolutionMap.get(importedTerm.name);
                        // The resolution is found by name. Terms created by this import map to
                        // OVERWRITE_ALL, which has REPLACE_FIELDS and no PROMPT_FOR_UPGRADE, so
                        // they are merged without asking. A term matched through a relationship
                        // reference carries PROMPT_FOR_UPGRADE without REPLACE_FIELDS, so the user
                        // is asked again when that term turns up as a record. That answer is used
                        // for this record only and is not written back to the map.
                        if (!resolution.replaceFields() && resolution.promptForUpgrade())
                            resolution = dialog.resolveTerm(currentTerm,importedTerm,resolution);
                    }
                    else
                    {
                        // then the terms added during this import
                        currentTerm = findLastTermWithSameName(importedTerm.name,thesaurus,addedTerms);
                        
                        if (currentTerm != null)
                        {
                            resolution = termToResolutionMap.get(importedTerm.name);
                            if (!resolution.replaceFields() && resolution.promptForUpgrade())
                                resolution = dialog.resolveTerm(currentTerm,importedTerm,resolution);
                        }
                        else 
                        {
                            // now, try the terms that already exist in the database
                            Collection<Term> existingTerms = tm.getTermsWithName(importedTerm.name,thesaurus.databaseId);
                            if (!existingTerms.isEmpty())
                            {
                                for (Term compareTo: existingTerms)
                                {
                                    if (compareTo.isAuthorized)
                                    {
                                        // Only authorized terms with the same name are offered. If
                                        // none exist, or the user answers "new term" for each one
                                        // (flags 0), currentTerm stays null and the imported term
                                        // is added as a new term.
                                        resolution = dialog.resolveTerm(compareTo,importedTerm,null);
                                        
                                        if (resolution.matching())
                                        {
                                            currentTerm = new Term(compareTo);
                                            // When existing relationships are not to be preserved,
                                            // they are dropped before the import adds its own. The
                                            // term at the other end of each drops the opposite link
                                            // and joins the updated terms, as a matched sub term does.
                                            if (!resolution.preserveRelationships())
                                            {
                                                for (Term.RelationshipType type: Term.RelationshipType.values())
                                                    for (int id: compareTo.getTermIds(type))
                                                    {
                                                        int index = updatedTerms.indexOf(new Term(id));
                                                        Term otherTerm = index < 0 ? new Term(tm.getTerm(id)) : updatedTerms.get(index);
                                                        otherTerm.removeTerm(Term.RelationshipType.getOpposite(type), currentTerm.databaseId);
                                                        if (index < 0)
                                                        {
                                                            updatedTerms.add(otherTerm);
                                                            // a later record with its name asks the user, as for a matched sub term
                                                            termToResolutionMap.put(otherTerm.name, TermResolution.MATCHED_BY_REFERENCE);
                                                        }
                                                    }
                                                currentTerm.removeAllTerms();
                                            }
                                            updatedTerms.add(currentTerm);
                                            // The map is keyed by name, so later records and
                                            // relationship references with this name reuse this
                                            // resolution instead of prompting.
                                            termToResolutionMap.put(currentTerm.name, resolution);
                                            break;
                                        }
                                        if (resolution.skipped() || resolution.canceled())
                                            break;
                                        currentTerm = null;
                                        resolution = null;
                                    }
                                }
                            }
                        }
                    }                        

                    // A skipped record creates no term. Its resolution has no ADD_RELATIONSHIPS
                    // flag, so it also stops before the relationship step. Cancel stops the whole
                    // pass, and the database update is then left out.
                    if (resolution != null && (resolution.skipped() || resolution.canceled()))
                    {
                        if (resolution.canceled())
                        {
                            aborted = true;
                            break;
                        }
                    }
                    else if (currentTerm == null)
    				{
    				    currentTerm = new Term(importedTerm);
    					currentTerm.thesaurusId = thesaurus.databaseId;
    					addedTerms.add(currentTerm);
                        termToResolutionMap.put(currentTerm.name, TermResolution.OVERWRITE_ALL);
        			}
    				else if (resolution.replaceFields())
    				{
    				    // The stored term keeps its session stamp, which the repository checks on update.
    				    importedTerm.lastModifiedBySessionId = currentTerm.lastModifiedBySessionId;
    					currentTerm.updateTermFieldsToMatch(importedTerm);
    				}
    
    				// add any listed relationship terms
    				i = 0;
    				// m counts all relationship names in the record. It is the denominator of the
    				// sub progress bar.
    				int m = 0;
    				for (Term.RelationshipType relationshipType: Term.RelationshipType.values())
    					m += MarcConverter.extractTermNamesForRelationshipType(c,relationshipType).size();

				// skipped terms and terms whose resolution excludes relationships stop here
				if (resolution != null && !resolution.addRelationships())
				    	continue;
				
    					for (Term.RelationshipType relationshipType: Term.RelationshipType.values())
    					{
    					    if (aborted)
                                break;
    					    
    						for (String termString: MarcConverter.extractTermNamesForRelationshipType(c,relationshipType))
    						{
                                subTerm = findLastTermWithSameName(termString,thesaurus,updatedTerms);
                                // otherResolution is looked up by name. It is replaced if a
                                // database candidate is offered below. If the user answers "No" to
                                // every candidate, the flags are 0, so the code falls through and
                                // creates a new derived term.
                                otherResolution = termToResolutionMap.get(termString);
                                                                
    							if (subTerm == null)
    							{
                                    subTerm = findLastTermWithSameName(termString,thesaurus,addedTerms);
                                    otherResolution = termToResolutionMap.get(termString);
    								if (subTerm == null)
    								{
            				            for (Term compareTo: tm.getTermsWithName(termString,thesaurus.databaseId))
            				            {
                                            // Names listed as unauthorized relationships are
                                            // matched only against unauthorized existing terms.
                                            // All other relationship types match only against
                                            // authorized terms.
                                            if (relationshipType.equals(Term.RelationshipType.UNAUTHORIZED) && !compareTo.isAuthorized() || !relationshipType.equals(Term.RelationshipType.UNAUTHORIZED) && compareTo.isAuthorized())
                                            {
                                                // we're looking for a match. if none, give up on the existing term
                                                otherResolution = dialog.resolveDerivedTerm(currentTerm,relationshipType,compareTo);
                                                if (otherResolution.matching())
                                                {
                                                    // The "Yes" answer in resolveDerivedTerm always sets
                                                    // both flags, so a matched derived term keeps its
                                                    // stored relationships and gains new ones.
                                                    assert otherResolution.preserveRelationships();
                                                    assert otherResolution.addRelationships();
                                                    subTerm = new Term(compareTo);
                                                    updatedTerms.add(subTerm);
                                                    termToResolutionMap.put(subTerm.name, otherResolution);
                                                    break;
                                                }
                                                if (otherResolution.skipped() || otherResolution.canceled())
                                                    break;
                                            }                                            
            				            }
    								}
    							}
                                if (otherResolution != null && (otherResolution.skipped() || otherResolution.canceled()))
                                {
                                    if (otherResolution.canceled())
                                    {
                                        aborted = true;
                                        break;
                                    }
                                }
                                else
                                {
    								if (subTerm == null)
    								{
    									subTerm = new Term(dialog.importConfig.getDefaultDerivedTerm());
                                        
    									subTerm.databaseId = defaultId--;
    									subTerm.thesaurusId = thesaurus.databaseId;
    									subTerm.setDescription(termString);
    									if (relationshipType.equals(Term.RelationshipType.UNAUTHORIZED))
    										subTerm.setAuthorized(false);
    	                                // New derived terms map to OVERWRITE_ALL like other terms
    	                                // created by this import.
    	                                addedTerms.add(subTerm);

    	                                termToResolutionMap.put(subTerm.name, TermResolution.OVERWRITE_ALL);
    								}
                                    // A link is added when the term does not already list it,
                                    // from the database or from an earlier record of this import
                                    // (a reciprocal heading). The link is recorded on both terms,
                                    // with the opposite relationship type on the sub term.
                                    if (!currentTerm.getTermIds(relationshipType).contains(subTerm.databaseId))
    							    {
                                        subTerm.addTerm(Term.RelationshipType.getOpposite(relationshipType),currentTerm.databaseId);
                                        currentTerm.addTerm(relationshipType,subTerm.databaseId);
    							    }
                                }

        						dialog.setCurrentProgress(recordsToProcess.size(),n,m,i++,currentTerm,subTerm);
    						}
    					}
            		}

    if (!aborted)
    {
    	// changed holds the new and updated terms; terms holds the stored
    	// versions of the updated ones
    	changed.addAll(addedTerms);
    	for (Term changedTerm: updatedTerms)
    	{
    	    // terms holds the stored versions of the updated terms. changed holds the new terms
    	    // followed by the updated ones, less each lead-in left with no authorized term, which
    	    // the bulk update therefore removes, as the program does after a single update.
    	    terms.add(new Term(tm.getTerm(changedTerm.databaseId)));
    	    if (changedTerm.isAuthorized || !changedTerm.getAuthorizedTerms().isEmpty())
    	        changed.add(changedTerm);
        }
      }

    // The final call clears the current-term label.
    dialog.setCurrentProgress(recordsToProcess.size(),n++,0,0,null,null);
    
            }
        	
        	// actually do the update in the database
        	
        	synchronized(this)
        	{
        		try
        		{
                    if (!aborted)
                    {
            			dialog.notifyUpdatingDatabase();
            			mm.passSequentialMessage(new BulkTermUpdateMessage(LocalizationHelper.getString(getClass(),"importedMARCRecord"),terms,changed));
                        // After a successful send, aborted is set so that closing the window no
                        // longer asks for confirmation.
                        aborted = true;
                    }
        		}
        		catch (MessageProcessingFailedException mpfe)
        		{
        		    mpfe.printStackTrace();
                    mm.queueAsynchronousMessage(new DisplayErrorMessage(LocalizationHelper.getString(getClass(),"unableToUpdate"), mpfe));
        		}
        		finally
        		{
        			// The dialog is always hidden, even if the update fails. Hiding it ends the
        			// modal setVisible call in ImportMarcRecords.
        			dialog.setVisible(false);
        		}
        	}
        }
        
        /**
         * Searches the specified collection for the first term with the exact name
         * as the given one.
         * 
         * @param name The name of the term to find.
         * @param thesaurus The thesaurus the term must belong to.
         * @param terms The terms to consider when searching.
         * @return The first term with the given name, <code>null</code>
         * if no term is found.
         */
        private Term findFirstTermWithSameName(String name, Thesaurus thesaurus, Collection<Term> terms)
        {
            // String.valueOf keeps a null name from throwing, and two null names compare as equal.
            for (Term t: terms)
                if (t.thesaurusId == thesaurus.databaseId && String.valueOf(t.name).equals(String.valueOf(name)))
                    return t;
            return null;
        }

        /**
         * Searches the list for the <b>last</b> term with the exact name
         * as the given one.
         * 
         * @param name The name of the term to find.
         * @param thesaurus The thesaurus the term must belong to.
         * @param terms The terms to consider when searching.
         * @return The last term with the given name, <code>null</code>
         * if no term is found.
         */
        private Term findLastTermWithSameName(String name, Thesaurus thesaurus, List<Term> terms)
        {
            // The search runs from the end, so the most recently added term with the name is
            // returned.
            for (int i=terms.size()-1; i>=0; i--)
            {
                Term t = terms.get(i);
                if (t.thesaurusId == thesaurus.databaseId && String.valueOf(t.name).equals(String.valueOf(name)))
                    return t;
            }
            return null;
        }

        @Override
        public void windowActivated(WindowEvent e)
        {
            // Releases the waiting loop at the start of run.
            started = true;
        }

        @Override
        public void windowClosed(WindowEvent e)
        {
        }

        @Override
        public synchronized void windowClosing(WindowEvent e)
        {
            // The prompt appears only while the import is still running. Setting aborted takes
            // effect at the next record or relationship type, because the loops check it only at
            // those points.
            if (!aborted && isAlive() && JOptionPane.showConfirmDialog(dialog, LocalizationHelper.getString(getClass(),"confirmCancellation"), LocalizationHelper.getString(getClass(),"confirmCancellationDialogTitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                aborted = true;
        }

        @Override
        public void windowDeactivated(WindowEvent e)
        {
        }

        @Override
        public void windowDeiconified(WindowEvent e)
        {
        }

        @Override
        public void windowIconified(WindowEvent e)
        {
        }

        @Override
        public void windowOpened(WindowEvent e)
        {
        }
        
    }

}
