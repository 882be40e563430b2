/*
 * Swing combo box listing only active authorities, kept current from messages the message manager
 * delivers under the authority representation scope. The constructor registers this listener and
 * fills the model from the initial collection, skipping inactive entries; unregister must be
 * called to stop delivery. Each incoming message is moved onto the Swing event thread and
 * dispatched by type to the add, remove or update handler, which insert by comparator order,
 * remove by comparator equality and try to keep the current selection.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.messaging.NotifyAddedAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyRemovedAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.NotifyUpdatedAuthorityMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessageListener;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;

import java.util.Collection;
import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * This combo is kept in sync with authority changes via the message manager.
 * Only active authorities are shown.
 */
public class AuthorityComboBox extends JComboBox implements AsynchronousMessageListener {
	private static final long serialVersionUID = 1L;
	private MessageManager mm;
	private Comparator<Authority> authorityComparator;
	/**
	 * Same object the constructor installs with setModel, so dataModel in updateAuthority and this
	 * field name one model.
	 */
	private DefaultComboBoxModel model;

	public AuthorityComboBox(MessageManager mm, Comparator<Authority> authorityComparator, Collection<Authority> initialAuthorities) {
		this.mm = mm;
		this.authorityComparator = authorityComparator;
		this.mm.addAsynchronousMessageListener(this, new BitFlagScope(ScopeManager.AUTHORITY_REPRESENTATION_SCOPE_FLAG));

		setRenderer(new AuthorityListCellRenderer());

		model = new DefaultComboBoxModel();
		for (Authority a : initialAuthorities) {
			if (a.isActive) {
				model.addElement(a);
			}
		}
		setModel(model);
	}

	public void unregister() {
		mm.removeAsynchronousMessageListener(this);
	}

	/**
	 * Finds the shown authority by databaseId, then chooses by the old and new active flags: both
	 * active replaces the entry, active to inactive removes it, and inactive to active adds it. An
	 * id not in the model goes to addAuthority, which drops it again if it is still inactive.
	 */
	private void updateAuthority(Authority newAuthority) {
		Authority authorityToUpdate = null;
		for (int i = 0; i < this.dataModel.getSize(); i++) {
			Authority authority = (Authority) this.dataModel.getElementAt(i);
			if (authority.databaseId == newAuthority.databaseId) {
				authorityToUpdate = authority;
				break;
			}
		}

		// Inactive authorities are not in the model
		if (authorityToUpdate == null) {
			addAuthority(newAuthority);
			return;
		}

		if (authorityToUpdate.isActive && newAuthority.isActive) {
			// Removing the selected entry clears the selection, so the replacement is selected
			// again afterwards.
			if (authorityToUpdate.equals(this.getSelectedItem())) {
				removeAuthority(authorityToUpdate);
				addAuthority(newAuthority);
				this.setSelectedItem(newAuthority);
			} else {
				removeAuthority(authorityToUpdate);
				addAuthority(newAuthority);
			}
		} else if (authorityToUpdate.isActive && !newAuthority.isActive) {
			removeAuthority(authorityToUpdate);
		} else if (!authorityToUpdate.isActive && newAuthority.isActive) {
			addAuthority(newAuthority);
		}
	}

	/**
	 * Inserts before the first entry the comparator ranks after the new one, so an already ordered
	 * list stays ordered; e.g. with [A, C] and B, compare(C, B) > 0 puts B at index 1. With no
	 * such entry it appends.
	 */
	private void addAuthority(Authority authority) {
		if (authority.isActive) {
			Object currentSelection = this.model.getSelectedItem();

			boolean added = false;
			for (int i = 0; i < this.model.getSize(); i++) {
				if (this.authorityComparator.compare((Authority) this.model.getElementAt(i), authority) > 0) {
					this.model.insertElementAt(authority, i);
					added = true;
					break;
				}
			}

			if (!added) {
				this.model.insertElementAt(authority, this.model.getSize());
				this.model.setSelectedItem(currentSelection);
			}
		}
	}

	/**
	 * Matches by a comparator result of 0, not by identity or databaseId. Removing the selected
	 * entry makes DefaultComboBoxModel select a neighbour, so the selection is reset afterwards:
	 * to null when the removed entry was selected, otherwise to the item selected before.
	 */
	private void removeAuthority(Authority authority) {
		if (authority.isActive) {
			Object currentSelection = this.model.getSelectedItem();
			for (int i = 0; i < this.model.getSize(); i++) {
				if ((this.model.getElementAt(i) instanceof Authority) && this.authorityComparator.compare((Authority) this.model.getElementAt(i), authority) == 0) {
					if (this.getSelectedIndex() == i) {
						currentSelection = null;
					}
					this.model.removeElementAt(i);
					this.model.setSelectedItem(currentSelection);
					break;
				}
			}
		}
	}

	/**
	 * Messages may arrive off the event thread; invokeLater runs the model change on it.
	 */
	public void notifyAsynchronousMessage(final AsynchronousMessage message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				internalNotifyAsynchronousMessage(message);
			}
		});
	}

	public void internalNotifyAsynchronousMessage(AsynchronousMessage message) {
		if (message instanceof NotifyAddedAuthorityMessage) {
			addAuthority(((NotifyAddedAuthorityMessage) message).getAuthority());
		} else if (message instanceof NotifyRemovedAuthorityMessage) {
			removeAuthority(((NotifyRemovedAuthorityMessage) message).getAuthority());
		} else if (message instanceof NotifyUpdatedAuthorityMessage) {
			updateAuthority(((NotifyUpdatedAuthorityMessage) message).getAuthority());
		}
	}

}
