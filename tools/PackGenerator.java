// Writes the game's data pack (b.vth, c.vth, d0.vth, e0.vth) into src/main/resources, in the format
// that GameScreen and ResourceReader read. Every picture is a blank placeholder of one flat colour;
// only the glyph strips (fonts FS1 and FB1, card ranks CF and suits CC) are drawn from a standard
// typeface. Texts come from tools/texts/en.txt and de.txt.
// Run from the project's root: java tools/PackGenerator.java

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Every add method appends to the static streams below, and the four files are written only at the
 * end of main, after all of them have run.
 */
public class PackGenerator
{
	static final String OUT = "src/main/resources/";

	static ByteArrayOutputStream index = new ByteArrayOutputStream();
	/**
	 * Bodies of c.vth, d0.vth and e0.vth; each entry in the lists below holds a name and the byte
	 * offset of one body within these streams.
	 */
	static ByteArrayOutputStream palettes = new ByteArrayOutputStream();
	static ByteArrayOutputStream images = new ByteArrayOutputStream();
	static ByteArrayOutputStream chunks = new ByteArrayOutputStream();
	static ByteArrayOutputStream paletteList = new ByteArrayOutputStream();
	static ByteArrayOutputStream imageList = new ByteArrayOutputStream();
	static ByteArrayOutputStream chunkList = new ByteArrayOutputStream();
	static int paletteCount, imageCount, chunkCount;

	// Every character of the texts, plus printable ASCII; '{' and '}' are the scroll arrows
	static String charset = "";

