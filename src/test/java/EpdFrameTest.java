/*
 * Exercises EpdExplorer end to end through EpdFrame. Each test writes EPD bytes into a fresh
 * temporary directory, opens them in a frame, selects tree entries, and then checks the view
 * shown, the Epd state, or the files saved or exported. Swing work runs on the event dispatch
 * thread through onEdt. Modal option pane dialogs are answered by a polling thread, which answer
 * must start before the action that shows the dialog. The frame field is shared: open sets it and
 * select reads it, so select needs a frame opened first. Every frame is disposed after each test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of EpdExplorer, run through EpdFrame as the program joins its classes. */
public class EpdFrameTest
{
	/**
	 * JUnit creates a new directory for each test and deletes it afterwards, so EPDs, saves and
	 * exports never meet across tests.
	 */
	@TempDir
	File		tmp;
	/**
	 * Set by open and by aboutShowsDialog. Tests that start through EpdExplorer.main hold no
	 * reference and use showingFrame instead.
	 */
	EpdFrame	frame;

	/**
	 * Disposing every frame makes them stop showing, so showingFrame in the next test cannot pick
	 * up a window left by this one.
	 */
	@AfterEach
	void closeFrames()
	{
		for (Frame f : Frame.getFrames())
		{
			f.dispose();
		}
	}

	/** Builds EPD bytes by the layout: header, directory, then each file and a zero byte. */
	static byte[] epdBytes(String volume, Object... nameAndData)
	{
		// Header is 272 bytes and each directory entry is 80, so the first file's data starts
		// after both. With two files, that is 272 + 160 = 432.
		int n = nameAndData.length / 2;
		int offset = 272 + 80 * n;
		int size = offset;
		for (int i = 0; i < n; i++)
		{
			// Each file is followed by one zero byte. For "one" and "two" at offset 432, size =
			// 432 + 4 + 4 = 440.
			size += ((byte[]) nameAndData[2 * i + 1]).length + 1;
		}
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// Magic takes 4 bytes and the volume name is padded with zeros or cut to 256 bytes, so the
		// count lands at 260. position(272) leaves the rest of the header zero.
		b.put("epd0".getBytes()).put(Arrays.copyOf(volume.getBytes(), 256)).putInt(n).position(272);
		for (int i = 0; i < n; i++)
		{
			byte[] data = (byte[]) nameAndData[2 * i + 1];
			// Name padded to 64 bytes, then size, offset and 8 skipped bytes: 64 + 4 + 4 + 8 = 80
			// per entry. Names longer than 64 bytes are cut.
			b.put(Arrays.copyOf(((String) nameAndData[2 * i]).getBytes(), 64)).putInt(data.length).putInt(offset).position(b.position() + 8);
			// Next offset skips this file's data and its zero byte. "one" at 432 puts the next
			// file at 436.
			offset += data.length + 1;
		}
		for (int i = 0; i < n; i++)
		{
			// Data goes in directory order, which is the order the offsets above were computed in.
			b.put((byte[]) nameAndData[2 * i + 1]).put((byte) 0);
		}
		return b.array();
	}

	/** Writes an EPD file and opens it in a new frame, as the start argument does. */
	EpdFrame open(String name, Object... nameAndData) throws Exception
	{
		File file = new File(tmp, name);
		Files.write(file.toPath(), epdBytes("VOL", nameAndData));
		// Uses the path constructor, as the program's start argument does, and builds the frame on
		// the event thread.
		onEdt(() -> frame = new EpdFrame(file.getPath()));
		return frame;
	}

	/** Selects the entry in the frame's tree and returns the view that it shows. */
	Component select(String... path) throws Exception
	{
		// For each part, the walk descends into the first child whose user object equals it
		// exactly. If none matches, the node stays put and the parent gets selected.
		onEdt(() ->
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) frame.panel.directoryTree.getModel().getRoot();
			for (String part : path)
			{
				for (int i = 0; i < node.getChildCount(); i++)
				{
					if (((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject().equals(part))
					{
						node = (DefaultMutableTreeNode) node.getChildAt(i);
						break;
					}
				}
			}
			frame.panel.directoryTree.setSelectionPath(new TreePath(node.getPath()));
		});
		// Read after the selection task has finished, so the right pane already holds whatever the
		// selection put there.
		return frame.panel.rightScrollPane.getViewport().getView();
	}

