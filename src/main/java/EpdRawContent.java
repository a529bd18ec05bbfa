/*
 * Shows a raw 8-bit image: the constructor builds a 256-colour model from the palette bytes and
 * treats the data as a square of one-byte pixel indices, and paintComponent draws the result at
 * the top-left corner.
 */
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

public class EpdRawContent extends EpdContent {
	BufferedImage	image;
	int width;
	int height;
	
	public EpdRawContent( byte data[],byte palette[] ) {
		super( data );

		// convert byte data into palette
		byte r [] = new byte[256];
		byte g [] = new byte[256];
		byte b [] = new byte[256];

		// Each palette entry is an RGB triple, so palette must hold at least 768 bytes.
		for (int i=0; i< 256; i++) {
			r[i] = palette[i*3]; 
			g[i] = palette[i*3+1]; 
			b[i] = palette[i*3+2]; 
		}

		IndexColorModel icm = new IndexColorModel(8,256,r,g,b);

		// calculate size of image 
		width = (int)Math.sqrt(data.length);
		height = width;
		// 4096 bytes give 64 by 64, while 4000 bytes give width 63, fail this check and leave
		// image null, so nothing is drawn.
		if (width*height != data.length) {
			return;
		}

		// Load image from data
		int[] a = new int[data.length];
		for (int i=0; i<data.length; i++) {
			a[i] = data[i];
		}
		image = new BufferedImage (width, height, BufferedImage.TYPE_BYTE_INDEXED, 
				icm);
		WritableRaster wr = image.getRaster();
		wr.setPixels(0,0,width,height,a);


		return;
		
	}
	
	public void paintComponent( Graphics g ) {
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D )g;
		
		if (image != null) {
			g2.drawImage(image,0,0,null);
		}
	}
}