	public static void main( String[] args ) throws Exception
	{
		// Each row holds a text file stem, a chunk name and a label slot; slot times four is the
		// first label index, so en fills labels 0-3 and de fills 8-11.
		String[][] languages = { { "en", "T_EN", "0" }, { "de", "T_DE", "2" } };
		String[] labels = new String[ 28 ];

		// Seeds the font charset with '!' to '~'; space is left out, since the font chunk stores a
		// separate space width.
		for( int c = 33; c < 127; c++ )
			charset += ( char )c;

		for( String[] language : languages )
		{
			ByteArrayOutputStream table = new ByteArrayOutputStream();
			int count = 0;

			for( String line : Files.readAllLines( Paths.get( "tools/texts/" + language[ 0 ] + ".txt" ), StandardCharsets.UTF_8 ) )
			{
				if( line.isEmpty() || line.startsWith( "#" ) )
					continue;

				// Fields are tab-separated: an L line carries four labels in fields 1-4, and any
				// other line carries three numbers and a text.
				String[] field = line.split( "\t" );

				if( field[ 0 ].equals( "L" ) )
				{
					for( int i = 0; i < 4; i++ )
						labels[ Integer.parseInt( language[ 2 ] ) * 4 + i ] = field[ i + 1 ];
				}
				else
				{
					// Fields go out in the order 1, 0, 2, one byte each, so only the low 8 bits of
					// each number survive.
					table.write( Integer.parseInt( field[ 1 ] ) );
					table.write( Integer.parseInt( field[ 0 ] ) );
					table.write( Integer.parseInt( field[ 2 ] ) );
					writeString( table, field[ 3 ] );
					count++;
				}
			}

			// The record count is prefixed afterwards as a single byte, so one language holds up
			// to 255 records.
			byte[] data = table.toByteArray();
			table.reset();
			table.write( count );
			table.write( data );
			addChunk( language[ 1 ], table.toByteArray() );
		}

		ByteArrayOutputStream label_chunk = new ByteArrayOutputStream();
		for( String label : labels )
			writeString( label_chunk, label == null ? "" : label );
		addChunk( "L", label_chunk.toByteArray() );

		// Fonts: white text, yellow highlight
		addFont( "FS", new Font( "DejaVu Sans", Font.PLAIN, 10 ), 12, 3 );
		addFont( "FB", new Font( "DejaVu Sans", Font.BOLD, 11 ), 13, 4 );

		// Colours: background, band, text, border, highlight, accent
		ByteArrayOutputStream colors = new ByteArrayOutputStream();
		for( int color : new int[] { 0x003300, 0x002200, 0xffffff, 0x660000, 0xffcc00, 0x00aa00 } )
			writeInt( colors, color );
		addChunk( "C", colors.toByteArray() );

		addChunk( "MMENU", midi( 60 ) );
		addChunk( "MINGAME", midi( 64 ) );
		addChunk( "MWIN", midi( 72 ) );
		addChunk( "MLOSE", midi( 48 ) );
		addChunk( "WSEL", wav( 880 ) );
		addChunk( "WCASH", wav( 1320 ) );

		addFlat( "VIVID_LOGO", 120, 60, 0x3366cc );
		addFlat( "LEONIZER", 140, 40, 0xcc9900 );
		addFlat( "TS", 176, 208, 0x004400 );
		addFlat( "TST", 176, 30, 0x002200 );
		addFlat( "BG", 16, 16, 0x003300 );
		addFlat( "AR", 16, 16, 0xffcc00 );
		addFlat( "ML1", 120, 30, 0x660000 );
		addFlat( "ML2", 80, 50, 0xffcc00 );
		addFlat( "G01", 176, 208, 0x2e5e8c );
		addFlat( "G02", 176, 208, 0x7a3e8c );
		addFlat( "G03", 176, 208, 0x8c5a2e );
		addFlat( "PB", 60, 28, 0x333366 );
		addFlat( "PC", 60, 28, 0x333366 );
		addFlat( "PP", 44, 34, 0x333366 );
		addFlat( "BSL", 3, 17, 0x993300 );
		addFlat( "BSC", 8, 17, 0x993300 );
		addFlat( "BSR", 3, 17, 0x993300 );
		addFlat( "BNL", 3, 17, 0x334455 );
		addFlat( "BNC", 8, 17, 0x334455 );
		addFlat( "BNR", 3, 17, 0x334455 );
		addFlat( "ICONS", 16, 16, 0x808080 );

		// Card back (blue) and face (white) side by side
		byte[] card = new byte[ 48 * 34 ];
		// Byte i lies in column i % 48, so columns 0-23 take index 0 (back) and 24-47 take index 1
		// (face); byte 50 is column 2, the back.
		for( int i = 0; i < card.length; i++ )
			card[ i ] = ( byte )( i % 48 < 24 ? 0 : 1 );
		addImage( "CA", 48, 34, card, new int[] { 0x203080, 0xffffff }, false );

		// Suits stacked: spades, hearts (red), diamonds (red), clubs
		Font suit_font = new Font( "DejaVu Sans", Font.PLAIN, 10 );
		// Four 9x9 cells are stacked, with cell s starting at byte s * 81; index 0 is transparent,
		// 1 black, and 2 red for hearts and diamonds.
		byte[] suits = new byte[ 9 * 36 ];
		String suit_glyphs = "\u2660\u2665\u2666\u2663";
		for( int s = 0; s < 4; s++ )
		{
			boolean[] on = glyph( suit_font, suit_glyphs.charAt( s ), 9, 9, 8 );
			for( int i = 0; i < 81; i++ )
				if( on[ i ] )
					suits[ s * 81 + i ] = ( byte )( s == 1 || s == 2 ? 2 : 1 );
		}
		addImage( "CC", 9, 36, suits, new int[] { 0, 0x000000, 0xa52a29 }, true );

		// Ranks stacked: A J Q K 0 1 2 ... 9; the glyph is the transparent part over a white face,
		// raised where it would reach below its cell (the hook of J)
		Font rank_font = new Font( "DejaVu Sans", Font.BOLD, 9 );
		String ranks = "AJQK0123456789";
		byte[] rank_pixels = new byte[ 7 * 10 * 14 ];
		for( int r = 0; r < 14; r++ )
		{
			// Pixel bounds are measured at baseline 9; when the glyph's bottom, bounds.y +
			// bounds.height, passes row 10, the baseline is lifted by the excess, so a bottom of
			// 12 draws at baseline 7.
			Rectangle bounds = rank_font.createGlyphVector( new FontRenderContext( null, false, false ), ranks.substring( r, r + 1 ) ).getPixelBounds( null, 0, 9 );
			boolean[] on = glyph( rank_font, ranks.charAt( r ), 7, 10, 9 - Math.max( 0, bounds.y + bounds.height - 10 ) );
			// Inverted: glyph pixels take index 0 (transparent) and the rest take index 1 (white);
			// cell r fills bytes r * 70 onward of the 7x140 strip.
			for( int i = 0; i < 70; i++ )
				rank_pixels[ r * 70 + i ] = ( byte )( on[ i ] ? 0 : 1 );
		}
		addImage( "CF", 7, 140, rank_pixels, new int[] { 0, 0xffffff }, true );

		// Each count goes out as two little-endian bytes before its name list: palettes, images,
		// an empty clip list, then chunks, and after them the fixed settings.
		index.write( paletteCount );
		index.write( paletteCount >> 8 );
		index.write( paletteList.toByteArray() );
		index.write( imageCount );
		index.write( imageCount >> 8 );
		index.write( imageList.toByteArray() );
		index.write( 0 );                 // no clips
		index.write( 0 );
		index.write( chunkCount );
		index.write( chunkCount >> 8 );
		index.write( chunkList.toByteArray() );
		index.write( 2 );                 // scale: 176x208
		index.write( 5 );                 // entries per records table
		index.write( 5 );                 // name length
		writeString( index, "Blackjack" );
		index.write( 1 );                 // records tables
		writeShort( index, 9 );           // settings
		writeShort( index, 176 );
		writeShort( index, 208 );
		index.write( 20 );                // frames a second
		writeString( index, "" );
		writeString( index, "" );
		writeString( index, "" );

		write( "b.vth", index );
		write( "c.vth", palettes );
		write( "d0.vth", images );
		write( "e0.vth", chunks );
	}

