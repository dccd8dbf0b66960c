/*
 * Loads a block of bytes from a packaged resource and reads through it with a cursor, decoding
 * little-endian integers and byte-inverted strings. Several readers can share one data array while
 * each keeps its own position.
 */
import java.io.InputStream;

public class ResourceReader
{
	public byte[] data;
	private int position;
	private int length;

	/**
	 * Shares the source's data array and length, but starts its own cursor at 0.
	 */
	protected ResourceReader( ResourceReader source )
	{
		position = 0;
		length = source.getLength();
		data = source.data;
	}

	protected ResourceReader( String file_name, int offset, int decomp_size )
	{
		position = 0;
		length = decomp_size;

		try
		{
			InputStream is = getClass().getResourceAsStream( "/" + file_name + ".vth" );

			// skip may move fewer bytes than requested, so the loop repeats until all offset bytes
			// are passed.
			for( long left = offset; left > 0; left -= is.skip( left ) )
				;

			// A size of zero means the block starts with a 3-byte little-endian length; for
			// example 0x10 0x27 0x00 gives 10000.
			if( decomp_size == 0 )
			{
				// Length stored as a 24-bit header
				int a = is.read() & 0xFF;
			int b = is.read() & 0xFF;
			int c = is.read() & 0xFF;

			length = a | ( b << 8 ) | ( c << 16 );
		}

			data = new byte[ length ];

			for( int i = 0; i < length; i++ )
				data[ i ] = ( byte )is.read();

			is.close();
		}
		catch (Exception ex)
		{
		}
	}
	public void skip( int p )
	{
		position += p;
	}

	public int getLength()
	{
		return length;
	}

	public int getPosition()
	{
		return position;
	}
	public void setPosition( int p )
	{
		position = p;
	}
	public byte readByte()
	{
		return data[ position++ ];
	}

	public int readUnsignedByte()
	{
		return data[ position++ ] & 0xff;
	}
	public void readBytes( byte[] buf, int n )
	{
		for( int i = 0; i < n; i++ )
			buf[ i ] = data[ position++ ];
	}
	public short readShort()
	{
		int a = data[ position++ ] & 0xff;
	int b = data[ position++ ] & 0xff;

		// Reads the low byte first and sign-extends through the cast, so 0xFF 0xFF reads as -1.
		return ( short )( a | ( b << 8 ) );
	}
	public int readInt24()
	{
		int a = data[ position++ ] & 0xff;
	int b = data[ position++ ] & 0xff;
	int c = data[ position++ ] & 0xff;

		return a | ( b << 8 ) | ( c << 16 );
	}
	public int readInt()
	{
		int a = data[ position++ ] & 0xff;
	int b = data[ position++ ] & 0xff;
	int c = data[ position++ ] & 0xff;
	int d = data[ position++ ] & 0xff;

		return a | ( b << 8 ) | ( c << 16 ) | ( d << 24 );
	}
	public String readString()
	{
		int c;
	String str = "";
	
		do
		{
			// Each nonzero byte c stands for the character 255 - c, so 0xBE gives 65. A 0 byte
			// ends the string and is consumed.
			if (( c = data[ position++ ] & 0xff ) != 0 )
		{
				c = ( char )( 0xff - ( c & 0xff ) );
			str = str + ( char )c;
		}
		}
		while (c != 0 );

		return str;
	}
}
