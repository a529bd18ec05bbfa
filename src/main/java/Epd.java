/*
 * Reads, edits and writes a single-file archive laid out as a 272-byte header, then one 80-byte
 * directory entry per file, then each file's bytes followed by one zero byte. The header holds a
 * 4-byte magic code, a 256-byte zero-padded volume name, a 4-byte little-endian file count and 8
 * zero bytes. The constructor either parses an existing archive with openEpd or gathers files from
 * a directory's subdirectories with newEpd. Both fill the shared content vector of EpdEntry
 * records, whose names have the form DIR\FILE. getTreeModel turns those names into a Swing tree
 * that export walks to write files to disk, and saveAs rebuilds the archive through writeHeader,
 * writeDirectory and writeFiles in that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * Methods for accessing data in an .EPD file.
 */
public class Epd
{
	/** EPD file header is 272 bytes. */
	private static final int		HEADER_SIZE			  = 272;
	/** EPD directory entries are 80 bytes each. */
	private static final int		DIR_ENTRY_SIZE		  = 80;
	/** EPD volume name is 256 characters, including the '\0'. */
	private static final int		VOLUME_NAME_SIZE	  = 256;
	/**
	 * Read from or written as the first header bytes; writeHeader writes its bytes unpadded, so it
	 * must encode to exactly four bytes to keep the header at 272 bytes.
	 */
	String						magicCode;										// 4-character code.
	String						volumeName;
	/**
	 * Ordered list of EpdEntry records; this order is the on-disk directory and data order, and
	 * the indexes taken by getFile, getFileName and updateFile refer to it.
	 */
	Vector						content				= new Vector();
	/**
	 * Set by newEpd, editVolumeName and updateFile; cleared only by openEpd and saveAs.
	 */
	boolean						pendingChanges;
	/**
	 * Type codes returned by getFileType, chosen from the file name's extension.
	 */
	public static final int		INVALID_FILE		  = 0;
	public static final int		BINARY_FILE			  = 1;
	public static final int		TEXT_FILE			  = 2;
	public static final int		BMP_FILE			  = 3;
	public static final int		PALETTE_FILE		  = 4;
	public static final int		RAW_FILE			  = 5;
	public static final int		DATABASE_FILE		  = 6;
	public static final int		WAV_FILE			  = 7;

	/**
	 * Loads the EPD file, or builds a new EPD from a directory.
	 */
	Epd(File epdFile) throws IOException
	{
		// When the path does not exist neither branch runs, leaving magicCode and volumeName null
		// and content empty.
		if (epdFile.exists())
		{
			if (epdFile.isFile())
			{
				openEpd(epdFile);
			}
			else
			{
				// A directory is packed into a new archive held in memory; nothing is written to
				// disk until saveAs.
				newEpd(epdFile);
			}
		}
	}