	/**
	 * Runs the task on the event thread and waits. Exceptions are carried back and rethrown on the
	 * test thread. Errors such as failed assertions are not caught here; invokeAndWait wraps them
	 * in InvocationTargetException, so the test still fails.
	 */
	static void onEdt(ThrowingRunnable r) throws Exception
	{
		// One-element array, because the lambda can only capture effectively final locals.
		Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				r.run();
			}
			catch (Exception e)
			{
				thrown[0] = e;
			}
		});
		if (thrown[0] != null)
		{
			throw thrown[0];
		}
	}

	/**
	 * Like Runnable, but lets test lambdas call methods that declare checked exceptions.
	 */
	interface ThrowingRunnable
	{
		void run() throws Exception;
	}

	/** Waits for the next option pane dialog, types the input (if any) and chooses the value. */
	static CompletableFuture<JOptionPane> answer(String input, Object value)
	{
		// Completed with the first option pane found. Tests read its option type or initial
		// selection value. It must be started before the action, because the modal dialog keeps
		// that action's onEdt call waiting until it is answered.
		CompletableFuture<JOptionPane> answered = new CompletableFuture<JOptionPane>();
		Thread t = new Thread(() ->
		{
			// Polls every 50 ms for up to 10 seconds. If no dialog appears, the future never
			// completes and the tests' one-second get times out.
			long end = System.currentTimeMillis() + 10000;
			while (!answered.isDone() && System.currentTimeMillis() < end)
			{
				for (Window w : Window.getWindows())
				{
					if (w instanceof JDialog && w.isShowing())
					{
						for (Component c : ((JDialog) w).getContentPane().getComponents())
						{
							// isDone makes sure only the first pane found is answered, even when
							// several are showing.
							if (c instanceof JOptionPane && !answered.isDone())
							{
								JOptionPane pane = (JOptionPane) c;
								// Changed on the event thread. The input is set before the value,
								// because setting the value closes a dialog made by JOptionPane's
								// show methods, and the input is read after that.
								SwingUtilities.invokeLater(() ->
								{
									if (input != null)
									{
										pane.setInputValue(input);
									}
									pane.setValue(value);
								});
								answered.complete(pane);
							}
						}
					}
				}
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		// Daemon, so a thread still polling cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return answered;
	}

	/**
	 * Depth-first search that checks each child before descending into it. Returns the first match
	 * in component order, or null.
	 */
	static <T> T find(Container c, Class<T> type)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
			{
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the first showing EpdFrame, or null when none is showing.
	 */
	static EpdFrame showingFrame()
	{
		for (Frame f : Frame.getFrames())
		{
			if (f instanceof EpdFrame && f.isShowing())
			{
				return (EpdFrame) f;
			}
		}
		return null;
	}

	@Test
	void startsWithMenusAndNoEpd() throws Exception
	{
		EpdExplorer.main(new String[0]);
		EpdFrame f = showingFrame();
		assertEquals("EpdExplorer", f.getTitle());
		assertEquals(3, f.getJMenuBar().getMenuCount());
		assertEquals(null, f.epd);
		onEdt(() ->
		{
			f.saveAsItem.doClick();
			f.exportItem.doClick();
			f.volumeNameItem.doClick();
		});
		assertEquals(null, f.epd);
	}

	@Test
	void startWithEpdFileShowsItsTreeAndEntries() throws Exception
	{
		File file = new File(tmp, "game.epd");
		// Entries are README, PIC, DATA. The expected tree puts TXT, whose entry comes first,
		// before ART, and gives TXT two children. The lower-case size lookup expects names to
		// match regardless of case.
		Files.write(file.toPath(), epdBytes("My Volume", "TXT\\README.TXT", "hello\n".getBytes(), "ART\\PIC.BMP", new byte[3], "TXT\\DATA.BIN", new byte[0]));
		EpdExplorer.main(new String[] { file.getPath() });
		EpdFrame f = showingFrame();
		assertEquals("EpdExplorer - game.epd", f.getTitle());
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) f.panel.directoryTree.getModel().getRoot();
		assertEquals("My Volume", root.getUserObject());
		assertEquals("TXT", root.getChildAt(0).toString());
		assertEquals("ART", root.getChildAt(1).toString());
		assertEquals(2, root.getChildAt(0).getChildCount());
		Epd epd = f.epd;
		assertEquals("epd0", epd.getMagicCode());
		assertEquals(3, epd.getNumOfFiles());
		assertEquals("ART\\PIC.BMP", epd.getFileName(1));
		assertEquals(6, epd.getFileSize("txt\\readme.txt"));
		assertArrayEquals("hello\n".getBytes(), epd.getFile("TXT\\README.TXT"));
		assertEquals(Epd.TEXT_FILE, epd.getFileType(0));
		assertEquals(Epd.BMP_FILE, epd.getFileType(1));
		assertEquals(Epd.BINARY_FILE, epd.getFileType(2));
		assertFalse(epd.changesArePending());
	}

	@Test
	void startWithDirectoryBuildsNewEpdAndAsksVolumeName() throws Exception
	{
		File dir = new File(tmp, "mydata");
		new File(dir, "txt").mkdirs();
		new File(dir, "art").mkdirs();
		Files.write(new File(dir, "txt/readme.txt").toPath(), "hi".getBytes());
		Files.write(new File(dir, "art/a.bin").toPath(), new byte[] { 1, 2 });
		// "TXT\" plus 70 letters plus ".TXT" is longer than the 64-byte name field, so after
		// saving and reopening only its first 64 characters remain.
		Files.write(new File(dir, "txt/" + "l".repeat(70) + ".txt").toPath(), "long".getBytes());
		// Building from a directory asks for a volume name, with the directory's name as the
		// initial value, so the answer has to be ready before main.
		CompletableFuture<JOptionPane> asked = answer("Built", JOptionPane.OK_OPTION);
		EpdExplorer.main(new String[] { dir.getPath() });
		assertEquals("mydata", asked.get(1, TimeUnit.SECONDS).getInitialSelectionValue());
		Epd epd = showingFrame().epd;
		assertEquals("dtxe", epd.getMagicCode());
		assertEquals("Built", epd.getVolumeName());
		assertEquals("ART\\A.BIN", epd.getFileName(0));
		assertEquals("TXT\\README.TXT", epd.getFileName(2));
		assertArrayEquals("hi".getBytes(), epd.getFile(2));
		// A built EPD has not been saved yet, so it counts as changed.
		assertTrue(epd.changesArePending());
		File saved = new File(tmp, "saved.epd");
		epd.saveAs(saved);
		Epd reopened = new Epd(saved);
		assertEquals(("TXT\\" + "L".repeat(70)).substring(0, 64), reopened.getFileName(1));
		assertEquals("TXT\\README.TXT", reopened.getFileName(2));
		assertArrayEquals("hi".getBytes(), reopened.getFile(2));
	}

	@Test
	void textEditMarksTitleWritesBackAndOffersToSave() throws Exception
	{
		open("a.epd", "TXT\\A.TXT", "one".getBytes(), "TXT\\B.TXT", "two".getBytes());
		EpdTextContent text = (EpdTextContent) select("TXT", "A.TXT");
		assertEquals("one", text.textArea.getText());
		onEdt(() ->
		{
			text.textArea.insert("x", 0);
			// Both inserts go at 0, so "y" ends up before "x", giving "yxone".
			text.textArea.insert("y", 0);
		});
		assertEquals("EpdExplorer - a.epd *", frame.getTitle());
		// Selecting another entry is what writes the edited text back into the Epd.
		select("TXT", "B.TXT");
		assertArrayEquals("yxone".getBytes(), frame.epd.getFile("TXT\\A.TXT"));
		assertTrue(frame.epd.changesArePending());

		Epd edited = frame.epd;
		File other = new File(tmp, "b.epd");
		Files.write(other.toPath(), epdBytes("OTHER"));
		// Cancelling the save-changes prompt keeps the edited Epd. Answering No drops the edits
		// and opens the other file.
		CompletableFuture<JOptionPane> asked = answer(null, JOptionPane.CANCEL_OPTION);
		onEdt(() -> frame.open(other));
		assertEquals(JOptionPane.YES_NO_CANCEL_OPTION, asked.get(1, TimeUnit.SECONDS).getOptionType());
		assertSame(edited, frame.epd);
		asked = answer(null, JOptionPane.NO_OPTION);
		onEdt(() -> frame.open(other));
		asked.get(1, TimeUnit.SECONDS);
		assertEquals("OTHER", frame.epd.getVolumeName());
	}

	@Test
	void binaryEntryShowsHexDump() throws Exception
	{
		byte[] data = new byte[17];
		for (int i = 0; i < data.length; i++)
		{
			// i * 15 gives 0x00, 0x0F … 0xF0. Seventeen bytes fill one 16-byte row and leave one
			// byte on the row at offset 0x10.
			data[i] = (byte) (i * 15);
		}
		open("a.epd", "ART\\A.BIN", data);
		EpdBinaryContent view = (EpdBinaryContent) select("ART", "A.BIN");
		assertEquals("00000000  00 0F 1E 2D 3C 4B 5A 69 78 87 96 A5 B4 C3 D2 E1 \n00000010  F0 ", find(view, JTextArea.class).getText());
	}

	@Test
	void bmpEntryShowsPictureBottomUpWithPadding() throws Exception
	{
		// 8-bit BMP: 14-byte file header, 40-byte info header (3 by 2, 256 colours), 1024-byte
		// palette, then two rows of 3 pixels padded to 4 bytes.
		ByteBuffer b = ByteBuffer.allocate(14 + 40 + 1024 + 8).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(14 + 40 + 1024);
		b.putInt(40).putInt(3).putInt(2).putShort((short) 1).putShort((short) 8).putInt(0).putInt(8).putInt(0).putInt(0).putInt(256).putInt(0);
		// Palette ints are 0x00RRGGBB: index 1 red, 2 green, 3 blue.
		b.putInt(0).putInt(0x00FF0000).putInt(0x0000FF00).putInt(0x000000FF).position(14 + 40 + 1024);
		// Positive height means bottom-up rows. {1,2,3} is y = 1 (red, green, blue), and {3,3,1}
		// is y = 0 (blue, blue, red); each row has 1 padding byte.
		b.put(new byte[] { 1, 2, 3, 0, 3, 3, 1, 0 });
		open("a.epd", "ART\\A.BMP", b.array());
		EpdBmpContent view = (EpdBmpContent) select("ART", "A.BMP");
		assertEquals(0xFFFF0000, view.image.getRGB(0, 1));
		assertEquals(0xFF00FF00, view.image.getRGB(1, 1));
		assertEquals(0xFF0000FF, view.image.getRGB(2, 1));
		assertEquals(0xFF0000FF, view.image.getRGB(0, 0));
		assertEquals(0xFFFF0000, view.image.getRGB(2, 0));

		// 108-byte header with 2 colours used, so the palette is 8 bytes. The pixel data begins 2
		// bytes past the palette, at the offset the file header gives.
		b = ByteBuffer.allocate(14 + 108 + 8 + 2 + 8).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(14 + 108 + 8 + 2);
		b.putInt(108).putInt(2).putInt(2).putShort((short) 1).putShort((short) 8).putInt(0).putInt(8).putInt(0).putInt(0).putInt(2).putInt(0);
		b.position(14 + 108).putInt(0x00FF0000).putInt(0x000000FF).position(14 + 108 + 8 + 2);
		// Two rows of 2 pixels plus 2 padding bytes each. Index 0 is red and 1 is blue, so row y =
		// 0 reads red, blue.
		b.put(new byte[] { 0, 1, 0, 0, 0, 1, 0, 0 });
		open("b.epd", "ART\\TWO.BMP", b.array());
		view = (EpdBmpContent) select("ART", "TWO.BMP");
		assertEquals(0xFFFF0000, view.image.getRGB(0, 0));
		assertEquals(0xFF0000FF, view.image.getRGB(1, 0));
	}

	@Test
	void rawEntryShowsPictureThroughPaletteOfSameName() throws Exception
	{
		byte[] palette = new byte[768];
		// The 768 bytes are 256 RGB triples: index 200 gets red at byte 600, and index 1 gets blue
		// at byte 5.
		palette[200 * 3] = (byte) 0xFF;
		palette[1 * 3 + 2] = (byte) 0xFF;
		// sky.raw has an .act entry of the same base name. RAWSEA.RAW has none and is expected to
		// show as binary.
		open("a.epd", "ART\\sky.raw", new byte[] { (byte) 200, 1, 1, 0 }, "ART\\sky.act", palette, "ART\\RAWSEA.RAW", new byte[4]);
		EpdRawContent view = (EpdRawContent) select("ART", "sky.raw");
		assertEquals(2, view.width);
		// Pixels 200, 1, 1, 0 in a 2-wide image: (0,0) red, (1,0) blue, (1,1) index 0, which is
		// black.
		assertEquals(0xFFFF0000, view.image.getRGB(0, 0));
		assertEquals(0xFF0000FF, view.image.getRGB(1, 0));
		assertEquals(0xFF000000, view.image.getRGB(1, 1));
		assertTrue(select("ART", "RAWSEA.RAW") instanceof EpdBinaryContent);
	}

	@Test
	void wavEntryLoadsClipAndPlaysAndStops() throws Exception
	{
		byte[] samples = new byte[800];
		for (int i = 0; i < samples.length; i++)
		{
			// i % 16 * 8 stays within 0 to 120, so every value fits in a signed byte. 800 samples
			// at 8000 Hz last 0.1 s.
			samples[i] = (byte) (i % 16 * 8);
		}
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length), AudioFileFormat.Type.WAVE, wav);
		open("a.epd", "SND\\A.WAV", wav.toByteArray());
		EpdWavContent view = (EpdWavContent) select("SND", "A.WAV");
		assertNotNull(view.clip);
		onEdt(() ->
		{
			view.playButton.doClick();
			// Only checks that playing and then stopping do not throw.
			view.stopButton.doClick();
		});
	}

	@Test
	void saveAsWritesEpdThatOpensAgain() throws Exception
	{
		open("a.epd", "TXT\\A.TXT", "one".getBytes(), "ART\\B.BIN", new byte[] { 0, 1, 2 });
		EpdTextContent text = (EpdTextContent) select("TXT", "A.TXT");
		onEdt(() -> text.textArea.setText("new"));
		File saved = new File(tmp, "saved.epd");
		onEdt(() -> assertTrue(frame.saveAs(saved)));
		assertEquals("EpdExplorer - saved.epd", frame.getTitle());
		onEdt(() -> frame.panel.syncEpd());
		// Saving clears the pending flag once the panel is synced, and the title follows the new
		// file name.
		assertFalse(frame.epd.changesArePending());
		Epd reopened = new Epd(saved);
		assertEquals("VOL", reopened.getVolumeName());
		assertEquals(2, reopened.getNumOfFiles());
		assertArrayEquals("new".getBytes(), reopened.getFile("TXT\\A.TXT"));
		assertArrayEquals(new byte[] { 0, 1, 2 }, reopened.getFile("ART\\B.BIN"));
	}

	@Test
	void exportWritesEachEntryInsideTheDirectoryOnly() throws Exception
	{
		// "..\EVIL.TXT" climbs above the export directory. The test expects it to be written
		// neither there nor above it, leaving just the TXT and ART folders.
		open("a.epd", "TXT\\HELLO.TXT", "hello\n".getBytes(), "ART\\A.BIN", new byte[] { 1, 2 }, "..\\EVIL.TXT", "x".getBytes());
		File out = new File(tmp, "out");
		out.mkdir();
		onEdt(() -> frame.export(out));
		assertArrayEquals("hello\n".getBytes(), Files.readAllBytes(new File(out, "TXT/HELLO.TXT").toPath()));
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(out, "ART/A.BIN").toPath()));
		assertFalse(new File(tmp, "EVIL.TXT").exists());
		assertEquals(2, out.list().length);
	}

	@Test
	void volumeNameShowsInTreeAndIsSaved() throws Exception
	{
		open("a.epd", "TXT\\A.TXT", "one".getBytes());
		// Cancelling keeps the name and leaves nothing pending. The OK answer that follows expects
		// the old name as the prompt's initial value.
		answer(null, JOptionPane.CANCEL_OPTION);
		onEdt(() -> frame.volumeNameItem.doClick());
		assertEquals("VOL", frame.epd.getVolumeName());
		assertFalse(frame.epd.changesArePending());
		CompletableFuture<JOptionPane> asked = answer("Renamed", JOptionPane.OK_OPTION);
		onEdt(() -> frame.volumeNameItem.doClick());
		assertEquals("VOL", asked.get(1, TimeUnit.SECONDS).getInitialSelectionValue());
		assertEquals("Renamed", ((DefaultMutableTreeNode) frame.panel.directoryTree.getModel().getRoot()).getUserObject());
		assertTrue(frame.epd.changesArePending());
		File saved = new File(tmp, "saved.epd");
		onEdt(() -> frame.saveAs(saved));
		assertFalse(frame.epd.changesArePending());
		assertEquals("Renamed", new Epd(saved).getVolumeName());
	}

	@Test
	void aboutShowsDialog() throws Exception
	{
		frame = new EpdFrame();
		// DEFAULT_OPTION closes the About dialog, and the title is read from the window that holds
		// the answered pane.
		CompletableFuture<JOptionPane> shown = answer(null, JOptionPane.DEFAULT_OPTION);
		onEdt(() -> frame.aboutItem.doClick());
		assertEquals("About EpdExplorer", ((JDialog) SwingUtilities.getWindowAncestor(shown.get(1, TimeUnit.SECONDS))).getTitle());
	}
}
