/*
 * Draws each node of the term tree, choosing text and font from the node's user object. A Term
 * shows its toString() in a 12-point font, bold when selected, italic when unauthorized, and drawn
 * in black at half opacity when unauthorized. A Thesaurus shows its name in a 14-point font. Any
 * other value keeps the default renderer's look.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders terms and thesauri in the term tree.  Selected terms are shown in bold, unauthorized
 * terms in italics and semi-transparent; thesauri are shown in a larger font.
 * 
 */
public class TermTreeCellRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	public TermTreeCellRenderer() {
		super();
	}


	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Component result = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		// Anything other than a DefaultMutableTreeNode keeps the default component unchanged.
		if (!(value instanceof DefaultMutableTreeNode)) {
			return result; // return the default tree cell
 		}
		Object o = ((DefaultMutableTreeNode) value).getUserObject();
		if (o instanceof Term) {
			Term t = (Term) o;
			super.setText(t.toString());
			// The renderer component is reused for every cell, so the font and color are set again
			// on each call rather than carried over from the previous node.
			super.setFont(new Font("Arial Unicode MS", Font.PLAIN, 12));
			if (sel) super.setFont(new Font("Arial Unicode MS", Font.BOLD, 12));
			if (!t.isAuthorized()) {
				if (sel) super.setFont(new Font("Arial Unicode MS", Font.BOLD+Font.ITALIC, 12));
				else super.setFont(new Font("Arial Unicode MS", Font.ITALIC, 12));
			}
			// The alpha is 1 for authorized terms and 0.5 for unauthorized ones. Thesaurus nodes
			// keep whatever foreground the default renderer set.
			super.setForeground(new Color(0f,0f,0f,t.isAuthorized()?1f:.5f));
		}
		else if (o instanceof Thesaurus) {
			super.setText(((Thesaurus) o).name);
			super.setFont(new Font("Arial Unicode MS", Font.PLAIN, 14));
		}
		
		return result;
	}
}
