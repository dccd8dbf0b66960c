/*
 * Keeps a sprite as a 4444 ARGB surface, filled from 8-bit palette indices at construction, and
 * draws it through DirectGraphics. copyRegion stamps another renderer's opaque pixels onto it.
 * setSize limits the area that clear wipes and paint draws, and both read rows at the full width
 * as the stride.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class SpriteRenderer
{
	public byte[] pixels;
	public short[] colors;
	public int width;
	public int height;
	public boolean transparent;
	public int colorCount;

	// The picture in 4444 ARGB, alpha 0 where nothing is drawn
	private short[] surface;
	private int areaWidth;
	private int areaHeight;

	protected SpriteRenderer( GameScreen game, int w, int h, boolean t )
	{
		width = w;
		height = h;
		transparent = t;
		surface = new short[ w * h ];
		setSize( w, h );
	}

	protected SpriteRenderer( GameScreen game, byte[] p, short[] c, int w, int h, boolean t, int count )
	{
		this( game, w, h, t );
		pixels = p;
		colors = c;
		colorCount = count;

		// Each index is read unsigned, so byte 0xff picks colors[255]; pixels must hold at least
		// w*h entries.
		for( int i = 0; i < w * h; i++ )
			surface[ i ] = colors[ pixels[ i ] & 0xff ];
	}

	public void setSize( int w, int h )
	{
		areaWidth = w;
		areaHeight = h;
	}

	public void clear()
	{
		for( int y = 0; y < areaHeight; y++ )
			for( int x = 0; x < areaWidth; x++ )
				surface[ y * width + x ] = 0;
	}

	public void copyRegion( SpriteRenderer source, int dx, int dy, int w, int h, int srcx, int srcy )
	{
		for( int y = 0; y < h; y++ )
		{
			for( int x = 0; x < w; x++ )
			{
				short color = source.surface[ ( srcy + y ) * source.width + srcx + x ];

				// Only pixels whose alpha nibble is nonzero are copied, so transparent source
				// pixels leave the destination unchanged.
				if(( color & 0xf000 ) != 0 )
					surface[ ( dy + y ) * width + dx + x ] = color;
			}
		}
	}

	public void paint( Graphics g, int x, int y, int manipulation )
	{
		DirectUtils.getDirectGraphics( g ).drawPixels( surface, transparent, 0, width, x, y, areaWidth, areaHeight, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB );
	}
}
