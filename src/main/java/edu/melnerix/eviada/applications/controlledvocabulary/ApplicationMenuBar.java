/*
 * Builds the application's Swing menu bar and keeps its thesaurus and authority submenus in step
 * with messages from a DefaultMessageManager. The constructor creates File, Edit, Thesaurus and
 * Authority menus, adds one connect item per configured repository, and registers the bar for
 * sequential and asynchronous messages in SCOPE. Add, remove, update and provide messages are
 * handed to the Swing event thread. There they insert or delete one entry per affected thesaurus
 * or authority in the submenu picked by its active flag, keeping each submenu sorted by text.
 * Connect, disconnect and exit choices go out as queued messages or end the process, and
 * setThesaurusOpen and setThesaurusClosed switch which group of items is usable.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

import edu.melnerix.eviada.applications.controlledvocabulary.gui.ModifyAuthorityDialog;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.CreateAuthorityAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.CreateThesaurusAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.DeleteAuthorityAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.DeleteThesaurusAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.InitializeMySQLDatabaseAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.InitializeOracleDatabaseAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.OpenDialogAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.UndeleteThesaurusAction;
import edu.melnerix.eviada.applications.controlledvocabulary.gui.event.UpdateThesaurusAction;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ConnectToThesaurusRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.DisconnectFromThesaurusRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.NotifyDisconnectedMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ProvideAuthoritiesFromRepositoryMessage;
import edu.melnerix.eviada.applications.controlledvocabulary.messaging.ProvideThesaurusFromRepositoryMessage;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayWarningMessage;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.cv.messaging.AddAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.AddThesaurusMessage;
import edu.melnerix.eviada.shared.cv.messaging.RemoveAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.RemoveThesaurusMessage;
import edu.melnerix.eviada.shared.cv.messaging.UpdateAuthorityMessage;
import edu.melnerix.eviada.shared.cv.messaging.UpdateThesaurusMessage;
import edu.melnerix.eviada.shared.gui.UndoAction;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessageListener;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.DefaultMessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.messaging.SequentialMessageProcessor;
import edu.melnerix.eviada.shared.messaging.SynchronizedMessage;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Acts on three channels: its own menu clicks through actionPerformed, sequential data messages
 * and asynchronous notices from the message manager.
 */
public class ApplicationMenuBar extends JMenuBar implements ActionListener, AsynchronousMessageListener, SequentialMessageProcessor {
	private static final long serialVersionUID = 1L;

	/**
	 * Followed by the repository's index in the list, so the command alone tells actionPerformed
	 * which repository was chosen.
	 */
	private static final String CONNECT_TO_REPOSITORY_ACTION_COMMAND_PREFIX = "CONNECT_";
	private static final String DISCONNECT_FROM_REPOSITORY_ACTION_COMMAND = "DISCONNECT";
	private static final String EXIT_APPLICATION_COMMAND = "EXIT";

	/**
	 * Both scope flags are ORed into one BitFlagScope, so the bar is registered once for thesaurus
	 * and authority messages alike.
	 */
	public static final Scope SCOPE = new BitFlagScope(ScopeManager.THESAURUS_SCOPE_FLAG | ScopeManager.AUTHORITY_SCOPE_FLAG);

	public DefaultMessageManager mm;

	/**
	 * Kept in configuration order; a connect item's index into this list is baked into its action
	 * command.
	 */
	private List<RepositoryConfiguration.RepositoryDefinition> repositories;
	/**
	 * Items usable only while a repository is connected: the disconnect item and the Edit,
	 * Thesaurus and Authority menus, toggled as a group.
	 */
	private List<JMenuItem> menuItemsForOpenRepository;
	/**
	 * Items usable only while disconnected: the connect items, plus the connect submenu when one
	 * is made.
	 */
	private List<JMenuItem> menuItemsForClosedRepository;

	private JMenu modifyAuthoritySubMenu;
	private JMenu deleteAuthoritySubMenu;
	private JMenu reactivateAuthoritySubMenu;

	private JMenu deleteThesaurusSubMenu;
	private JMenu modifyThesaurusSubMenu;
	private JMenu reactivateThesaurusSubMenu;

	private JFrame owningFrame;

