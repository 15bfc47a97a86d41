/*
 * Shows a message in a read-only text area above a centred OK button. Clicking OK disposes the
 * dialog. The constructor sizes the dialog and centres it over the owner.
 */
package com.jalreren.fileapplet;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * message box with an OK button
 */
public class Alert extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1000L;

	public Alert(Frame owner, String message, boolean modal) {
		super(owner, modal);
		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		text.setOpaque(false);
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(text, BorderLayout.CENTER);
		JButton ok = new JButton("OK");
		ok.addActionListener(this);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(ok);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// pack must run after both components are added so the size fits the message text;
		// setLocationRelativeTo then uses that size to centre the dialog.
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e) {
		dispose();
	}
}
