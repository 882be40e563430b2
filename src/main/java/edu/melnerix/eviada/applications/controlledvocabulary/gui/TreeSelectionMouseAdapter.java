package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.DisplayTermMessage;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Mouse listener that processes context menu requests by selecting the item that is clicked on
 * and popping up the appropriate popup menu.  It also queues a {@link DisplayTermMessage} to open
 * a term when it is double clicked.
 * 
 */
public class TreeSelectionMouseAdapter extends MouseAdapter {
	/** Message manager so we can respond to clicks */
	private MessageManager mm;
	
	/** The tree on which we are listening */
	private TermTree tree;
	
	/** Menu to show on terms */
	private JPopupMenu termPopupMenu;
	
	/** Menu to show on Thesauri */
	private JPopupMenu thesaurusPopupMenu;
	
	/**
	 * Sets up the Listener class with the JTree and the two JPopupMenus that
	 * will be necessary so we can show the popup menus appropriate to the
	 * data types shown for our JTree.
	 * 
	 * @param theMessageManager The message manager used to open double clicked terms
	 * @param tree The JTree with which we will interact
	 * @param termPopupMenu The {@link JPopupMenu} for Term visual elements
	 * @param thesaurusPopupMenu The {@link JPopupMenu} for Thesaurus visual elements
	 */
	public TreeSelectionMouseAdapter(
		MessageManager theMessageManager,
		TermTree tree,
		JPopupMenu termPopupMenu,
		JPopupMenu thesaurusPopupMenu
	) {
		super();
		this.mm = theMessageManager;
		this.tree = tree;
		this.termPopupMenu = termPopupMenu;
		this.thesaurusPopupMenu = thesaurusPopupMenu;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed( MouseEvent me ) {
		// Which event is the popup trigger depends on the platform, press or release, so both
		// handlers check for it.
		if( me.isPopupTrigger() ) {
			processContextMenuRequest( me );
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased( MouseEvent me ) {
		if( me.isPopupTrigger() ) {
			processContextMenuRequest( me );
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked( MouseEvent me ) {
		if( me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 2 ) {
			TreePath path = tree.getPathForLocation( me.getX(), me.getY() );
			
			// Runs before the null check, so double-clicking empty space clears the selection.
			tree.setSelectionPath( path );
			
			if( path == null ) {
				return;
			}

			if( !( path.getLastPathComponent() == null ) ) {
				// Assumes every node in the tree is a DefaultMutableTreeNode.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				
				if( node.getUserObject() instanceof Term ) {
					mm.queueAsynchronousMessage(
						new DisplayTermMessage(
								(Term) node.getUserObject(),
								DisplayTermMessage.Operation.OPEN,
								new BitFlagScope( ScopeManager.TERM_DISPLAY_SCOPE_FLAG )
						)
					);
				}
			}
		}
	}

	private void processContextMenuRequest( MouseEvent me ) {
		TreePath path = tree.getPathForLocation( me.getX(), me.getY() );
		
		// Select the node under the pointer first, so the popup's actions refer to the node that
		// was right-clicked.
		tree.setSelectionPath( path );
		
		if( path == null || path.getLastPathComponent() == null ) {
			return;
		}

		// If the userObject from the selected node is a Thesaurus then show the thesaurusPopupMenu
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		
		// Thesaurus nodes and Term nodes each get their own menu.
		if( node.getUserObject() instanceof Thesaurus ) {
			thesaurusPopupMenu.show( tree, me.getX(), me.getY() );
		} else if( node.getUserObject() instanceof Term ) {
			termPopupMenu.show( tree, me.getX(), me.getY() );
		} // No else-part since we're fine if a non-Thesaurus/Term object is selected
	}
}
