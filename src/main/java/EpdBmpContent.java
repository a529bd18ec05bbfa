/*
 * Decodes a bitmap from bytes into an 8-bit palette BufferedImage and paints it at the panel's
 * top-left corner. The constructor reads the 14-byte file header and the info header with
 * little-endian helpers, loads the palette, then jumps to the pixel offset and fills the raster
 * one row at a time. If decoding throws an IOException, image stays null and nothing is painted.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EpdBmpContent extends EpdContent
{
	BmpFileHeader		bmfh;
	BmpInfoHeader		bmih;
	BufferedImage		image;

	public EpdBmpContent(byte[] data)
	{
		super(data);
		try
		{
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			bmfh = getFileHeader(is);
			bmih = getInfoHeader(is);
			StringBuffer sb = new StringBuffer();
			sb.append("Bitmap header:\n");
			sb.append("  Size = " + bmfh.size + "\n");
			sb.append("Bitmap info:\n");
			sb.append("  Width  = " + bmih.width + "\n");
			sb.append("  Height = " + bmih.height + "\n");
			sb.append("  Bpp    = " + bmih.bitCount + "\n");
			sb.append("  Imgsize= " + bmih.imageSize + "\n");
			byte colorR[] = new byte[256];
			byte colorG[] = new byte[256];
			byte colorB[] = new byte[256];
			// Skips any info header bytes beyond the 40 parsed ones so the stream sits at the
			// palette.
			is.skip(bmih.infoHeaderSize - 40);
			// A colorsUsed of zero means a full 256-entry palette.
			for (int i = 0; i < (bmih.colorsUsed == 0 ? 256 : bmih.colorsUsed); i++)
			{
				// Palette entries are stored blue, green, red, then one reserved byte that is
				// discarded.
				colorB[i] = (byte) is.read();
				colorG[i] = (byte) is.read();
				colorR[i] = (byte) is.read();
				is.read();
			}
			// With no mark set, reset returns to the start, so skipping bitsOffset lands on the
			// first pixel byte.
			is.reset();
			is.skip(bmfh.bitsOffset);
			// Palette slots not filled above keep their zero bytes and show as black.
			IndexColorModel colorModel = new IndexColorModel(8, 256, colorR, colorG, colorB);
			image = new BufferedImage(bmih.width, bmih.height, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
			WritableRaster raster = image.getRaster();
			int padding = 0;
			// Rows are padded to a multiple of 4 bytes; width 5 gives 5 % 4 = 1 and padding 3, so
			// each row takes 8 bytes.
			if ((bmih.width % 4) != 0)
			{
				padding = 4 - (bmih.width % 4);
			}
			int dataLine[] = new int[bmih.width * bmih.height];
			// Rows are stored bottom-up, so the first row read fills the last image row.
			for (int i = bmih.height - 1; i >= 0; i--)
			{
				for (int j = 0; j < bmih.width; j++)
				{
					dataLine[i * bmih.width + j] = is.read();
				}
				for (int j = 0; j < padding; j++)
				{
					is.read();
				}
			}
			raster.setPixels(0, 0, bmih.width, bmih.height, dataLine);
			// Lets layout managers size the panel to the image.
			setPreferredSize(new Dimension(bmih.width, bmih.height));
		}
		catch (IOException e)
		{
		}
	}

	private byte getByte(InputStream is) throws IOException
	{
		return (byte) is.read();
	}

	BmpFileHeader getFileHeader(ByteArrayInputStream bais) throws IOException
	{
		BmpFileHeader bfh = new BmpFileHeader();
		// Reads two signature bytes, then file size, reserved field and pixel data offset: 2 + 4 +
		// 4 + 4 = 14 bytes.
		bfh.code0 = getByte(bais);
		bfh.code1 = getByte(bais);
		bfh.size = getInt(bais);
		bfh.reserved0 = getInt(bais);
		bfh.bitsOffset = getInt(bais);
		return bfh;
	}

	BmpInfoHeader getInfoHeader(ByteArrayInputStream bais) throws IOException
	{
		BmpInfoHeader bih = new BmpInfoHeader();
		bih.infoHeaderSize = getInt(bais);
		bih.width = getInt(bais);
		bih.height = getInt(bais);
		bih.planes = getShort(bais);
		bih.bitCount = getShort(bais);
		bih.compression = getInt(bais);
		bih.imageSize = getInt(bais);
		bih.xPixelsPerMeter = getInt(bais);
		bih.yPixelsPerMeter = getInt(bais);
		bih.colorsUsed = getInt(bais);
		bih.colorsImportant = getInt(bais);
		return bih;
	}

	private int getInt(InputStream is) throws IOException
	{
		int i = 0;
		for (int j = 0; j < 4; j++)
		{
			// Little-endian: the first byte read is the lowest, and & 0xFF keeps each byte in
			// 0-255.
			i |= (is.read() & 0xFF) << (j * 8);
		}
		return i;
	}

	private int getShort(InputStream is) throws IOException
	{
		int i = 0;
		for (int j = 0; j < 2; j++)
		{
			i |= (is.read() & 0xFF) << (j * 8);
		}
		return i;
	}

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Null when decoding failed.
		if (image != null)
		{
			Graphics2D g2d = (Graphics2D) g;
			g2d.drawImage(image, 0, 0, null);
		}
	}

	class BmpFileHeader
	{
		byte	code0;
		byte	code1;
		int		size;
		int		reserved0;
		int		bitsOffset;
	}

	class BmpInfoHeader
	{
		int	infoHeaderSize;
		int	width;
		int	height;
		int	planes;
		int	bitCount;
		int	compression;
		int	imageSize;
		int	xPixelsPerMeter;
		int	yPixelsPerMeter;
		int	colorsUsed;
		int	colorsImportant;
	}

}