	static void write( String name, ByteArrayOutputStream data ) throws Exception
	{
		try( FileOutputStream out = new FileOutputStream( OUT + name ) )
		{
			data.writeTo( out );
		}
	}

	/**
	 * Little-endian: write keeps the low 8 bits of its argument, so 176 becomes B0 00; writeInt24
	 * and writeInt extend this to 3 and 4 bytes.
	 */
	static void writeShort( ByteArrayOutputStream out, int value )
	{
		out.write( value );
		out.write( value >> 8 );
	}

	static void writeInt24( ByteArrayOutputStream out, int value )
	{
		writeShort( out, value );
		out.write( value >> 16 );
	}

	static void writeInt( ByteArrayOutputStream out, int value )
	{
		writeInt24( out, value );
		out.write( value >> 24 );
	}

	// Characters stored as 255 - c, ended by 0
	static void writeString( ByteArrayOutputStream out, String text )
	{
		for( char c : text.toCharArray() )
		{
			// Code 255 is refused as well, because 255 - 255 would be 0, the terminator.
			if( c > 254 )
				throw new IllegalArgumentException( "not in ISO-8859-1: " + text );
			// New characters join the charset so the fonts get a glyph for them; this is why the
			// texts are encoded before addFont runs.
			if( charset.indexOf( c ) < 0 )
				charset += c;
			out.write( 255 - c );
		}
		out.write( 0 );
	}

	static void addChunk( String name, byte[] data ) throws Exception
	{
		// A list entry is the name, a 3-byte offset into e0.vth and a 0 byte; the offset is taken
		// before the body is added, so it points at the body's length prefix.
		writeString( chunkList, name );
		writeInt24( chunkList, chunks.size() );
		chunkList.write( 0 );
		writeInt24( chunks, data.length );
		chunks.write( data );
		chunkCount++;
	}

	static void addPalette( String name, int[] colors )
	{
		writeString( paletteList, name );
		writeShort( paletteList, palettes.size() );
		for( int color : colors )
			writeShort( palettes, ( color >> 19 & 31 ) | ( color >> 11 & 31 ) << 5 | ( color >> 3 & 31 ) << 10 );
		paletteCount++;
	}

	static void addFlat( String name, int width, int height, int color ) throws Exception
	{
		addImage( name, width, height, new byte[ width * height ], new int[] { color }, false );
	}

	// An 8-bit indexed image: header, then the zlib stream of its scanlines and the CRC-32 of "IDAT" + stream
	static void addImage( String name, int width, int height, byte[] pixels, int[] colors, boolean transparent ) throws Exception
	{
		// Each scanline is preceded by filter byte 0, PNG's None filter, so the rows inflate back
		// to the raw indices.
		ByteArrayOutputStream scanlines = new ByteArrayOutputStream();
		for( int y = 0; y < height; y++ )
		{
			scanlines.write( 0 );
			scanlines.write( pixels, y * width, width );
		}

		Deflater deflater = new Deflater( Deflater.BEST_COMPRESSION );
		deflater.setInput( scanlines.toByteArray() );
		deflater.finish();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 4096 ];
		while( !deflater.finished() )
			stream.write( buffer, 0, deflater.deflate( buffer ) );

		CRC32 crc = new CRC32();
		crc.update( "IDAT".getBytes( StandardCharsets.US_ASCII ) );
		crc.update( stream.toByteArray() );
		// The cast keeps all 32 CRC bits, which are written most-significant first below, unlike
		// the little-endian fields around them.
		int value = ( int )crc.getValue();

		writeString( imageList, name );
		writeInt24( imageList, images.size() );
		imageList.write( 0 );
		imageCount++;

		// The header holds width and height as two bytes each, then bit depth 8, the highest
		// palette index, the transparency flag, and the stream length plus 4 as three bytes.
		writeShort( images, width );
		writeShort( images, height );
		images.write( 8 );
		images.write( colors.length - 1 );
		images.write( transparent ? 1 : 0 );
		writeInt24( images, stream.size() + 4 );
		stream.writeTo( images );
		images.write( value >> 24 );
		images.write( value >> 16 );
		images.write( value >> 8 );
		images.write( value );