	/**
	 * Entries are added from add, update and provide messages, removed by equals on remove and
	 * update, and cleared on disconnect.
	 */
	private List<Authority> authorities;
	private List<Thesaurus> thesauri;
	
	/**
	 * Keyed by caller-chosen id; putting an id that is already present replaces the mapping but
	 * leaves the earlier menu on the bar.
	 */
	private Map<String, JMenu> extraMenus;

	/**
	 * Every submenu starts disabled and empty; it is enabled when its first entry is appended and
	 * disabled again when its last one is removed.
	 */
	public ApplicationMenuBar(JFrame owningFrame, DefaultMessageManager mm, RepositoryConfiguration configuration) {
		this.owningFrame = owningFrame;
		this.mm = mm;
		this.mm.addSequentialMessageProcessor(this, SCOPE);
		this.mm.addAsynchronousMessageListener(this, SCOPE);

		authorities = new ArrayList<Authority>();
		thesauri = new ArrayList<Thesaurus>();
		menuItemsForClosedRepository = new ArrayList<JMenuItem>();
		menuItemsForOpenRepository = new ArrayList<JMenuItem>();
		extraMenus = new HashMap<String, JMenu>();
		
		JMenuItem createThesaurusItem = new JMenuItem(new CreateThesaurusAction(this.mm, this.owningFrame));
		modifyThesaurusSubMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "editThesaurus"));
		modifyThesaurusSubMenu.setEnabled(false);
		deleteThesaurusSubMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "deleteThesaurus"));
		deleteThesaurusSubMenu.setEnabled(false);
		reactivateThesaurusSubMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "recoverThesaurus"));
		reactivateThesaurusSubMenu.setEnabled(false);

		JMenuItem createAuthorityItem = new JMenuItem(new CreateAuthorityAction(this.mm));
		modifyAuthoritySubMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "editAuthority"));
		modifyAuthoritySubMenu.setEnabled(false);
		deleteAuthoritySubMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "deleteAuthority"));
		deleteAuthoritySubMenu.setEnabled(false);
		reactivateAuthoritySubMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "recoverAuthority"));
		reactivateAuthoritySubMenu.setEnabled(false);

		// Configure file menu
		JMenu fileMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "fileMenu"));

		JMenu createDbSubMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "createDbSubMenu"));
		createDbSubMenu.add(new JMenuItem(new InitializeMySQLDatabaseAction(this.owningFrame, this.mm)));
		createDbSubMenu.add(new JMenuItem(new InitializeOracleDatabaseAction(this.owningFrame, this.mm)));
		fileMenu.add(createDbSubMenu);

		this.repositories = configuration.getAvailableRepositories();
		// With no repositories a warning is queued and no connect item exists, so the
		// closed-repository list stays empty.
		if(this.repositories.isEmpty()) {
			this.mm.queueAsynchronousMessage(new DisplayWarningMessage(LocalizationHelper.getString(this.getClass(), "noConfiguredDbWarning")));
		} else {
			JMenu connectParent = fileMenu;
			// More than two repositories go into a "connect to" submenu to keep the File menu
			// short; one or two sit directly in it after a separator.
			if(repositories.size() > 2) {
				connectParent = new JMenu(LocalizationHelper.getString(this.getClass(), "connectToSubMenu"));
				fileMenu.add(connectParent);

				menuItemsForClosedRepository.add(connectParent);
			} else {
				fileMenu.addSeparator();
			}

			for(int i = 0; i < repositories.size(); i++) {
				RepositoryConfiguration.RepositoryDefinition definition = repositories.get(i);

				// Inside the submenu the parent's label already says "connect", so only the
				// display name is shown; top-level items use the localized "connect to" text with
				// the name filled in.
				JMenuItem repositoryItem = new JMenuItem(repositories.size() > 2 ? definition.getDisplayName() : LocalizationHelper.getString(this.getClass(), "connectToRepository", new Object[]{definition.getDisplayName()}));
				// For example the third repository gets "CONNECT_2", which actionPerformed turns
				// back into index 2.
				repositoryItem.setActionCommand(CONNECT_TO_REPOSITORY_ACTION_COMMAND_PREFIX + i);
				repositoryItem.addActionListener(this);
				connectParent.add(repositoryItem);
				
				menuItemsForClosedRepository.add(repositoryItem);
			}
		}

		JMenuItem disconnectItem = new JMenuItem(LocalizationHelper.getString(this.getClass(), "disconnect"));
		disconnectItem.setActionCommand(DISCONNECT_FROM_REPOSITORY_ACTION_COMMAND);
		disconnectItem.addActionListener(this);
		fileMenu.add(disconnectItem);
		menuItemsForOpenRepository.add(disconnectItem);

		fileMenu.addSeparator();

		JMenuItem exitItem = new JMenuItem(LocalizationHelper.getString(this.getClass(), "exit"));
		exitItem.setActionCommand(EXIT_APPLICATION_COMMAND);
		exitItem.addActionListener(this);
		fileMenu.add(exitItem);

		// Configure edit menu
		JMenu editMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "editMenu"));

		JMenuItem undoItem = new JMenuItem(
				new UndoAction(false, LocalizationHelper.getString(this.getClass(), "undo")));
		editMenu.add(undoItem);
		JMenuItem redoItem = new JMenuItem(
				new UndoAction(true, LocalizationHelper.getString(this.getClass(), "redo")));
		editMenu.add(redoItem);
		// The whole Edit menu is gated, so undo and redo are unavailable until a repository is
		// open.
		menuItemsForOpenRepository.add(editMenu);

		// Configure thesaurus menu
		JMenu thesaurusMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "thesaurusMenu"));
		thesaurusMenu.add(createThesaurusItem);
		thesaurusMenu.add(modifyThesaurusSubMenu);
		thesaurusMenu.add(deleteThesaurusSubMenu);
		thesaurusMenu.add(reactivateThesaurusSubMenu);
		
		menuItemsForOpenRepository.add(thesaurusMenu);

		// Configure authority menu
		JMenu authorityMenu = new JMenu(LocalizationHelper.getString(this.getClass(), "authorityMenu"));
		authorityMenu.add(createAuthorityItem);
		authorityMenu.add(modifyAuthoritySubMenu);
		authorityMenu.add(deleteAuthoritySubMenu);
		authorityMenu.add(reactivateAuthoritySubMenu);
		
		menuItemsForOpenRepository.add(authorityMenu);

		// Add menus to menu bar
		this.add(fileMenu);
		this.add(editMenu);
		this.add(thesaurusMenu);
		this.add(authorityMenu);
		
		// Starts in the disconnected state: connect items on, the disconnect item and the three
		// data menus off.
		this.setThesaurusClosed();
	}
	
	/**
	 * JMenu is a JMenuItem, so whole menus and single items share this toggle; the submenus' own
	 * enabled state is not touched here.
	 */
	public void setThesaurusOpen()
	{
		for(JMenuItem menuItem : this.menuItemsForOpenRepository) {
			menuItem.setEnabled(true);
		}
		for(JMenuItem menuItem : this.menuItemsForClosedRepository) {
			menuItem.setEnabled(false);
		}
	}
	
	public void setThesaurusClosed()
	{
		for(JMenuItem menuItem : this.menuItemsForOpenRepository) {
			menuItem.setEnabled(false);
		}
		for(JMenuItem menuItem : this.menuItemsForClosedRepository) {
			menuItem.setEnabled(true);
		}
	}
	
	/**
	 * The menu is appended after the built-in menus; no layout refresh is requested here.
	 */
	public void addExtraMenu(String id, JMenu menu)
	{
		this.add(menu);
		this.extraMenus.put(id, menu);
	}
	
	/**
	 * The id must have been added before; the map entry is dropped after the component is taken
	 * off the bar.
	 */
	public void removeExtraMenu(String id)
	{
		this.remove(this.extraMenus.get(id));
		this.extraMenus.remove(id);
		// Removing a component neither lays out nor repaints the bar by itself, so without these
		// calls the remaining menus would keep their places and the vacated space the old menu.
		this.revalidate();
		this.repaint();
	}

	/**
	 * Scans for the first item whose text sorts after the new one by String.compareTo, which is
	 * case-sensitive. With items "Art" and "Music", "Dance" sorts after "Art" but before "Music",
	 * so it is inserted at index 1.
	 */
	private void addMenuItemAlphabetically(JMenu parentMenu, JMenuItem menuItem) {
		// for ordered insertion
		for(int k = 0; k < parentMenu.getItemCount(); k++) {
			if(menuItem.getText().compareTo(parentMenu.getItem(k).getText()) < 0) {
				parentMenu.insert(menuItem, k);		
				return;
			}
		}

		// Reached when no item sorts after the new one, including an empty menu, so the item is
		// appended. Only this path enables the parent; an insert before an existing item leaves
		// its enabled state as it was.
		parentMenu.insert(menuItem, parentMenu.getItemCount());
		parentMenu.setEnabled(true);
	}

	/**
	 * Matches on exact item text, so callers pass the same toString() text the entry carries; with
	 * no match nothing changes.
	 */
	private void removeMenuItemWithName(JMenu parentMenu, String itemName) {
		for(int k = 0; k < parentMenu.getItemCount(); k++) {
			if(itemName.compareTo(parentMenu.getItem(k).getText()) == 0) {
				parentMenu.remove(k);
				// An emptied submenu is disabled so it does not open onto nothing.
				if(parentMenu.getItemCount() == 0) {
					parentMenu.setEnabled(false);
				}
				return;
			}
		}
	}
	
	/**
	 * An active thesaurus gets two entries, one under delete and one under edit; an inactive one
	 * gets a single entry under recover.
	 */
	public void notifyAddThesaurusAtomicAction(AddThesaurusMessage message) {
		thesauri.add(message.getThesaurus());
		
		if(message.getThesaurus().isActive) {
			addMenuItemAlphabetically(deleteThesaurusSubMenu, new JMenuItem(new DeleteThesaurusAction(mm, message.getThesaurus())));
			addMenuItemAlphabetically(modifyThesaurusSubMenu, new JMenuItem(new UpdateThesaurusAction(mm, owningFrame, message.getThesaurus())));
		} else {
			addMenuItemAlphabetically(reactivateThesaurusSubMenu, new JMenuItem(new UndeleteThesaurusAction(mm, message.getThesaurus())));

		}
	}
	
	/**
	 * An active thesaurus is taken from the delete and edit submenus, an inactive one from the
	 * recover submenu.
	 */
	public void notifyRemoveThesaurusAtomicAction(RemoveThesaurusMessage message) {
		// List removal uses equals, so the message's thesaurus must equal the stored one to be
		// dropped.
		thesauri.remove(message.getThesaurus());
		
		if(message.getThesaurus().isActive) {
			removeMenuItemWithName(deleteThesaurusSubMenu, message.getThesaurus().toString());
			removeMenuItemWithName(modifyThesaurusSubMenu, message.getThesaurus().toString());
		} else {
			removeMenuItemWithName(reactivateThesaurusSubMenu, message.getThesaurus().toString());
		}
	}
	
	/**
	 * Entries are found by the original thesaurus's text and state, then rebuilt from the updated
	 * one. For example, deactivating an active thesaurus removes it from delete and edit and adds
	 * it to recover.
	 */
	public void notifyUpdateThesaurusAction(UpdateThesaurusMessage message) {
		if(message.getOriginalThesaurus().isActive) {
			removeMenuItemWithName(deleteThesaurusSubMenu,message.getOriginalThesaurus().toString());
			removeMenuItemWithName(modifyThesaurusSubMenu,message.getOriginalThesaurus().toString());
		} else {
			removeMenuItemWithName(reactivateThesaurusSubMenu, message.getOriginalThesaurus().toString());
		}
		
		// New actions are created for the updated object, so the menu never keeps actions bound to
		// the original.
		if(message.getUpdatedThesaurus().isActive) {
			addMenuItemAlphabetically(deleteThesaurusSubMenu, new JMenuItem(new DeleteThesaurusAction(mm, message.getUpdatedThesaurus())));
			addMenuItemAlphabetically(modifyThesaurusSubMenu, new JMenuItem(new UpdateThesaurusAction(mm, owningFrame, message.getUpdatedThesaurus())));
		} else {
			addMenuItemAlphabetically(reactivateThesaurusSubMenu, new JMenuItem(new UndeleteThesaurusAction(mm, message.getUpdatedThesaurus())));
		}
	}
	
	/**
	 * Fed one thesaurus per message while a repository's contents load, and files it the same way
	 * an added thesaurus is filed.
	 */
	public void notifyProvideThesaurusFromRepository(ProvideThesaurusFromRepositoryMessage message) {
		Thesaurus thesaurus = message.getThesaurus();
		thesauri.add(thesaurus);
		
		if(thesaurus.isActive) {
			addMenuItemAlphabetically(deleteThesaurusSubMenu, new JMenuItem(new DeleteThesaurusAction(mm, thesaurus)));
			addMenuItemAlphabetically(modifyThesaurusSubMenu, new JMenuItem(new UpdateThesaurusAction(mm, owningFrame, thesaurus)));
		} else {
			addMenuItemAlphabetically(reactivateThesaurusSubMenu, new JMenuItem(new UndeleteThesaurusAction(mm, thesaurus)));
		}
	}

	/**
	 * Each active authority gets its own ModifyAuthorityDialog built right here and wrapped in an
	 * OpenDialogAction named after the authority's text.
	 */
	public void performAuthorityAddedAction(AddAuthorityMessage message) {
		authorities.add(message.getAuthority());

		if(message.getAuthority().isActive) {
			addMenuItemAlphabetically(modifyAuthoritySubMenu, new JMenuItem(new OpenDialogAction(message.getAuthority().toString(), new ModifyAuthorityDialog(owningFrame, mm, message.getAuthority()))));
			addMenuItemAlphabetically(deleteAuthoritySubMenu, new JMenuItem(new DeleteAuthorityAction(mm, message.getAuthority(), false)));
		} else {
			// The recover submenu reuses DeleteAuthorityAction with its last argument set to true
			// instead of false.
			addMenuItemAlphabetically(reactivateAuthoritySubMenu, new JMenuItem(new DeleteAuthorityAction(mm, message.getAuthority(), true)));
		}
	}

	/**
	 * Submenus are chosen by the message authority's isActive flag, which has to match the state
	 * it was filed under for its entries to be found.
	 */
	public void performAuthorityRemovedAction(RemoveAuthorityMessage message) {
		authorities.remove(message.getAuthority());
		if(message.getAuthority().isActive) {
			removeMenuItemWithName(modifyAuthoritySubMenu, message.getAuthority().toString());
			removeMenuItemWithName(deleteAuthoritySubMenu, message.getAuthority().toString());
		} else {
			removeMenuItemWithName(reactivateAuthoritySubMenu, message.getAuthority().toString());
		}
	}

	/**
	 * The list swaps original for updated, then menu entries move the same way: removed by the
	 * original's text from its state's submenus, rebuilt from the updated authority.
	 */
	public void performAuthorityUpdatedAction(UpdateAuthorityMessage message) {
		authorities.remove(message.getOriginalAuthority());
		authorities.add(message.getUpdatedAuthority());
		
		if(message.getOriginalAuthority().isActive) {
			removeMenuItemWithName(modifyAuthoritySubMenu, message.getOriginalAuthority().toString());
			removeMenuItemWithName(deleteAuthoritySubMenu, message.getOriginalAuthority().toString());
		} else {
			removeMenuItemWithName(reactivateAuthoritySubMenu, message.getOriginalAuthority().toString());
		}
		
		if(message.getUpdatedAuthority().isActive) {
			addMenuItemAlphabetically(modifyAuthoritySubMenu, new JMenuItem(new OpenDialogAction(message.getUpdatedAuthority().toString(), new ModifyAuthorityDialog(owningFrame, mm, message.getUpdatedAuthority()))));
			addMenuItemAlphabetically(deleteAuthoritySubMenu, new JMenuItem(new DeleteAuthorityAction(mm, message.getUpdatedAuthority(), false)));
		} else {
			addMenuItemAlphabetically(reactivateAuthoritySubMenu, new JMenuItem(new DeleteAuthorityAction(mm, message.getUpdatedAuthority(), true)));
		}
	}

	/**
	 * Unlike thesauri, authorities arrive as a whole collection in one message; each is added to
	 * the list and filed in turn, so a large collection builds one dialog per active authority.
	 */
	public void performProvideAuthoritiesFromDatabaseAction(ProvideAuthoritiesFromRepositoryMessage message) {
		for(Authority a : message.getAuthorities()) {
			authorities.add(a);

			if(a.isActive) {
				addMenuItemAlphabetically(modifyAuthoritySubMenu, new JMenuItem(new OpenDialogAction(a.toString(), new ModifyAuthorityDialog(owningFrame, mm, a))));
				addMenuItemAlphabetically(deleteAuthoritySubMenu, new JMenuItem(new DeleteAuthorityAction(mm, a, false)));
			} else {
				addMenuItemAlphabetically(reactivateAuthoritySubMenu, new JMenuItem(new DeleteAuthorityAction(mm, a, true)));
			}
		}
	}

	/**
	 * Returns the internal list itself, so callers see later changes and any change they make
	 * alters the bar's state.
	 */
	public Collection<Authority> getAllAuthorities() {
		return authorities;
	}

	/**
	 * Defers handling to the Swing event thread, since menus must only be changed there; this
	 * method returns before the message is handled.
	 */
	@Override
	public void notifyAsynchronousMessage(final AsynchronousMessage message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				internalNotifyAsynchronousMessage(message);
			}
		});
	}
	
	/**
	 * The work is queued with invokeLater, so the message manager regards processing as finished
	 * before the menu changes, and handling failures do not surface as the declared exception.
	 */
	@Override
	public void processSequentialMessage(final SynchronizedMessage message) throws MessageProcessingFailedException {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				internalProcessSequentialMessage(message);
			}
		});
	}

	public void internalNotifyAsynchronousMessage(AsynchronousMessage message) {
		// On disconnect the submenu entries and the authorities and thesauri lists are cleared, so
		// the next repository's load starts from none.
		if(message instanceof NotifyDisconnectedMessage) {
			authorities.clear();
			thesauri.clear();
			deleteAuthoritySubMenu.removeAll();
			reactivateAuthoritySubMenu.removeAll();
			modifyAuthoritySubMenu.removeAll();
			
			deleteThesaurusSubMenu.removeAll();
			reactivateThesaurusSubMenu.removeAll();
			modifyThesaurusSubMenu.removeAll();
		}
	}
	
	/**
	 * Runs on the event thread. Message types not listed here fall through and are ignored.
	 */
	public void internalProcessSequentialMessage(SynchronizedMessage message) {
		if(message instanceof AddThesaurusMessage) {
			notifyAddThesaurusAtomicAction((AddThesaurusMessage) message);
		} else if(message instanceof RemoveThesaurusMessage) {
			notifyRemoveThesaurusAtomicAction((RemoveThesaurusMessage) message);
		} else if(message instanceof UpdateThesaurusMessage) {
			notifyUpdateThesaurusAction((UpdateThesaurusMessage) message);
		} else if(message instanceof AddAuthorityMessage) {
			performAuthorityAddedAction((AddAuthorityMessage) message);
		} else if(message instanceof ProvideThesaurusFromRepositoryMessage) {
			notifyProvideThesaurusFromRepository((ProvideThesaurusFromRepositoryMessage) message);
		} else if(message instanceof RemoveAuthorityMessage) {
			performAuthorityRemovedAction((RemoveAuthorityMessage) message);
		} else if(message instanceof UpdateAuthorityMessage) {
			performAuthorityUpdatedAction((UpdateAuthorityMessage) message);
		} else if(message instanceof ProvideAuthoritiesFromRepositoryMessage) {
			performProvideAuthoritiesFromDatabaseAction((ProvideAuthoritiesFromRepositoryMessage) message);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if(event.getActionCommand().startsWith(CONNECT_TO_REPOSITORY_ACTION_COMMAND_PREFIX)) {
			// The prefix is stripped and the rest parsed as an index into repositories, chosen
			// from the same list the items were built from.
			int repositoryIndex = Integer.parseInt(event.getActionCommand().replace(CONNECT_TO_REPOSITORY_ACTION_COMMAND_PREFIX, ""));
			this.mm.queueAsynchronousMessage(new ConnectToThesaurusRepositoryMessage(repositories.get(repositoryIndex)));
		} else if(event.getActionCommand().equals(DISCONNECT_FROM_REPOSITORY_ACTION_COMMAND)) {
			this.mm.queueAsynchronousMessage(new DisconnectFromThesaurusRepositoryMessage());
		} else if(event.getActionCommand().equals(EXIT_APPLICATION_COMMAND)) {
			// Ends the JVM at once; no disconnect message is queued first.
			System.exit(0);
		}
	}
}
