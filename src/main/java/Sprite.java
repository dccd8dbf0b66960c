/*
 * Animates and draws a sprite whose clips are stored in a shared ResourceReader. loadFrame looks
 * up a clip in the GameScreen's name and offset tables and parses each part's timing, offsets and
 * source point. advance steps the animation and computes a clamped draw position. paintAt or
 * paintRenderedAt then read the current part's rectangle lists from the reader and draw them,
 * mirrored around an anchor when the sprite is flipped. Both loading and painting move the
 * reader's cursor, so each paint first seeks back to the part's saved offset.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	private static final int ANCHOR_LEFT_TOP = Graphics.LEFT | Graphics.TOP;

	public int frameIndex;
	public int partCount;
	/**
	 * Length of the per-part arrays. The arrays only grow, so they may be longer than partCount.
	 */
	private int maxPartCount;
	public int x;
	public int y;
	public int drawX;
	public int drawY;
	public int sourceX;
	public int sourceY;
	public String name;
	public int width;
	public int height;
	public int flags;
	public Image image;
	public SpriteRenderer renderer;
	public SpriteRenderer effectRenderer;

	/**
	 * Clamp limits: x is kept within minX to screenW - width - rightPad, and y within minY to
	 * screenH - height - bottomPad.
	 */
	public int minX;
	public int minY;
	public int rightPad;
	public int bottomPad;
	public boolean hitMinX;
	public boolean hitMaxX;
	public boolean hitMinY;
	public boolean hitMaxY;
	public boolean flipX;
	public boolean flipY;

	private ResourceReader reader;
	private int dataOffset;
	public int frameTicks;

	/**
	 * Reader offset of each part's rectangle data, just past the 2-byte count that precedes it.
	 */
	private int[] partDataOffsets;
	private int[] partDurations;
	private int[] partOffsetX;
	private int[] partOffsetY;
	private int[] partSourceX;
	private int[] partSourceY;
	private int[] partFlags;
	/**
	 * Source point of the first part (forward) or the last part (reverse), set by setForward.
	 * Flipped drawing mirrors around this point.
	 */
	private int anchorX;
	private int anchorY;

	public int frameWidth;
	public int frameHeight;

	private boolean forward;
	private boolean animating;

	/**
	 * One flag per group index. Group headers carry a 6-bit index, so 64 entries cover every
	 * value.
	 */
	private boolean partVisible[];

	private GameScreen canvas;

	protected Sprite( GameScreen game, ResourceReader s, String clip, int x, int y, int w, int h, int t )
	{
		canvas = game;
		reader = s;
		this.x = x;
		this.y = y;
		width = w;
	height = h;
	flags = t;

	flipX = false;
	flipY = false;

	maxPartCount = 0;

	partVisible = new boolean[ 64 ];
		for( int i = 0; i < 64; i++ )
			partVisible[ i ] = true;

		// A value of -1000 places the limits far off screen: x may go down to -1000, and up to
		// screenW - width + 1000.
		minX = -1000;
		minY = -1000;
		rightPad = -1000;
		bottomPad = -1000;

		loadFrame( clip );
	}

	public void setPartVisible( int part, boolean visible )
	{
		partVisible[ part ] = visible;
	}
	public boolean isPartVisible( int part )
	{
		return partVisible[ part ];
}
	/**
	 * Switches clips while keeping the sprite in place. With fix_x or fix_y, the current part's
	 * offset is added to the position before the switch, and the new part's offset is subtracted
	 * after it. For example, x = 100 with offset 12 becomes 112; if the new offset is 5, x ends at
	 * 107, and 107 + 5 is again 112.
	 */
	public void moveFrame( String clip, boolean forward, boolean flip_x, boolean flip_y, boolean fix_x, boolean fix_y )
	{
		if( fix_x )
		{
			if( !flipX )
				x += partOffsetX[ frameIndex ];
			else
				x -= partOffsetX[ frameIndex ];
		}
		if( fix_y )
		{
			if( !flipY )
				y += partOffsetY[ frameIndex ];
			else
				y -= partOffsetY[ frameIndex ];
		}

		flipX = flip_x;
		flipY = flip_y;

		// x and y are clamped to the same limits advance uses, before the new clip is loaded.
		if( x < minX )
			x = minX;
		else
		{
			int max_x = canvas.screenW - width - rightPad;
			if( x > max_x )
				x = max_x;
		}
		if( y < minY )
			y = minY;
		else
		{
			int max_y = canvas.screenH - height - bottomPad;
			if( y > max_y )
				y = max_y;
		}

		loadFrame( clip );

		// Adjust offset to new frame
		if( partCount > 1 )
		{
			// Offsets are rebased so that the starting part (first when forward, last when
			// reverse) sits at 0. For example, forward offsets 4, 9, 15 become 0, 5, 11.
			int x_offset = partOffsetX[ 0 ];
			int y_offset = partOffsetY[ 0 ];

			if( !forward )
			{
				x_offset = partOffsetX[ partCount - 1 ];
				y_offset = partOffsetY[ partCount - 1 ];
			}

			for( int i = 0; i < partCount; i++ )
		{
				partOffsetX[ i ] -= x_offset;
				partOffsetY[ i ] -= y_offset;
		}
	}
		setForward( forward );

		if( fix_x )
		{
			if( !flipX )
				x -= partOffsetX[ frameIndex ];
		else
				x += partOffsetX[ frameIndex ];
		}
		if( fix_y )
		{
			if( !flipY )
				y -= partOffsetY[ frameIndex ];
		else
				y += partOffsetY[ frameIndex ];
		}

		// Calling advance with animating false refreshes drawX and drawY for the new part without
		// spending a tick.
		animating = false;
		advance();
		animating = true;
	}

	/**
	 * Searches the canvas.clipCount names for an exact match; an unknown name returns and leaves
	 * the sprite unchanged. Otherwise it resets to part 0 with animation stopped, then reads two
	 * shorts for frame size and a byte for the part count.
	 */
	public void loadFrame( String clip )
	{
		int i;

		for( i = 0; i < canvas.clipCount; i++ )
		{
			if( clip.compareTo( canvas.clipNames[ i ] ) == 0 )
				break;
		}

		if( i == canvas.clipCount )
			return;

		name = clip;

		dataOffset = canvas.clipOffsets[ i ];
		frameIndex = 0;
		animating = false;
		frameTicks = 0;

		reader.setPosition( dataOffset );

		// Set frame width
		frameWidth = reader.readShort();

		// Set frame height
		frameHeight = reader.readShort();

		// Set parts
		partCount = reader.readUnsignedByte();

	// Reserve array memory
		if( partCount > maxPartCount )
		{
			// The arrays are replaced only when this clip has more parts than any earlier clip.
			// Otherwise they are reused, and entries past partCount keep stale values.
			maxPartCount = partCount;

			partDataOffsets = new int[ partCount ];
			partDurations = new int[ partCount ];
			partOffsetX = new int[ partCount ];
			partOffsetY = new int[ partCount ];
			partSourceX = new int[ partCount ];
			partSourceY = new int[ partCount ];
		partFlags = new int[ partCount ];
	}

		int offset = 0;
	int current_flags = 0;

		// Each part record is 10 bytes: a duration byte, four shorts (offset x and y, source x and
		// y) and a flags byte.
		for( i = 0; i < partCount; i++ )
	{
			partDurations[ i ] = reader.readUnsignedByte();  // Duration
			partOffsetX[ i ] = reader.readShort();
			partOffsetY[ i ] = reader.readShort();
			partSourceX[ i ] = reader.readShort();
			partSourceY[ i ] = reader.readShort();
			partFlags[ i ] = reader.readUnsignedByte();

			// Flags of 255 mean the part reuses the previous part's data block and flags. Part 0
			// always records its own block.
			if( i == 0 || partFlags[ i ] != 255 )
			{
				// Set offset and flags
				offset = reader.getPosition() + 2;
				current_flags = partFlags[ i ];
			}

			// Skip sprite definition data
			if( partFlags[ i ] != 255 && partFlags[ i ] != 0 )
			{
				// Flags other than 0 and 255 are followed by a short byte count and that many
				// bytes of rectangle data. The data is skipped here and read back at paint time.
				int count = reader.readShort();
				reader.skip( count );
			}

			partDataOffsets[ i ] = offset;  // Offset of part blocks
			partFlags[ i ] = current_flags;  // Flags of part
	}

		advance();
}
	/**
	 * Restarts from the first part (forward) or the last part (reverse), taking the anchor from
	 * that part. It then steps past zero-duration parts to the first part with a nonzero duration
	 * and loads that duration into frameTicks. For example, forward durations 0, 0, 3 start at
	 * index 2 with 3 ticks.
	 */
	public void setForward( boolean flag )
	{
		forward = flag;
		frameTicks = 0;

		if( forward )
	{
			frameIndex = 0;

			// Set anchor point for flipping
			anchorX = partSourceX[ 0 ];
			anchorY = partSourceY[ 0 ];

			do
		{
				if( partDurations[ frameIndex ] != 0 )
				{
					if( frameIndex < partCount )
						frameTicks = partDurations[ frameIndex ];

					break;
				}

				frameIndex++;
			}
			while( frameIndex < partCount );
	}
		else
		{
			frameIndex = partCount - 1;

			// Set anchor point for flipping
			anchorX = partSourceX[ frameIndex ];
			anchorY = partSourceY[ frameIndex ];

			do
		{
				if( partDurations[ frameIndex ] != 0 )
				{
					if( frameIndex >= 0 )
						frameTicks = partDurations[ frameIndex ];

					break;
				}

				frameIndex--;
			}
			while( frameIndex >= 0 );
		}

		// Refreshes the draw position for the chosen part without spending a tick, then resumes
		// animation.
		animating = false;
		advance();
		animating = true;
	}

	public void pauseAnimation()
	{
		animating = false;
	}

	/**
	 * When animating, spends one tick. Once frameTicks reaches 0, it moves to the next part with a
	 * nonzero duration in the current direction and loads that part's duration. Running past
	 * either end holds on the end part and returns false; otherwise it returns true. On every call
	 * it recomputes the source point and the clamped draw position, and sets the hit flags.
	 */
	public boolean advance()
	{
		boolean next = true;

		if( animating )
		{
			if( --frameTicks <= 0 )
			{
				if( forward )
				{
					// Forward
					frameIndex++;

					if( frameIndex < partCount )
					{
						for( ; frameIndex < partCount; frameIndex++ )
						{
							if( partDurations[ frameIndex ] != 0 )
								break;
						}
					}

					if( frameIndex >= partCount )
					{
						next = false;
						frameIndex = partCount - 1;
					}
					else
						frameTicks = partDurations[ frameIndex ];
				}
				else
				{
					// Reverse
					frameIndex--;

					// Arriving at index 0 skips the search, so part 0 is shown even when its
					// duration is 0. frameTicks then becomes 0, and the next call ends the run.
					if( frameIndex > 0 )
					{
						for( ; frameIndex >= 0; frameIndex-- )
						{
							if( partDurations[ frameIndex ] != 0 )
								break;
						}
					}

					if( frameIndex < 0 )
					{
						next = false;
						frameIndex = 0;
					}
					else
						frameTicks = partDurations[ frameIndex ];
				}
			}
		}

		// Draw position
		drawX = canvas.flipX( x, width, flags );
		drawY = canvas.flipY( y, height, flags );

		// The part's offset is added to the base position from canvas.flipX or flipY, or
		// subtracted when the sprite is mirrored on that axis.
		sourceX = partSourceX[ frameIndex ];
		sourceY = partSourceY[ frameIndex ];

		if( !flipX )
			drawX += partOffsetX[ frameIndex ];
		else
			drawX -= partOffsetX[ frameIndex ];
		if( !flipY )
			drawY += partOffsetY[ frameIndex ];
		else
			drawY -= partOffsetY[ frameIndex ];

		hitMinX = false;
		hitMinY = false;
		hitMaxX = false;
		hitMaxY = false;

		// For example, screenW 240, width 32 and rightPad 0 give max_x = 208, so a drawX of 215
		// becomes 208 and hitMaxX is set.
		if( drawX < minX )
		{
			drawX = minX;
			hitMinX = true;
		}
		else
		{
			int max_x = canvas.screenW - width - rightPad;
			if( drawX > max_x )
			{
				drawX = max_x;
				hitMaxX = true;
			}
		}
		if( drawY < minY )
		{
			drawY = minY;
			hitMinY = true;
		}
		else
		{
			int max_y = canvas.screenH - height - bottomPad;
			if( drawY > max_y )
			{
				drawY = max_y;
				hitMaxY = true;
			}
		}

		return next;
	}

	/**
	 * Walks the current part's group headers. In each header short, bits 10-15 give the group
	 * index and bits 0-9 the rectangle count, so 0x0C05 is group 3 with 5 rectangles. Each
	 * rectangle holds source x, y, width, height and destination x, y. It is clipped to its own
	 * area and drawn with the image shifted so the source point lands on the destination. Hidden
	 * groups are skipped by count times the record size.
	 */
	public void paintAt( Graphics g, int base_x, int base_y )
	{
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics( g );
	short part;

		int x = base_x + drawX;
		int y = base_y + drawY;

		// Process parts
		reader.setPosition( partDataOffsets[ frameIndex ] );
	part = ( short )partFlags[ frameIndex ];

		// If bit 7 is set, rectangle fields are unsigned bytes (6 bytes per rectangle) and the low
		// 7 bits count the groups. If it is clear, fields are signed shorts (12 bytes per
		// rectangle) and the flags value itself is the group count.
		if(( part & 0x80 ) != 0 )
		{
			// Byte-sized entries
			part = ( short )( part & 0x7f );
		
			if( !flipX )
		{
			if( !flipY )
				{
				// No flip
						while( part-- > 0 )
				{
						int data = reader.readShort();
						int item = ( data >> 10 ) & 63;
						int count = ( data ) & 1023;

						if( partVisible[ item ] )
					{
						while( count-- > 0 )
						{
							int srcx = reader.readUnsignedByte();
					int srcy = reader.readUnsignedByte();
					int w = reader.readUnsignedByte();
					int h = reader.readUnsignedByte();
					int dx = reader.readUnsignedByte();
					int dy = reader.readUnsignedByte();

						dx += x;
							dy += y;
							
							g.setClip( dx, dy, w, h );
							g.drawImage( image, dx - srcx, dy - srcy, ANCHOR_LEFT_TOP );
							}
						}
					else
						reader.skip( count * 6 );
					}
	}
			else
			{
				// Flip vertical
					int image_height = image.getHeight();
				// Vertical mirror around apy: a rectangle at offset dy with height h lands at apy
				// - dy - h. Its source row is taken from the far side of the image, because the
				// flipped draw reverses the rows.
				int apy = y + anchorY;

						while( part-- > 0 )
				{
						int data = reader.readShort();
						int item = ( data >> 10 ) & 63;
						int count = ( data ) & 1023;

						if( partVisible[ item ] )
					{
						while( count-- > 0 )
						{
							int srcx = reader.readUnsignedByte();
					int srcy = reader.readUnsignedByte();
					int w = reader.readUnsignedByte();
					int h = reader.readUnsignedByte();
					int dx = reader.readUnsignedByte();
					int dy = reader.readUnsignedByte();

								dy = apy - dy - h;
							srcy = image_height - srcy - h;
								dx += x;

							g.setClip( dx, dy, w, h );
							directGraphics.drawImage( image, dx - srcx, dy - srcy, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_VERTICAL );
						}
					}
					else
						reader.skip( count * 6 );
				}
	}
			}
			else
			{
				// Flip horizontal
				int image_width = image.getWidth();
				// Horizontal mirror example: x 10, anchorX 40, dx 5 and w 8 put the rectangle at
				// 50 - 5 - 8 = 37. With an image width of 100, a source x of 20 maps to 72.
				int apx = x + anchorX;

				if( !flipY )
				{
					// Flip horizontal
					while( part-- > 0 )
					{
						int data = reader.readShort();
				int item = ( data >> 10 ) & 63;
				int count = ( data ) & 1023;

				if( partVisible[ item ] )
					{
						while( count-- > 0 )
						{
							int srcx = reader.readUnsignedByte();
							int srcy = reader.readUnsignedByte();
							int w = reader.readUnsignedByte();
							int h = reader.readUnsignedByte();
							int dx = reader.readUnsignedByte();
							int dy = reader.readUnsignedByte();

							dx = apx - dx - w;
							dy += y;
							srcx = image_width - srcx - w;

							g.setClip( dx, dy, w, h );
							directGraphics.drawImage( image, dx - srcx, dy - srcy, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_HORIZONTAL );
						}
					}
					else
						reader.skip( count * 6 );
					}
		}
		else
		{
					// Flip horizontal & vertical
					int image_height = image.getHeight();
					int apy = y + anchorY;

						while( part-- > 0 )
					{
						int data = reader.readShort();
					int item = ( data >> 10 ) & 63;
					int count = ( data ) & 1023;

					if( partVisible[ item ] )
				{
						while( count-- > 0 )
					{
							int srcx = reader.readUnsignedByte();
					int srcy = reader.readUnsignedByte();
					int w = reader.readUnsignedByte();
					int h = reader.readUnsignedByte();
					int dx = reader.readUnsignedByte();
					int dy = reader.readUnsignedByte();

							dx = apx - dx - w;
						dy = apy - dy - h;
							srcx = image_width - srcx - w;
							srcy = image_height - srcy - h;

								g.setClip( dx, dy, w, h );
							directGraphics.drawImage( image, dx - srcx, dy - srcy, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL );
							}
						}
						else
							reader.skip( count * 6 );
				}
			}
		}
		}
		else
		{
			// Short-sized entries
			if( !flipX )
		{
			if( !flipY )
			{
					// Normal
					while( part-- > 0 )
				{
					// Same layout and mirroring as the byte branch, with every field read as a
					// signed short.
					short data = reader.readShort();
				int item = data >> 10 & 63;
				int count = data & 1023;

					if( partVisible[ item ] )
				{
						while( count-- > 0 )
					{
							int srcx = reader.readShort();
					int srcy = reader.readShort();
					int w = reader.readShort();
					int h = reader.readShort();
					int dx = reader.readShort();
						int dy = reader.readShort();

							dx += x;
						dy += y;

								g.setClip( dx, dy, w, h );
							g.drawImage( image, dx - srcx, dy - srcy, ANCHOR_LEFT_TOP );
						}
					}
					else
						reader.skip( count * 12 );
					}
		}
			else
		{
				// Flip vertical
					int image_height = image.getHeight();
				int apy = y + anchorY;

					while( part-- > 0 )
				{
					short data = reader.readShort();
				int item = data >> 10 & 63;
				int count = data & 1023;

					if( partVisible[ item ] )
				{
						while( count-- > 0 )
					{
							int srcx = reader.readShort();
					int srcy = reader.readShort();
					int w = reader.readShort();
					int h = reader.readShort();
					int dx = reader.readShort();
						int dy = reader.readShort();

							dy = apy - dy - h;
							srcy = image_height - srcy - h;
								dx += x;

								g.setClip( dx, dy, w, h );
							directGraphics.drawImage( image, dx - srcx, dy - srcy, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_VERTICAL );
					}
				}
				else
					reader.skip( count * 12 );
		}
			}
		}
		else
		{
				// Flip horizontal
				int image_width = image.getWidth();
			int apx = x + anchorX;

			if( !flipY )
			{
					// Flip horizontal
					while( part-- > 0 )
			{
				 		short data = reader.readShort();
					int item = data >> 10 & 63;
					int count = data & 1023;

					if( partVisible[ item ] )
				{
						while( count-- > 0 )
					{
							int srcx = reader.readShort();
						int srcy = reader.readShort();
						int w = reader.readShort();
						int h = reader.readShort();
							int dx = reader.readShort();
						int dy = reader.readShort();

							dx = apx - dx - w;
								dy += y;
						srcx = image_width - srcx - w;

								g.setClip( dx, dy, w, h );
							directGraphics.drawImage( image, dx - srcx, dy - srcy, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_HORIZONTAL );
						}
					}
					else
						reader.skip( count * 12 );
					}
				}
				else
				{
					// Flip horizontal & vertical
					int image_height = image.getHeight();
					int apy = y + anchorY;

						while( part-- > 0 )
					{
							short data = reader.readShort();
					int item = data >> 10 & 63;
					int count = data & 1023;

					if( partVisible[ item ] )
				{
						while( count-- > 0 )
					{
							int srcx = reader.readShort();
					int srcy = reader.readShort();
					int w = reader.readShort();
					int h = reader.readShort();
					int dx = reader.readShort();
							int dy = reader.readShort();

							dx = apx - dx - w;
						dy = apy - dy - h;
							srcx = image_width - srcx - w;
							srcy = image_height - srcy - h;

								g.setClip( dx, dy, w, h );
							directGraphics.drawImage( image, dx - srcx, dy - srcy, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL );
					}
						}
						else
							reader.skip( count * 12 );
				}
			}
		}
		}

	}

	public void paint( Graphics g )
	{
		paintAt( g, 0, 0 );
	}

	public int getWidth()
	{
		return frameWidth;
	}

	public int getHeight()
	{
		return frameHeight;
	}

	// Drawing through the renderer

	public void paintRenderedAt( Graphics g, int base_x, int base_y)
	{
		int dx;
	int dy;
	int srcx;
	int srcy;
	int w;
	int h;
	int count;
	int value;
	short part;

		int x = base_x + drawX;
		int y = base_y + drawY;

		// Instead of drawing to g, this sizes the renderer from sourceX and sourceY and clears it.
		// It then passes each visible rectangle to renderer.copyRegion along with effectRenderer,
		// and finally paints the renderer once.
		renderer.setSize( sourceX, sourceY );
	renderer.clear();

	reader.setPosition( partDataOffsets[ frameIndex ] );
		value = partFlags[ frameIndex ];

		// Uses the same entry formats as paintAt: bit 7 selects byte or short fields, and hidden
		// groups are skipped at 6 or 12 bytes per rectangle.
		if(( value & 0x80) != 0 )
		{
			// Byte-sized entries
			count = value & 0x7f;

			while( count-- > 0 )
			{
				part = reader.readShort();
			int item = ( part >> 10 ) & 63;

				value = ( part ) & 1023;

				if( !partVisible[ item ] )
					reader.skip( value * 6 );
				else
				{
				while( value-- > 0 )
				{
					srcx = reader.readUnsignedByte();
						srcy = reader.readUnsignedByte();
					w = reader.readUnsignedByte();
						h = reader.readUnsignedByte();
					dx = reader.readUnsignedByte();
					dy = reader.readUnsignedByte();

						renderer.copyRegion( effectRenderer, dx, dy, w, h, srcx, srcy );
					}
				}
			}
		}
		else
		{
			// Short-sized entries
			count = value;

			while( count-- > 0 )
		{
				part = reader.readShort();
			int item = ( part >> 10 ) & 63;
				value = ( part ) & 1023;

				if( !partVisible[ item ] )
					reader.skip( value * 12 );
				else
			{
					while( value-- > 0 )
				{
					srcx = reader.readShort();
					srcy = reader.readShort();
					w = reader.readShort();
					h = reader.readShort();
					dx = reader.readShort();
						dy = reader.readShort();

						renderer.copyRegion( effectRenderer, dx, dy, w, h, srcx, srcy );
				}
			}
		}
	}

	// On each mirrored axis, the output is shifted by the anchor minus the current source point;
	// for example, anchorX 40 and sourceX 25 move it 15 to the right.
	if( !flipX )
	{
		if( !flipY )
			renderer.paint( g, x, y, GameScreen.FLIP_NONE );
			else
				renderer.paint( g, x, y + ( anchorY - sourceY ), DirectGraphics.FLIP_VERTICAL );
			}
			else
			{
				if( !flipY )
					renderer.paint( g, x + ( anchorX - sourceX ), y, DirectGraphics.FLIP_HORIZONTAL );
			else
				renderer.paint( g, x + ( anchorX - sourceX ), y + ( anchorY - sourceY ), DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL );
		}
	}

	public void paintRendered( Graphics g )
	{
		paintRenderedAt( g, 0, 0 );
	}
}
