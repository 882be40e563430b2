package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.TriggerMARCProcessingMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.messaging.UpdateTermMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.DefaultCompoundSequentialMessage;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.marc4j.MarcReader;
import org.marc4j.MarcStreamReader;
import org.marc4j.marc.Record;

/**
 * DropTargetListener for the tree that:
 * <ul>
 * <li>Triggers the loading of MARC records into the system when files are dropped</li>
 * <li>Accepts drags of {@link Term} objects and moves or copies the dragged Term based on criteria.  See table below:
 *
 * <matrix>
 *   <header><name>Condition</name><name>Operation</name></header>
 *   <body columns="2" >
 *     <row><col>Term is dropped on itself</col><col>Reject Drag</col></row>
 *     <row><col>Term to be dropped does not have a broader term <i>AND</i> action is a copy</col><col>Reject Drag</col></row>
 *     <row><col>Term is dropped on something other than a Term</col><col>Reject Drag</col></row>
 *     <row><col>Not in a special case</col><col>Accept proposed action (user controlled)</col></row>
 *   </body>
 * </matrix>
 * </li>
 * <li>Triggers updates to the data model when one of the above actions occurs on this tree</li>
 * </ul>
 * 
 * @see TermTree
 */
public class TermTreeDropTargetListener implements DropTargetListener {
	
	/** Message manager */
	private MessageManager mm;
	
	/** Term tree */
	private TermTree termTree;

