package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.CreateNewRootTermAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.CreateNewTermAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.DecodeFromMarc8Action;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.DeleteTermAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.OpenTermAction;
import edu.melnerix.eviada.shared.cv.AuthorityTracker;
import edu.melnerix.eviada.shared.cv.TermTracker;
import edu.melnerix.eviada.shared.cv.container.CustomFieldConfiguration;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.gui.TermSelectionDragSource;
import edu.melnerix.eviada.shared.messaging.MessageManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.TreeSelectionModel;

/**
 * A container for a thesaurus that holds the {@link TermTree} and {@link TermDisplayDesktopPane}
 * 
 */
public class ThesaurusContainer extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The panel that will hold the cardlayout for the TermTrees */
	private JPanel treePanel;
	
	/** The Card Layout used to display the TermTrees */
	private CardLayout treeDeck;
		
	/** This is the term tree from which this thesaurus is viewed */
	private TermTree hierarchicalTermTree;

	/** This is the alphabetical term tree from which this thesaurus is viewed */
	private TermTree alphabeticalTermTree;
	
	/** This is the desktop pane that will hold the Term GUIs */
	private TermDisplayDesktopPane desktopPane;
	
	/**
	 * Constructor
	 * 
	 * @param theMessageManager
	 * @param authorityTracker
	 * @param termTracker
	 * @param thesaurus
	 * @param rootTerms
	 * @param customFieldConfig
	 */
	public ThesaurusContainer( MessageManager theMessageManager,
									 AuthorityTracker authorityTracker,
									 TermTracker termTracker,
									 Thesaurus thesaurus,
									 Term[] rootTerms,
	                                 CustomFieldConfiguration customFieldConfig ) {
		super();
		
		// Both trees get the same message manager, tracker, thesaurus and root terms. Only the
		// final flag differs between them.
		this.hierarchicalTermTree = new TermTree(
			theMessageManager,
			termTracker,
			thesaurus,
			rootTerms,
			false
		);
		
		this.alphabeticalTermTree = new TermTree(
			theMessageManager,
			termTracker,
			thesaurus,
			rootTerms,
			true
		);
		
		// Create the splitpane to separate the term tree from the Terms
		JSplitPane splitter = new JSplitPane();
		// The tree side starts 260 pixels wide.
		splitter.setDividerLocation( 260 );
		
		// Create the Cardlayout for the TermTree, to convert from hierarchical to alphabetical and vice versa 
		treeDeck = new CardLayout();
		treePanel = new JPanel();
		treePanel.setLayout( treeDeck );
		
		// These card names must match the strings in the switchTo methods exactly, including their
		// spelling. The first card added is shown first.
		treePanel.add( new JScrollPane( hierarchicalTermTree ), "Hiearchical" );
		treePanel.add( new JScrollPane( alphabeticalTermTree ), "Alphabetical" );
		
		// Setup the left term tree	
		hierarchicalTermTree.getSelectionModel()
				.setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
		hierarchicalTermTree.setShowsRootHandles( false ); // Don't show 'handles' on the root nodes
		hierarchicalTermTree.setCellRenderer( new TermTreeCellRenderer() );
		
		alphabeticalTermTree.getSelectionModel()
				.setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
		alphabeticalTermTree.setShowsRootHandles( false ); // Don't show 'handles' on the root nodes
		alphabeticalTermTree.setCellRenderer( new TermTreeCellRenderer() );
		
		// Setup the contents of the splitter
		splitter.setLeftComponent( treePanel ); // left component for the splitter (term tree)
		this.desktopPane =  new TermDisplayDesktopPane(
				theMessageManager,
				termTracker,
				authorityTracker,
				customFieldConfig,
		        thesaurus
		);
		
		splitter.setRightComponent( desktopPane ); // right component for the splitter (desktop)

		// This thesaurus menu is shared by the mouse adapters of both trees.
		JPopupMenu thesaurusPopupMenu = new JPopupMenu();
		// getThesaurus() reads from hierarchicalTermTree, so that tree must already exist at this
		// point.
		thesaurusPopupMenu.add( new CreateNewRootTermAction( theMessageManager, getThesaurus() ) );

		// Setup the term tree menu
		JPopupMenu termTreePopupMenu = new JPopupMenu();
		// Only the hierarchical menu offers DeleteTermAction; the alphabetical menu below leaves
		// it out.
		termTreePopupMenu.add( new OpenTermAction( theMessageManager, hierarchicalTermTree ) );
		termTreePopupMenu.add( new CreateNewTermAction( theMessageManager, hierarchicalTermTree, thesaurus ) );
		termTreePopupMenu.add( new DeleteTermAction( theMessageManager, thesaurus, hierarchicalTermTree ) );
		termTreePopupMenu.add( new DecodeFromMarc8Action( theMessageManager, hierarchicalTermTree, thesaurus ) );
		hierarchicalTermTree.addMouseListener( new TreeSelectionMouseAdapter( theMessageManager,
		                                                                      hierarchicalTermTree,
		                                                                      termTreePopupMenu,
		                                                                      thesaurusPopupMenu ) );

		// Setup the drag-n-drop functionality
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
				hierarchicalTermTree,
				DnDConstants.ACTION_COPY_OR_MOVE,
				new TermSelectionDragSource( hierarchicalTermTree )
		);
		// Only the hierarchical tree gets a drag source and a drop target. Constructing the
		// DropTarget registers it on the tree, so no reference is kept.
		new DropTarget(
			hierarchicalTermTree,
			new TermTreeDropTargetListener( theMessageManager, hierarchicalTermTree )
		);
		
		// Setup the Alphabetical term tree menu
		JPopupMenu alphaabeticalTermTreePopupMenu = new JPopupMenu();
		alphaabeticalTermTreePopupMenu.add( new OpenTermAction( theMessageManager, alphabeticalTermTree ) );
		alphaabeticalTermTreePopupMenu.add( new CreateNewTermAction( theMessageManager, alphabeticalTermTree, thesaurus ) );
		alphaabeticalTermTreePopupMenu.add( new DecodeFromMarc8Action( theMessageManager, alphabeticalTermTree, thesaurus ) );
		alphabeticalTermTree.addMouseListener( new TreeSelectionMouseAdapter( theMessageManager,
		                                                                      alphabeticalTermTree,
		                                                                      alphaabeticalTermTreePopupMenu,
		                                                                      thesaurusPopupMenu ) );
				
		// Set the overall format for this container
		setLayout( new BorderLayout() );
		add( splitter, BorderLayout.CENTER );
	}
	
	/**
	 * Allows external classes to find out which thesaurus this container holds
	 * 
	 * @return Returns the thesaurus.
	 */
	public Thesaurus getThesaurus() {
		// Both trees were built with the same thesaurus, so reading it from either gives the same
		// answer.
		return hierarchicalTermTree.getThesaurus();
	}
	
	/** Method to switch to hierarchical mode for the ThesaurusContainer */
	public void switchToHierarchicalMode() {		
		treeDeck.show( treePanel, "Hiearchical" );
	}

	/** Method to switch to alphabetical mode for the ThesaurusContainer */
	public void switchToAlphabeticalMode() {		
		treeDeck.show( treePanel, "Alphabetical" );
	}

	/**
	 * Unregisters the desktop pane and both term trees
	 */
	public void unregister() {
		// Releases the desktop pane and both trees; call this when the container is discarded.
		desktopPane.unregister();
		alphabeticalTermTree.unregister();
		hierarchicalTermTree.unregister();
	}
}
