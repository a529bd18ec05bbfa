/*
 * Shows a byte array as a hex dump in a text area, built once in the constructor: each row starts
 * with the 8-digit hex offset of its first byte, followed by up to 16 bytes as two-digit hex
 * values.
 */
import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JTextArea;

public class EpdBinaryContent extends EpdContent
{
	/**
	 * Lookup indexed by a 4-bit value from 0 to 15.
	 */
	static final char[]	hexDigit	= { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public EpdBinaryContent(byte[] data)
	{
		super(data);
		StringBuffer sb = new StringBuffer();
		int count = 0;
		for (int i = 0; i < data.length; i++)
		{
			// A new row begins every 16 bytes, so row offsets step by 0x10: 00000000, 00000010,
			// and so on.
			if (count == 0)
			{
				sb.append(hexInt(i) + "  ");
			}
			sb.append(hexByte(data[i]) + " ");
			count++;
			if (count == 0x10)
			{
				sb.append('\n');
				count = 0;
			}
		}
		// Empty data gives an empty area; a final partial row has no trailing newline.
		JTextArea textArea = new JTextArea(sb.toString());
		textArea.setFont(new Font("Courier", Font.PLAIN, 14));
		add(textArea, BorderLayout.CENTER);
	}

	/** Return a 2-character hexadecimal value from 0x00 to 0xff. */
	String hexByte(byte b)
	{
		StringBuffer sb = new StringBuffer(2);
		// Masking before shifting drops the sign bits added when the byte is promoted to int; for
		// byte -1 both nibbles are 15, giving FF.
		int b1 = (b & 0xF0) >>> 4;
		int b0 = b & 0xF;
		sb.append(hexDigit[b1]);
		sb.append(hexDigit[b0]);
		return sb.toString();
	}

	/** Return an 8-character hexadecimal value from 0x00000000 to 0xffffffff. */
	String hexInt(int i)
	{
		StringBuffer sb = new StringBuffer(8);
		// The unsigned shift keeps the top nibble within 0-15 even when bit 31 is set.
		int i7 = (i & 0xf0000000) >>> 28;
		int i6 = (i & 0x0f000000) >>> 24;
		int i5 = (i & 0x00f00000) >>> 20;
		int i4 = (i & 0x000f0000) >>> 16;
		int i3 = (i & 0x0000f000) >>> 12;
		int i2 = (i & 0x00000f00) >>> 8;
		int i1 = (i & 0x000000f0) >>> 4;
		int i0 = i & 0x0000000f;
		sb.append(hexDigit[i7]);
		sb.append(hexDigit[i6]);
		sb.append(hexDigit[i5]);
		sb.append(hexDigit[i4]);
		sb.append(hexDigit[i3]);
		sb.append(hexDigit[i2]);
		sb.append(hexDigit[i1]);
		sb.append(hexDigit[i0]);
		return sb.toString();
	}
}
