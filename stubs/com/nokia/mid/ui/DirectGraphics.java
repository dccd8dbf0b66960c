// Stand-in for Nokia's UI API on MIDP 2.0: mirrored images, triangles and 4444 ARGB pixels
// drawn through the MIDP 2.0 Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
	// The flip bits are chosen so that each combination is also the MIDP 2.0 transform:
	// 1 = TRANS_MIRROR_ROT180 (vertical), 2 = TRANS_MIRROR (horizontal), 3 = TRANS_ROT180 (both)
	public static final int FLIP_VERTICAL = 1;
	public static final int FLIP_HORIZONTAL = 2;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private Graphics graphics;

	DirectGraphics( Graphics g )
	{
		graphics = g;
	}

	public void drawImage( Image image, int x, int y, int anchor, int manipulation )
	{
		graphics.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), manipulation & 3, x, y, anchor );
	}

	public void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3, int argbColor )
	{
		int color = graphics.getColor();

		graphics.setColor( argbColor & 0xffffff );
		graphics.fillTriangle( x1, y1, x2, y2, x3, y3 );
		graphics.setColor( color );
	}

	public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format )
	{
		int[] argb = new int[ width * height ];

		for( int row = 0; row < height; row++ )
		{
			for( int column = 0; column < width; column++ )
			{
				int pixel = pixels[ offset + row * scanlength + column ];
				int target_x = ( manipulation & FLIP_HORIZONTAL ) != 0 ? width - 1 - column : column;
				int target_y = ( manipulation & FLIP_VERTICAL ) != 0 ? height - 1 - row : row;

				// Each 4-bit channel becomes 8 bits: 0xA -> 0xAA
				argb[ target_y * width + target_x ] = (( pixel & 0xf000 ) << 12 | ( pixel & 0xf00 ) << 8 | ( pixel & 0xf0 ) << 4 | ( pixel & 0xf )) * 0x11;
			}
		}

		// An image rather than Graphics.drawRGB, which MicroEmulator copies in without blending or clip
		graphics.drawImage( Image.createRGBImage( argb, width, height, transparency ), x, y, Graphics.LEFT | Graphics.TOP );
	}
}