	/** Add the given directory path to the JTree model. */
	private void addTreeNode(DefaultMutableTreeNode node, String dirPath)
	{
		// Splits at the first backslash only, so each call peels off one directory level; for
		// MAPS\A.TXT the first call finds or creates child MAPS and the recursive call adds leaf
		// A.TXT.
		int slash = dirPath.indexOf('\\');
		if (slash != -1)
		{
			String dir0 = dirPath.substring(0, slash);
			String dirN = dirPath.substring(slash + 1, dirPath.length());
			boolean found = false;
			for (int i = 0; i < node.getChildCount(); i++)
			{
				DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) node.getChildAt(i);
				// Directory names match case-sensitively, and only directory levels are merged; a
				// leaf is always appended, so repeated names give repeated leaves.
				if (((String) childNode.getUserObject()).compareTo(dir0) == 0)
				{
					addTreeNode(childNode, dirN);
					found = true;
					break;
				}
			}
			if (!found)
			{
				DefaultMutableTreeNode newNode = new DefaultMutableTreeNode();
				newNode.setUserObject(dir0);
				node.add(newNode);
				addTreeNode(newNode, dirN);
			}
		}
		else
		{
			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode();
			newNode.setUserObject(dirPath);
			node.add(newNode);
		}
	}

	/** Returns true if there are unresolved changes that should be saved. */
	public boolean changesArePending()
	{
		return pendingChanges;
	}

	/** Prompts the user to edit the volume name. */
	public void editVolumeName()
	{
		editVolumeName(volumeName);
	}

	/** Prompts the user to edit the volume name. */
	public void editVolumeName(String volumeName)
	{
		// The dialog starts with the passed name; a null result means the user cancelled.
		String name = (String) JOptionPane.showInputDialog(JOptionPane.getRootFrame(), "Enter new volume name:", "Enter EPD Volume Name",
				JOptionPane.QUESTION_MESSAGE, null, null, volumeName);
		if (name != null)
		{
			volumeName = name;
			pendingChanges = true;
		}
		// Assigns the field from the parameter, which holds the typed name or, after a cancel, the
		// passed initial value, so newEpd's call sets the volume name to at least the directory
		// name.
		this.volumeName = volumeName;
	}

	/** Exports the EPD file to the specified directory. */
	public void export(File dir) throws IOException
	{
		// Breadth-first order visits each directory node before any node below it, so mkdir runs
		// before files are written into that directory.
		Enumeration enumTreeNodes = ((DefaultMutableTreeNode) getTreeModel().getRoot()).breadthFirstEnumeration();
		while (enumTreeNodes.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumTreeNodes.nextElement();
			if (!node.isRoot())
			{
				TreeNode[] nodePath = node.getPath();
				StringBuffer sbPath = new StringBuffer();
				// The root node (the volume name) is skipped; each later path component becomes
				// one level under dir.
				sbPath.append(dir);
				for (int i = 1; i < nodePath.length; i++)
				{
					sbPath.append(File.separator + nodePath[i]);
				}
				File nodeFile = new File(sbPath.toString());
				// Nodes whose canonical path falls outside dir, for example through a ..
				// component, are skipped rather than written.
				if (!isWithinDirectory(dir, nodeFile))
				{
					continue;
				}
				if (node.isLeaf())
				{
					StringBuffer sbFullPath = new StringBuffer();
					// Rebuilds the entry name as first-level directory plus leaf name, which
					// getFile matches case-insensitively.
					sbFullPath.append(nodePath[1] + "\\" + node);
					FileOutputStream fos = new FileOutputStream(nodeFile);
					try
					{
						fos.write(getFile(sbFullPath.toString()));
					}
					finally
					{
						// Closing in finally releases the file even when the lookup or write
						// throws.
						fos.close();
					}
				}
				else if (!nodeFile.exists())
				{
					// An existing directory is left as it is.
					nodeFile.mkdir();
				}
			}
		}
	}

	/** Returns true if the given file lies below the given directory. */
	private static boolean isWithinDirectory(File dir, File file) throws IOException
	{
		// Canonical paths resolve . and .. components before the prefix comparison.
		String basePath = dir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			// The trailing separator keeps a sibling such as /out2 from matching base /out; it
			// also means dir itself never counts as within.
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/** Gets the specified file data by index number. */
	public byte[] getFile(int index)
	{
		// Returns the entry's own array rather than a copy.
		return ((EpdEntry) content.elementAt(index)).data;
	}

	/** Gets the specified file data by name. */
	public byte[] getFile(String name)
	{
		// The name must match an entry; otherwise getFileIndex's -1 reaches elementAt, which
		// throws ArrayIndexOutOfBoundsException.
		return getFile(getFileIndex(name));
	}

	/** Gets the index number for the specified file name. */
	public int getFileIndex(String name)
	{
		// Linear, case-insensitive search; when names repeat the first match wins.
		for (int i = 0; i < content.size(); i++)
		{
			if (name.compareToIgnoreCase(((EpdEntry) content.elementAt(i)).name) == 0)
			{
				return i;
			}
		}
		return -1;
	}

	/** Gets the name of a specific file. */
	public String getFileName(int index)
	{
		return ((EpdEntry) content.elementAt(index)).name;
	}

	/** Gets the size of the specified file by index number. */
	public int getFileSize(int index)
	{
		return ((EpdEntry) content.elementAt(index)).data.length;
	}

	/** Gets the size of the specified file by name. */
	public int getFileSize(String name)
	{
		return getFileSize(getFileIndex(name));
	}

	/** Gets the type of a specific file. */
	public int getFileType(int index)
	{
		String s = ((EpdEntry) content.elementAt(index)).name;
		// Takes the text after the last dot; with no dot lastIndexOf gives -1, so the whole name
		// is the extension. Example: MAPS\SKY.BMP yields BMP and so BMP_FILE.
		String ext = s.substring(s.lastIndexOf('.') + 1, s.length());
		if (ext.compareToIgnoreCase("DBT") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("RIO") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("SVH") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("VEH") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("FCS") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("NGN") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("SFX") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("NDL") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("MAP") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("PNL") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("ARM") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("CKL") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("480") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("600") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("624") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("768") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("VOL") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("KLP") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("PRP") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("IFR") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("FPM") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("TXT") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("AL2") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("REF") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("TEX") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("TYP") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("SIT") == 0)
		{
			return TEXT_FILE;
		}
		else if (ext.compareToIgnoreCase("WAV") == 0)
		{
			return WAV_FILE;
		}
		else if (ext.compareToIgnoreCase("BMP") == 0)
		{
			return BMP_FILE;
		}
		else if (ext.compareToIgnoreCase("RAW") == 0)
		{
			return RAW_FILE;
		}
		// Any extension not listed above, including an empty one, is treated as binary.
		return BINARY_FILE;
	}

	/** Gets the type of the specified file by name. */
	public int getFileType(String name)
	{
		// Same precondition as getFile(String): the name must exist.
		return getFileType(getFileIndex(name));
	}

	/** Gets the EPD magic code. */
	public String getMagicCode()
	{
		return magicCode;
	}

	/** Returns the number of files in the EPD. */
	public int getNumOfFiles()
	{
		return content.size();
	}

	/** Constructs a tree model from the EPD directory. */
	public TreeModel getTreeModel()
	{
		// A fresh model is built from the current content on every call; the root node shows the
		// volume name.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		root.setUserObject(volumeName);
		DefaultTreeModel treeModel = new DefaultTreeModel(root);
		for (int i = 0; i < content.size(); i++)
		{
			addTreeNode(root, ((EpdEntry) content.elementAt(i)).name);
		}
		return treeModel;
	}

	/** Gets the EPD volume name. */
	public String getVolumeName()
	{
		return volumeName;
	}

	/** Create a new EPD from the specified directory tree. */
	private void newEpd(File dir) throws IOException
	{
		// listFiles returns null when dir cannot be listed, leaving the archive empty and its
		// fields unset.
		File[] rootDir = dir.listFiles();
		if (rootDir == null)
		{
			return;
		}
		// Sorting by path fixes the entry order, and with it the on-disk directory order,
		// regardless of listing order.
		Arrays.sort(rootDir);
		File[][] subDir = new File[rootDir.length][];
		for (int i = 0; i < rootDir.length; i++)
		{
			// Plain files at the top level give null here and are skipped below; only files one
			// level down are packed.
			subDir[i] = rootDir[i].listFiles();
			if (subDir[i] == null)
			{
				continue;
			}
			Arrays.sort(subDir[i]);
		}
		// Every archive built from a directory gets this four-character magic code.
		magicCode = "dtxe";
		editVolumeName(dir.getName());
		for (int i = 0; i < rootDir.length; i++)
		{
			if (subDir[i] == null)
			{
				continue;
			}
			for (int j = 0; j < subDir[i].length; j++)
			{
				File file = subDir[i][j];
				// Deeper subdirectories are not descended into.
				if (file.isDirectory())
				{
					continue;
				}
				EpdEntry entry = new EpdEntry();
				// Names are upper-cased and joined with a backslash on every platform, so
				// maps/sky.bmp becomes MAPS\SKY.BMP.
				entry.name = (rootDir[i].getName() + "\\" + file.getName()).toUpperCase();
				entry.data = new byte[(int) file.length()];
				FileInputStream fis = new FileInputStream(file);
				fis.read(entry.data);
				fis.close();
				content.addElement(entry);
			}
		}
		// Marked pending because the new archive exists only in memory.
		pendingChanges = true;
	}

	/**
	 * Loads the EPD file.
	 */
	private void openEpd(File epdFile) throws IOException
	{
		FileInputStream fis = new FileInputStream(epdFile);
		byte header[] = new byte[HEADER_SIZE];
		// Reads the whole fixed header up front and parses it from memory.
		fis.read(header, 0, header.length);
		ByteArrayInputStream bais = new ByteArrayInputStream(header);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 4; i++)
		{
			sb.append((char) bais.read());
		}
		magicCode = sb.toString();
		sb = new StringBuffer();
		// Reads name bytes up to the first zero, one byte per char.
		for (int i = 0; i < VOLUME_NAME_SIZE; i++)
		{
			byte ch = (byte) bais.read();
			if (ch == 0)
			{
				break;
			}
			sb.append((char) ch);
		}
		volumeName = sb.toString();
		// Moves to header offset 260, where the file count starts. Example: for name ABC, 4 bytes
		// (3 characters and the terminator) were read and 256 - 3 - 1 = 252 are skipped.
		bais.skip(VOLUME_NAME_SIZE - volumeName.length() - 1);
		int numOfFiles = 0;
		for (int i = 0; i < 4; i++)
		{
			// Little-endian assembly: bytes 10 02 00 00 give 0x0210 = 528 files.
			numOfFiles |= (bais.read() & 0xFF) << (i * 8);
		}
		byte entry[] = new byte[DIR_ENTRY_SIZE];
		for (int i = 0; i < numOfFiles; i++)
		{
			// Directory entries follow the header back to back, one 80-byte record per file.
			fis.read(entry, 0, entry.length);
			bais = new ByteArrayInputStream(entry);
			EpdEntry curEntry = new EpdEntry();
			sb = new StringBuffer();
			// The first 64 bytes of an entry hold the zero-terminated name.
			for (int j = 0; j < (DIR_ENTRY_SIZE - 16); j++)
			{
				byte ch = (byte) bais.read();
				if (ch == 0)
				{
					break;
				}
				sb.append((char) ch);
			}
			curEntry.name = sb.toString();
			// Lands on entry offset 64, where the 4-byte size and then the 4-byte offset follow.
			bais.skip((DIR_ENTRY_SIZE - 16) - sb.length() - 1);
			int fileSize = 0;
			for (int j = 0; j < 4; j++)
			{
				fileSize |= (bais.read() & 0xFF) << (j * 8);
			}
			// Only the buffer is allocated here; data is read in a second pass once the whole
			// directory is parsed.
			curEntry.data = new byte[fileSize];
			int fileOffset = 0;
			for (int j = 0; j < 4; j++)
			{
				fileOffset |= (bais.read() & 0xFF) << (j * 8);
			}
			content.addElement(curEntry);
		}
		// Data blocks are read in directory order, each followed by one separator byte that is
		// discarded, matching the layout writeFiles produces.
		for (int i = 0; i < content.size(); i++)
		{
			fis.read(((EpdEntry) content.elementAt(i)).data);
			fis.read();
		}
		fis.close();
		pendingChanges = false;
	}

	/** Saves the EPD file. */
	public void saveAs(File epdFile) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(epdFile);
		try
		{
			// Order matters: writeDirectory computes offsets assuming data starts right after the
			// header and all directory entries.
			writeHeader(fos);
			writeDirectory(fos);
			writeFiles(fos);
		}
		finally
		{
			fos.close();
		}
		// Cleared only once the stream has closed without an exception.
		pendingChanges = false;
	}

	/** Replaces the data of the specified file. */
	public void updateFile(int index, byte[] data)
	{
		// OR-ing keeps an earlier pending change; replacing data with equal bytes does not mark
		// the archive changed.
		pendingChanges |= !Arrays.equals(getFile(index), data);
		((EpdEntry) content.elementAt(index)).data = data;
	}

	/** Writes the directory to the EPD file. */
	private void writeDirectory(FileOutputStream fos) throws IOException
	{
		// Offset of the first data block. Example: with 2 entries of 10 and 20 bytes, the first
		// offset is 272 + 2*80 = 432 and the second 432 + 10 + 1 = 443.
		int indexStart = HEADER_SIZE + content.size() * DIR_ENTRY_SIZE;
		for (int i = 0; i < content.size(); i++)
		{
			EpdEntry entry = (EpdEntry) content.elementAt(i);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(DIR_ENTRY_SIZE);
			// Bytes use the platform default charset; names over 64 bytes are truncated, and a
			// name of exactly 64 bytes is stored with no terminator.
			byte[] fname = entry.name.getBytes();
			fname = Arrays.copyOf(fname, Math.min(fname.length, DIR_ENTRY_SIZE - 16));
			baos.write(fname);
			for (int j = fname.length; j < (DIR_ENTRY_SIZE - 16); j++)
			{
				baos.write(0);
			}
			// Size then offset, each as four little-endian bytes, mirroring how openEpd reads
			// them.
			int filesize = entry.data.length;
			for (int j = 0; j < 4; j++)
			{
				baos.write((byte) (filesize >>> (j * 8) & 0xFF));
			}
			for (int k = 0; k < 4; k++)
			{
				baos.write((byte) (indexStart >>> (k * 8) & 0xFF));
			}
			// The +1 accounts for the zero byte writeFiles appends after each block.
			indexStart += filesize + 1;
			// Eight zero bytes fill the entry to 80: 64 + 4 + 4 + 8.
			for (int k = 0; k < 8; k++)
			{
				baos.write(0);
			}
			baos.writeTo(fos);
		}
	}

	/** Writes the individual files to the EPD file. */
	private void writeFiles(FileOutputStream fos) throws IOException
	{
		for (int i = 0; i < content.size(); i++)
		{
			fos.write(getFile(i));
			// Separator byte after each block; openEpd skips it and writeDirectory counts it in
			// the offsets.
			fos.write(0);
		}
	}

	/** Writes the EPD header and volume name. */
	private void writeHeader(FileOutputStream fos) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(HEADER_SIZE);
		baos.write(magicCode.getBytes());
		byte[] name = volumeName.getBytes();
		// Capped at 255 bytes so at least one zero terminator remains in the 256-byte field.
		name = Arrays.copyOf(name, Math.min(name.length, VOLUME_NAME_SIZE - 1));
		baos.write(name);
		for (int i = name.length; i < VOLUME_NAME_SIZE; i++)
		{
			baos.write(0);
		}
		int fileCount = content.size();
		for (int i = 0; i < 4; i++)
		{
			baos.write((byte) (fileCount >>> (i * 8) & 0xFF));
		}
		// Zero bytes complete the header: 4 + 256 + 4 + 8 = 272.
		for (int i = 0; i < 8; i++)
		{
			baos.write(0);
		}
		baos.writeTo(fos);
	}

}
