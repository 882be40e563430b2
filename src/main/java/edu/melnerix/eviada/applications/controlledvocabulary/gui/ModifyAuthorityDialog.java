/*
 * Non-modal dialog for renaming an authority. It shows the current name in a text field; Save
 * sends an UpdateAuthorityMessage carrying the authority before and after the edit through the
 * message manager and closes only if processing succeeds, and Cancel just closes. A failed save
 * leaves the dialog open and queues the error for display.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.applications.controlledvocabulary.ScopeManager;
import edu.melnerix.eviada.shared.applicationmodules.statusbar.DisplayErrorMessage;
import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.cv.messaging.UpdateAuthorityMessage;
import edu.melnerix.eviada.shared.messaging.BitFlagScope;
import edu.melnerix.eviada.shared.messaging.MessageManager;
import edu.melnerix.eviada.shared.messaging.MessageProcessingFailedException;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class ModifyAuthorityDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static final String SAVE = "save";
	private static final String CANCEL = "cancel";

	private MessageManager mm;
	private Authority authority;

	private JTextField nameTextField;

	public ModifyAuthorityDialog(Frame frame, MessageManager mm, Authority authority) throws HeadlessException {
		super(frame, LocalizationHelper.getString(ModifyAuthorityDialog.class, "name"), false);
		this.authority = authority;
		this.mm = mm;

		this.setLayout(new GridBagLayout());

		JLabel authorityLabel = new JLabel(LocalizationHelper.getString(this.getClass(), "authorityLabel"));

		// Minimum and preferred size are both set so the field keeps its 250 by 20 pixels under
		// GridBagLayout when space is short.
		Dimension textFieldDimension = new Dimension(250, 20);
		nameTextField = new JTextField();
		nameTextField.setText(authority.name);
		nameTextField.setBorder(new LineBorder(Color.BLACK, 1));
		nameTextField.setMinimumSize(textFieldDimension);
		nameTextField.setPreferredSize(textFieldDimension);

		JButton save = new JButton(LocalizationHelper.getString(this.getClass(), "saveChangesButton"));
		save.setActionCommand(SAVE);
		save.addActionListener(this);

		JButton cancel = new JButton(LocalizationHelper.getString(this.getClass(), "cancelButton"));
		cancel.setActionCommand(CANCEL);
		cancel.addActionListener(this);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(save);
		buttonPanel.add(cancel);

		this.add(authorityLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 10, 2, 10), 0, 0));
		this.add(nameTextField, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 4, 10), 0, 0));
		this.add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		// Size is set before the location because the centring below reads getWidth and getHeight.
		super.setSize(300, 150);
		super.setResizable(false);
		// Centres the dialog on the frame, which must be non-null: e.g. a frame at x 100 with
		// width 900 gives 100 + (900 - 300) / 2 = 400.
		this.setLocation(frame.getX() + ((frame.getWidth() - this.getWidth()) / 2), frame.getY() + ((frame.getHeight() - this.getHeight()) / 2));
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(SAVE)) {
			// Two clones carry the state before and after the edit; only the second takes the text
			// field's name, sent exactly as typed, empty text included.
			Authority oldAuthority = this.authority.clone();
			Authority newAuthority = this.authority.clone();
			newAuthority.name = nameTextField.getText();

			UpdateAuthorityMessage uam = new UpdateAuthorityMessage(oldAuthority, newAuthority, new BitFlagScope(ScopeManager.AUTHORITY_SCOPE_FLAG));
			try {
				// If processing throws, the two closing lines are skipped, so the user can edit
				// and save again or cancel.
				mm.passSequentialMessage(uam);
				this.setVisible(false);
				this.dispose();
			} catch (MessageProcessingFailedException mpfe) {
				mpfe.printStackTrace();
				mm.queueAsynchronousMessage(new DisplayErrorMessage(mpfe));
			}

		} else if (e.getActionCommand().equals(CANCEL)) {
			this.setVisible(false);
			this.dispose();
		}
	}

}
