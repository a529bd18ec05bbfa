import javax.swing.JPanel;

/**
 * Base panel holding one file's raw bytes; subclasses add the view.
 */
public class EpdContent extends JPanel
{
	boolean	changed;
	byte[]	data;

	public EpdContent(byte[] data)
	{
		this.data = data;
		changed = false;
		setBackground(java.awt.Color.white);
	}

	public byte[] getData()
	{
		return data;
	}

	/** Returns true if any data has been modified. */
	public boolean isChanged()
	{
		return changed;
	}
}
