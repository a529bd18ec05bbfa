import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/** The main window: menus, and the open EPD in an EpdPanel. */
public class EpdFrame extends JFrame implements ActionListener
{
	Epd			epd;
	EpdPanel	panel;
	JMenuItem	openItem, newItem, saveAsItem, exportItem, exitItem, volumeNameItem, aboutItem;

	public EpdFrame()
	{
		super("EpdExplorer");
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		openItem = addMenuItem(fileMenu, "Open...");
		newItem = addMenuItem(fileMenu, "New from Directory...");
		saveAsItem = addMenuItem(fileMenu, "Save As...");
		exportItem = addMenuItem(fileMenu, "Export...");
		fileMenu.addSeparator();
		exitItem = addMenuItem(fileMenu, "Exit");
		menuBar.add(fileMenu);
		JMenu editMenu = new JMenu("Edit");
		volumeNameItem = addMenuItem(editMenu, "Volume Name...");
		menuBar.add(editMenu);
		JMenu helpMenu = new JMenu("Help");
		aboutItem = addMenuItem(helpMenu, "About EpdExplorer");
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);
	}

	/** Opens the EPD file, or builds a new EPD from the directory. */
	public EpdFrame(String path)
	{
		this();
		open(new File(path));
	}

	/** Handles the menu items. */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == openItem)
		{
			open(chooseFile(JFileChooser.FILES_ONLY, "Open"));
		}
		else if (source == newItem)
		{
			open(chooseFile(JFileChooser.DIRECTORIES_ONLY, "New"));
		}
		else if (source == saveAsItem)
		{
			saveAs();
		}
		else if (source == exportItem && epd != null)
		{
			export(chooseFile(JFileChooser.DIRECTORIES_ONLY, "Export"));
		}
		else if (source == exitItem)
		{
			if (saveChanges())
			{
				System.exit(0);
			}
		}
		else if (source == volumeNameItem)
		{
			editVolumeName();
		}
		else if (source == aboutItem)
		{
			new EpdExplorerAbout(this).show();
		}
	}

	/** Adds a menu item that this frame listens to. */
	private JMenuItem addMenuItem(JMenu menu, String text)
	{
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(this);
		menu.add(item);
		return item;
	}

	/** Lets the user choose a file or directory; returns null if none is chosen. */
	File chooseFile(int mode, String approveText)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(mode);
		if (chooser.showDialog(this, approveText) != JFileChooser.APPROVE_OPTION)
		{
			return null;
		}
		return chooser.getSelectedFile();
	}

	/** Prompts for a new volume name and shows it in the tree. */
	void editVolumeName()
	{
		if (epd != null)
		{
			epd.editVolumeName();
			panel.refreshEpdView();
		}
	}

	/** Exports every file of the EPD to the directory. */
	void export(File dir)
	{
		if (dir == null)
		{
			return;
		}
		panel.syncEpd();
		try
		{
			epd.export(dir);
		}
		catch (IOException e)
		{
			showError(e);
		}
	}

	/** Opens the EPD file, or builds a new EPD from the directory, after offering to save changes. */
	void open(File file)
	{
		// The null check comes first so a cancelled chooser never prompts; saving comes before
		// loading so Cancel keeps the EPD that is open.
		if (file == null || !saveChanges())
		{
			return;
		}
		try
		{
			// If loading fails, epd and panel still hold the EPD that was open.
			epd = new Epd(file);
		}
		catch (IOException e)
		{
			showError(e);
			return;
		}
		if (panel != null)
		{
			// The old panel must go, or it would stay a child of the content pane beside the new
			// one.
			getContentPane().remove(panel);
		}
		panel = new EpdPanel(epd);
		getContentPane().add(panel, BorderLayout.CENTER);
		setTitle("EpdExplorer - " + file.getName());
		// Lays out the new panel in a frame that may already be showing.
		validate();
	}

	/** Lets the user choose a file and saves the EPD to it; returns true if it was saved. */
	boolean saveAs()
	{
		return epd != null && saveAs(chooseFile(JFileChooser.FILES_ONLY, "Save"));
	}

	/** Saves the EPD to the file; returns true if it was saved. */
	boolean saveAs(File file)
	{
		if (file == null)
		{
			return false;
		}
		panel.syncEpd();
		try
		{
			epd.saveAs(file);
		}
		catch (IOException e)
		{
			showError(e);
			return false;
		}
		// The title now names the file saved to.
		setTitle("EpdExplorer - " + file.getName());
		return true;
	}

	/** Offers to save pending changes; returns false if the user cancels. */
	boolean saveChanges()
	{
		if (epd == null)
		{
			return true;
		}
		// Edits still held in the view are written into the EPD first, or they would not count as
		// pending.
		panel.syncEpd();
		if (!epd.changesArePending())
		{
			return true;
		}
		switch (JOptionPane.showConfirmDialog(this, "Save changes to " + epd.getVolumeName() + "?", "EpdExplorer", JOptionPane.YES_NO_CANCEL_OPTION))
		{
			case JOptionPane.YES_OPTION:
				// Yes runs the file chooser; cancelling it returns false, so the caller stops just
				// as on Cancel.
				return saveAs();
			case JOptionPane.NO_OPTION:
				return true;
			// Cancel and closing the dialog both abort.
			default:
				return false;
		}
	}

	/** Shows the error in a message dialog. */
	void showError(IOException e)
	{
		JOptionPane.showMessageDialog(this, e.toString(), "EpdExplorer", JOptionPane.ERROR_MESSAGE);
	}
}
