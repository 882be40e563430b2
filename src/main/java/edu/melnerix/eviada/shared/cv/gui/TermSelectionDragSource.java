/*
 * Starts a drag of the terms selected in a TermSelector and keeps the drag cursor in step with
 * what the drop target allows. dragGestureRecognized wraps the selection in a
 * TermGroupTransferable and passes this object to startDrag. That instance then receives the
 * DragSourceListener callbacks for the same drag. Enter, over and action-change events all go
 * through updateCursor, which picks a Drop or NoDrop cursor for the user action, and dragExit
 * turns a Drop cursor back into its NoDrop form.
 */
package edu.melnerix.eviada.shared.cv.gui;

import edu.melnerix.eviada.shared.cv.container.TermGroupTransferable;
import edu.melnerix.eviada.shared.cv.container.TermSelector;

import java.awt.Cursor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

public class TermSelectionDragSource implements DragGestureListener, DragSourceListener {

  /**
   * May be null, and then every drag gesture is ignored.
   */
  private TermSelector termSelector;

  public TermSelectionDragSource(TermSelector source) {
    termSelector = source;
  }

  // Methods of the DragGestureListener interface
  public void dragGestureRecognized(DragGestureEvent dge) {
    // Do not drag un-selected terms
    if ((termSelector == null) || termSelector.getSelectedTerm() == null) {
      // Returning before startDrag means no drag starts at all.
      return;
    }

    // Choose an appropriate cursor based on the drag-action
    Cursor cursor = (dge.getDragAction() == DnDConstants.ACTION_MOVE ? DragSource.DefaultMoveNoDrop
        : DragSource.DefaultCopyNoDrop);

    // Make the drag happen
    dge.getDragSource().startDrag(
        dge,
        cursor,
        new TermGroupTransferable(termSelector.getSelectedTerms()), this);
  }

  // Methods of class DragSourceListener
  // Change the drag cursor icon to reflect drop action.
  public void dragEnter(DragSourceDragEvent dsde) {
    updateCursor(dsde);
  }

  public void dragOver(DragSourceDragEvent dsde) {
    updateCursor(dsde);
  }

  public void dropActionChanged(DragSourceDragEvent dsde) {
    updateCursor(dsde);
  }

  public void dragExit(DragSourceEvent dsde) {
    // Only the three Drop cursors are swapped; a NoDrop cursor or any other cursor is left
    // unchanged.
    if (dsde.getDragSourceContext().getCursor() == DragSource.DefaultMoveDrop) {
        dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
    } else if (dsde.getDragSourceContext().getCursor() == DragSource.DefaultCopyDrop) {
        dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
    } else if (dsde.getDragSourceContext().getCursor() == DragSource.DefaultLinkDrop) {
        dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
    }
  }

  public void dragDropEnd(DragSourceDropEvent dsde) {
    // Nothing to do
  }

  // Helper method
  private void updateCursor(DragSourceDragEvent dsde) {
    Cursor newCursor;

    // Use the drag action to decide what sort of icon to use
    if (dsde.getUserAction() == DnDConstants.ACTION_COPY) {
      // For copy, the cursor shows a drop only when the target's accepted actions include copy.
      // Example: target actions MOVE alone give 0 here and so CopyNoDrop.
      if ((dsde.getTargetActions() & dsde.getUserAction()) == 0) {
          newCursor = DragSource.DefaultCopyNoDrop;
      } else {
          newCursor = DragSource.DefaultCopyDrop;
      }
    } else if (dsde.getUserAction() == DnDConstants.ACTION_LINK) {
            // Link, move and reference instead rely on the drop action already computed for the
            // event, where ACTION_NONE means the target will not take the drop.
            if (dsde.getDropAction() == DnDConstants.ACTION_NONE) {
                newCursor = DragSource.DefaultLinkNoDrop;
            } else {
                newCursor = DragSource.DefaultLinkDrop;
            }
    } else if (dsde.getUserAction() == DnDConstants.ACTION_MOVE) {
            if (dsde.getDropAction() == DnDConstants.ACTION_NONE) {
                newCursor = DragSource.DefaultMoveNoDrop;
            } else {
                newCursor = DragSource.DefaultMoveDrop;
            }
    } else if (dsde.getUserAction() == DnDConstants.ACTION_REFERENCE) {
            // Reference reuses the move cursors instead of having cursors of its own.
            if (dsde.getDropAction() == DnDConstants.ACTION_NONE) {
                newCursor = DragSource.DefaultMoveNoDrop;
            } else {
                newCursor = DragSource.DefaultMoveDrop;
            }
    } else {
      // Any other user action, including none, shows MoveNoDrop.
      newCursor = DragSource.DefaultMoveNoDrop;
    }

    //Actually update the cursor in the DragSourceContext.
    dsde.getDragSourceContext().setCursor(newCursor);
  }
}