	/**
	 * Constructor
	 *
	 * @param theMessageManager
	 * @param tree
	 */
	public TermTreeDropTargetListener( MessageManager theMessageManager, TermTree tree ) {
		super();
		this.mm = theMessageManager;
		termTree = tree;
		
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragEnter( DropTargetDragEvent dtde ) {
		// Entering delegates to dragOver so the same accept and reject rules apply from the first
		// drag event.
		dragOver( dtde );
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragOver( DropTargetDragEvent dtde ) {
		// Check to see if we need to reject the drag since we don't allow links
		if( dtde.getDropAction() == DnDConstants.ACTION_LINK ||
			dtde.getDropAction() == DnDConstants.ACTION_REFERENCE ) {
			// Link and reference actions are not supported by this tree.
			dtde.rejectDrag();
		}

		// Handle Term DataFlavor drags
		if( dtde.isDataFlavorSupported( Term.TERM_FLAVOR ) ) {
			// First check to see if the term can be dropped on what we are interested in
			Term target = getTermForLocation( dtde.getLocation() );
			Term draggedTerm = null;

			try {
				draggedTerm = (Term) dtde.getTransferable().getTransferData( Term.TERM_FLAVOR );
			} catch( IOException e ) {
				e.printStackTrace( System.err );
				// A read failure is shown to the user through an asynchronous status bar message.
				// A missing flavor is only logged.
				mm.queueAsynchronousMessage( new DisplayErrorMessage( e ) );
			} catch( UnsupportedFlavorException e ) {
				e.printStackTrace( System.err );
			}

			// No target means that we couldn't find a valid drop point
			if( target == null ) {
				// Null whenever the pointer is not over a tree node holding a Term, such as empty
				// space or a Thesaurus node.
				dtde.rejectDrag();
			}
			// Check to make sure there is no case where we need to reject the drag
			else {
				// 1- To allow to perform "copy" operation, the dragged term should NOT be the root
				//    and should NOT be the same as the target term
				// 2- For any other operation, the dragged term should NOT be the same as target term
				if( dtde.getDropAction() == DnDConstants.ACTION_COPY ) {
					// Dragging the root term or dropping onto itself
					if( draggedTerm.getBroaderTerms().isEmpty() || draggedTerm.equals( target ) ) {
						dtde.rejectDrag();
					}
					// Drag is all good
					else {
						dtde.acceptDrag( dtde.getDropAction() );
					}
				} else if( draggedTerm.equals( target ) ) {
					dtde.rejectDrag();
				} else {
					dtde.acceptDrag( dtde.getDropAction() );
				}
			}
		} else if( dtde.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
			// Any proposed action is accepted for files; drop() always performs the file drop as a
			// copy.
			dtde.acceptDrag( dtde.getDropAction() );
		} else {
			// Reject the drag if we are dragging neither terms nor files
			dtde.rejectDrag();
		}

	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dropActionChanged( DropTargetDragEvent dtde ) {
		// Re-run the checks when the user changes the action, because copy has stricter rules than
		// move.
		dragOver( dtde );
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	public void dragExit( DropTargetEvent dte ) { /* no-op */ }

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	public void drop( DropTargetDropEvent dtde ) {
		if( dtde.getTransferable().isDataFlavorSupported( Term.TERM_FLAVOR ) ) {
			Term target = getTermForLocation( dtde.getLocation() );

			// No target means that we couldn't find a valid drop point
			if( target == null ) {
				dtde.rejectDrop();
				return;
			}

			Term draggedTerm = null;
			try {
				draggedTerm = (Term) dtde.getTransferable().getTransferData( Term.TERM_FLAVOR );
				// The source is told the transfer finished once the term is read. The model change
				// below is made separately through messages.
				dtde.dropComplete( true );
			} catch( IOException e ) {
				e.printStackTrace( System.err );
				mm.queueAsynchronousMessage( new DisplayErrorMessage( e ) );
			} catch( UnsupportedFlavorException e ) {
				e.printStackTrace( System.err );
				dtde.dropComplete( false );
			}

			try {
				// The edits go into newDrag and newTarget. draggedTerm and target are passed to
				// each update as the old state.
				Term newDrag = new Term( draggedTerm );
				Term newTarget = new Term( target );

				if( dtde.getDropAction() == DnDConstants.ACTION_COPY ) {
					TreePath selectedPath = termTree.getSelectionPath();
					assert selectedPath != null;

					List messages = new ArrayList();

					// Record the relation on both sides: the dragged term gains target as broader,
					// and target gains it as narrower.
					newDrag.addBroaderTerm( target.databaseId );
					newTarget.addNarrowerTerm( draggedTerm.databaseId );

					// The replace operation
					messages.add(
						new UpdateTermMessage(
							new Term( draggedTerm ), // Send in a clone of the thing we are editing so that undo/redo have access to the old state of object
							newDrag,
							termTree.getThesaurus(),
							new BitFlagScope( ScopeManager.TERM_SCOPE_FLAG )
						)
					);

					// The add operation
					messages.add(
						new UpdateTermMessage(
							new Term( target ),
							newTarget,
							termTree.getThesaurus(),
							new BitFlagScope( ScopeManager.TERM_SCOPE_FLAG )
						)
					);

					// Both updates go as one compound sequential message under a single
					// description. A processing failure lands in the catch below.
					mm.passSequentialMessage(
						new DefaultCompoundSequentialMessage(
							"Copied \"" + draggedTerm + "\" into \"" + target + "\".",
							messages
						)
					);
				} else if( dtde.getDropAction() == DnDConstants.ACTION_MOVE ) {
					// A move takes the old parent from the tree selection, not from the
					// transferred term. The selection must therefore be the dragged node.
					TreePath selectedPath = termTree.getSelectionPath();
					assert selectedPath != null;
					TreePath parentPath = selectedPath.getParentPath();
					DefaultMutableTreeNode parentNode =
						(DefaultMutableTreeNode) parentPath.getLastPathComponent();

					List messages = new ArrayList();

					// Handle the removal from the parent
					if( parentNode.getUserObject() instanceof Term ) {
						Term oldParent = (Term) parentNode.getUserObject();
						Term newParent = new Term( oldParent );

						// Remove the old relation from both sides before the new one is added.
						newParent.removeNarrowerTerm( draggedTerm.databaseId );
						newDrag.removeBroaderTerm( oldParent.databaseId );

						messages.add(
							new UpdateTermMessage(
								new Term( oldParent ),
								newParent,
								termTree.getThesaurus(),
								new BitFlagScope( ScopeManager.TERM_SCOPE_FLAG )
							)
						);
					}

					// This runs after the removal. If target is the old parent, the link is
					// removed and then added back.
					newDrag.addBroaderTerm( target.databaseId );
					newTarget.addNarrowerTerm( draggedTerm.databaseId );

					// The replace operation
					messages.add(
						new UpdateTermMessage(
							new Term( draggedTerm ), // Send in a clone of the thing we are editing so that undo/redo have access to the old state of object
							newDrag,
							termTree.getThesaurus(),
							new BitFlagScope( ScopeManager.TERM_SCOPE_FLAG )
						)
					);

					// The add operation
					messages.add(
						new UpdateTermMessage(
							new Term( target ),
							newTarget,
							termTree.getThesaurus(),
							new BitFlagScope( ScopeManager.TERM_SCOPE_FLAG )
						)
					);

					// Updates run in order: old parent (if any), then the dragged term, then
					// target.
					mm.passSequentialMessage(
						new DefaultCompoundSequentialMessage(
							"Moved \"" + draggedTerm + "\" into \"" + target + "\".",
							messages
						)
					);
				}
			} catch( MessageProcessingFailedException e ) {
				e.printStackTrace( System.err );
				// Any update failure in either a copy or a move is reported in the status bar.
				mm.queueAsynchronousMessage( new DisplayErrorMessage( e, null ) );
			}
		} else if( dtde.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
			List<File> importedFiles = null;
			
			try {
				// File drops are always accepted as a copy, whatever action the user proposed.
				dtde.acceptDrop( DnDConstants.ACTION_COPY );
				importedFiles = (List<File>) dtde.getTransferable().getTransferData(
						DataFlavor.javaFileListFlavor );
				dtde.dropComplete( true );
			} catch( IOException e ) {
				e.printStackTrace( System.err );
				// An I/O failure while reading the dropped file list is rethrown unchecked.
				throw new IllegalStateException( e );
			} catch( UnsupportedFlavorException e ) {
				e.printStackTrace( System.err );
			}

			// Each file is parsed into its own record list and queued as its own processing
			// message.
			for( File file : importedFiles ) {
				InputStream in = null;
				MarcReader marcReader = null;
				List<Record> records = new ArrayList<Record>();
				
				// A file that cannot be opened is only logged. A processing message is still
				// queued for it, with an empty record list.
				try {
					in = new FileInputStream( file );
					marcReader = new MarcStreamReader( in );
					// All records of a file are read into memory before the file is queued.
					while( marcReader.hasNext() ) {
						records.add( marcReader.next() );
					}

				} catch( FileNotFoundException e ) {
					e.printStackTrace( System.err );
				} finally {
					// The stream is closed whether or not reading succeeded. A close failure
					// becomes a localized warning.
					try {
						if( in != null ) {
							in.close();
						}
					} catch( IOException e ) {
						e.printStackTrace( System.err );
						mm.queueAsynchronousMessage(
								new DisplayErrorMessage(
										e,
										LocalizationHelper.getString(
												getClass(),
												"unableToCloseFileWarning"
										)
								)
						);
					}
				}

				// Queued asynchronously, so this drop handler returns without waiting for the
				// records to be processed.
				mm.queueAsynchronousMessage(
					new TriggerMARCProcessingMessage(
						file.getName(),
						records,
						termTree.getThesaurus(),
						new BitFlagScope( ScopeManager.DATABASE_SCOPE_FLAG )
					)
				);
			}

			// Notify that the drop is done once processing of all files has been queued
			dtde.dropComplete( true );

		} else {
			// Neither terms nor files
			dtde.rejectDrop();
		}
	}

	/**
	 * Figures out the object that is mapped to the specified point
	 * 
	 * @param location
	 * @return the term at the location, or null if there is no term there
	 */
	private Term getTermForLocation( Point location ) {
		// JTree returns null here when the point is not over any row.
		TreePath selectedDragTarget = termTree.getPathForLocation( location.x, location.y );

		// You can't drag anything onto something that doesn't exist
		if( selectedDragTarget == null ) {
			return null;
		}

		// Nodes that are not DefaultMutableTreeNode cannot carry a Term here, so they count as no
		// target.
		if( !( selectedDragTarget.getLastPathComponent() instanceof DefaultMutableTreeNode ) ) {
			
			return null;
		}

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedDragTarget.getLastPathComponent();

		if( node.getUserObject() instanceof Term ) {
			return (Term) node.getUserObject();
		} else {
			return null;
		}
	}

}