		// The palette takes the image's own name; addFont adds one more palette, so palette and
		// image counts can differ.
		addPalette( name, colors );
	}

	// A glyph's pixels in a width x height cell, drawn left-aligned on the baseline without smoothing
	static boolean[] glyph( Font font, char c, int width, int height, int baseline )
	{
		BufferedImage cell = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = cell.createGraphics();
		g.setFont( font );
		g.setColor( Color.WHITE );
		g.drawString( String.valueOf( c ), 0, baseline );
		g.dispose();

		boolean[] on = new boolean[ width * height ];
		// Pixel i is read at column i % width and row i / width, and counts as set when its alpha
		// exceeds 127.
		for( int i = 0; i < on.length; i++ )
			on[ i ] = ( cell.getRGB( i % width, i / width ) >>> 24 ) > 127;
		return on;
	}

	// Chunk: space width, line height, (char, width) pairs ended by 0xFF; image name1 in palettes
	// name1 (white) and name2 (yellow), glyph k in row k
	static void addFont( String name, Font font, int line_height, int space_width ) throws Exception
	{
		// Every cell is as wide as the widest advance in the charset, measured through glyphOf so
		// that the braces are sized as arrows.
		FontMetrics metrics = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ).createGraphics().getFontMetrics( font );
		int width = 0;
		for( char c : charset.toCharArray() )
			width = Math.max( width, metrics.charWidth( glyphOf( c ) ) );

		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		chunk.write( space_width );
		chunk.write( line_height );
		byte[] pixels = new byte[ width * line_height * charset.length() ];
		for( int k = 0; k < charset.length(); k++ )
		{
			char c = charset.charAt( k );
			chunk.write( c );
			chunk.write( metrics.charWidth( glyphOf( c ) ) + 1 );
			// The baseline sits the font's descent above the cell's bottom, so descenders stay
			// within line_height rows.
			boolean[] on = glyph( font, glyphOf( c ), width, line_height, line_height - metrics.getDescent() );
			for( int i = 0; i < on.length; i++ )
				pixels[ k * on.length + i ] = ( byte )( on[ i ] ? 1 : 0 );
		}
		// 0xFF can end the list because writeString never admits a character code above 254.
		chunk.write( 0xff );

		addChunk( name, chunk.toByteArray() );
		addImage( name + "1", width, line_height * charset.length(), pixels, new int[] { 0, 0xffffff }, true );
		// The yellow palette reuses the same indices on the one image; no image is stored under
		// name2.
		addPalette( name + "2", new int[] { 0, 0xffcc00 } );
	}

	// A one-track MIDI file: three short notes from the given key
	static byte[] midi( int key ) throws Exception
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for( int step : new int[] { 0, 4, 7 } )
		{
			// Each note is delta 0, a note-on at velocity 100, a delta of 96 ticks (one quarter at
			// the header's division), then a note-off.
			track.write( new byte[] { 0, ( byte )0x90, ( byte )( key + step ), 100, 96, ( byte )0x80, ( byte )( key + step ), 0 }, 0, 8 );
		}
		track.write( new byte[] { 0, ( byte )0xff, 0x2f, 0 }, 0, 4 );

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Format 0, one track, 96 ticks per quarter; the MTrk length is big-endian with only its
		// low byte set, which covers the 28-byte track.
		file.write( new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, ( byte )track.size() }, 0, 22 );
		track.writeTo( file );
		return file.toByteArray();
	}

	// A WAV file: 8 kHz, 8-bit mono, a tenth of a second of a sine tone
	static byte[] wav( int frequency )
	{
		int samples = 800;
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write( new byte[] { 'R', 'I', 'F', 'F' }, 0, 4 );
		// The RIFF size is 36 plus the samples: 4 for WAVE, 24 for the fmt chunk and 8 for the
		// data header.
		writeInt( file, 36 + samples );
		file.write( new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' }, 0, 8 );
		writeInt( file, 16 );
		writeShort( file, 1 );
		writeShort( file, 1 );
		writeInt( file, 8000 );
		writeInt( file, 8000 );
		writeShort( file, 1 );
		writeShort( file, 8 );
		file.write( new byte[] { 'd', 'a', 't', 'a' }, 0, 4 );
		writeInt( file, samples );
		for( int i = 0; i < samples; i++ )
			file.write( 128 + ( int )( 60 * Math.sin( 2 * Math.PI * frequency * i / 8000 ) ) );
		return file.toByteArray();
	}

	static char glyphOf( char c )
	{
		return c == '{' ? '\u25b2' : c == '}' ? '\u25bc' : c;
	}
}
