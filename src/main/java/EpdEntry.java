/** Represents one file within the EPD root directory. */
public class EpdEntry
{
	/**
	 * Name is "DIR\FILE"; the data length is the size written to the directory.
	 */
	String	name;
	byte[]	data;
}
