/*
 * Starts the application: applies the platform look and feel, opens the main frame with the
 * command-line path when exactly one argument is given, and exits the JVM when the window closes.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.UIManager;

public class EpdExplorer
{
	public static void main(String[] args)
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			// A failure is only logged; the default look and feel stays in use.
			System.err.println("Error loading Look & Feel : " + e);
		}
		EpdFrame f;
		switch (args.length)
		{
			case 1:
				f = new EpdFrame(args[0]);
				break;

			// No arguments, or more than one, use the no-argument constructor; extra arguments are
			// ignored.
			default:
				f = new EpdFrame();
				break;
		}
		f.addWindowListener(new WindowAdapter()
		{

			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}

		});
		f.setSize(800, 600);
		f.show();
	}
}
