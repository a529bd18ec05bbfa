/*
 * Builds the About box once in the constructor and shows it on demand. Text fields are made
 * read-only, borderless and transparent so they read as plain labels, and are stacked vertically
 * in a Box with 25-pixel gaps separating the title, the version and notice lines, and the
 * disclaimer. JOptionPane.createDialog wraps the box with an OK button in a modal dialog placed
 * relative to the parent component, so show() blocks until the user closes it and can be called
 * again later.
 */
import java.awt.Component;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Displays the "About EpdExplorer" intro screen. */
public class EpdExplorerAbout
{
	/**
	 * Created once in the constructor; show() reuses it.
	 */
	JDialog	aboutDialog;

	public EpdExplorerAbout(Component parentComponent)
	{
		JTextField titleField = new JTextField("EpdExplorer");
		titleField.setForeground(java.awt.Color.yellow);
		// Transparent so the content pane's light gray shows through.
		titleField.setOpaque(false);
		titleField.setFont(new Font("Helvetica", Font.BOLD, 20));
		titleField.setEditable(false);
		titleField.setBorder(null);
		JTextField versionField = new JTextField("Version 0.91");
		versionField.setOpaque(false);
		versionField.setFont(new Font("Helvetica", Font.PLAIN, 12));
		versionField.setEditable(false);
		versionField.setBorder(null);
		JTextField copyrightField = new JTextField("(c) 1999 Jordan Doe");
		copyrightField.setBackground(java.awt.Color.lightGray);
		copyrightField.setOpaque(false);
		copyrightField.setFont(new Font("Helvetica", Font.PLAIN, 12));
		copyrightField.setEditable(false);
		copyrightField.setBorder(null);
		JTextField disclaimerField = new JTextField("DISCLAIMER!");
		disclaimerField.setBackground(java.awt.Color.lightGray);
		disclaimerField.setForeground(java.awt.Color.red);
		disclaimerField.setOpaque(false);
		disclaimerField.setFont(new Font("Helvetica", Font.BOLD, 14));
		disclaimerField.setEditable(false);
		disclaimerField.setBorder(null);
		JTextArea disclaimerArea = new JTextArea("This software is FREEWARE and is provided on an as-is basis.\nUse at your own risk!  Neither the author, Gathering of\nDevelopers Inc. nor Terminal Reality Inc. are responsble for\nany loss or damages resulting from the use of this program.");
		disclaimerArea.setBackground(java.awt.Color.lightGray);
		disclaimerArea.setOpaque(false);
		disclaimerArea.setFont(new Font("Helvetica", Font.PLAIN, 12));
		disclaimerArea.setEditable(false);
		Box verticalBox = new Box(BoxLayout.Y_AXIS);
		verticalBox.setBackground(java.awt.Color.lightGray);
		verticalBox.add(titleField);
		verticalBox.add(Box.createVerticalStrut(25));
		verticalBox.add(versionField);
		verticalBox.add(copyrightField);
		verticalBox.add(Box.createVerticalStrut(25));
		verticalBox.add(disclaimerField);
		verticalBox.add(disclaimerArea);
		JOptionPane optionPane = new JOptionPane(verticalBox, JOptionPane.PLAIN_MESSAGE);
		aboutDialog = optionPane.createDialog(parentComponent, "About EpdExplorer");
		// This light gray is what shows behind the transparent fields.
		aboutDialog.getContentPane().setBackground(java.awt.Color.lightGray);
		aboutDialog.getContentPane().validate();
	}

	public void show()
	{
		// The dialog is modal, so this call returns only after the user dismisses it.
		aboutDialog.show();
	}

}
