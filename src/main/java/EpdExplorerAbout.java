import java.awt.Component;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Displays the "About EpdExplorer" intro screen. */
public class EpdExplorerAbout
{
	JDialog	aboutDialog;

	public EpdExplorerAbout(Component parentComponent)
	{
		JTextField tf0 = new JTextField("EpdExplorer");
		tf0.setForeground(java.awt.Color.yellow);
		tf0.setOpaque(false);
		tf0.setFont(new Font("Helvetica", 1, 20));
		tf0.setEditable(false);
		tf0.setBorder(null);
		JTextField tf1 = new JTextField("Version 0.91");
		tf1.setOpaque(false);
		tf1.setFont(new Font("Helvetica", 0, 12));
		tf1.setEditable(false);
		tf1.setBorder(null);
		JTextField tf2 = new JTextField("(c) 1999 Jordan Doe");
		tf2.setBackground(java.awt.Color.lightGray);
		tf2.setOpaque(false);
		tf2.setFont(new Font("Helvetica", 0, 12));
		tf2.setEditable(false);
		tf2.setBorder(null);
		JTextField tf3 = new JTextField("DISCLAIMER!");
		tf3.setBackground(java.awt.Color.lightGray);
		tf3.setForeground(java.awt.Color.red);
		tf3.setOpaque(false);
		tf3.setFont(new Font("Helvetica", 1, 14));
		tf3.setEditable(false);
		tf3.setBorder(null);
		JTextArea ta0 = new JTextArea("This software is FREEWARE and is provided on an as-is basis.\nUse at your own risk!  Neither the author, Gathering of\nDevelopers Inc. nor Terminal Reality Inc. are responsble for\nany loss or damages resulting from the use of this program.");
		ta0.setBackground(java.awt.Color.lightGray);
		ta0.setOpaque(false);
		ta0.setFont(new Font("Helvetica", 0, 12));
		ta0.setEditable(false);
		Box verticalBox = new Box(1);
		verticalBox.setBackground(java.awt.Color.lightGray);
		verticalBox.add(tf0);
		verticalBox.add(Box.createVerticalStrut(25));
		verticalBox.add(tf1);
		verticalBox.add(tf2);
		verticalBox.add(Box.createVerticalStrut(25));
		verticalBox.add(tf3);
		verticalBox.add(ta0);
		JOptionPane optionPane = new JOptionPane(verticalBox, -1);
		aboutDialog = optionPane.createDialog(parentComponent, "About EpdExplorer");
		aboutDialog.getContentPane().setBackground(java.awt.Color.lightGray);
		aboutDialog.getContentPane().validate();
	}

	public void show()
	{
		aboutDialog.show();
	}

}
