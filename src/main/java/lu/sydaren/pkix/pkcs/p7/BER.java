/*
 * Reads and writes single BER elements: an identifier octet with the class, the constructed flag
 * and the tag number, then length octets, then content. Decoding consumes only the identifier and
 * length octets and leaves the content as a stream drawn lazily from the same input. That content
 * must therefore be read to its end before the next element is decoded from that input. The
 * content streams check at end of input that the declared count, or a closing pair of zero octets,
 * arrived. encode writes the identifier and length back and copies whatever the content stream
 * still yields.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;

final class BER
{
	public static final int CLASS_UNIVERSAL = 0;
	public static final int CLASS_APPLICATION = 1;
	public static final int CLASS_CONTEXT = 2;
	public static final int CLASS_PRIVATE = 3;
	
	private static final int MAXBUFFER = 2048;
	private static final byte SHORTTAG = (byte)0x1F;
	private static final byte SHORTLENGTH = (byte)0x7F;

	/**
	 * Base for the content streams: runs check() once, the first time a read reports end of input,
	 * so a subclass can raise BERException when content ended in the wrong place. Mark, reset and
	 * skip throw, since they would move the input without the subclasses counting or watching the
	 * octets.
	 */
	private static abstract class CheckedStream extends FilterInputStream
	{
		/**
		 * Cleared before check() runs, so later end-of-input reads just return -1.
		 */
		private boolean unchecked = true;

		public CheckedStream(InputStream input)
		{
			super(input);
		}
		
		protected abstract void check() throws IOException;

		@Override
		public void mark(int readlimit)
		{
			throw new UnsupportedOperationException("Marking is not supported by this stream.");
		}

		@Override
		public void reset() throws IOException
		{
			throw new UnsupportedOperationException("Resetting is not supported by this stream.");
		}

		@Override
		public long skip(long n) throws IOException
		{
			throw new UnsupportedOperationException("Skipping is not supported by this stream.");
		}

		@Override
		public int read() throws IOException
		{
			int result = super.read();
			if (0 > result && unchecked)
			{
				unchecked = false;
				check();
			}
			return result;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int result = super.read(b, off, len);
			// min(len, 1) is 1 for any positive len and 0 for len 0, so a normal request counts as
			// end when it returns 0 or less, and a zero-length request only when it returns -1.
			if (result < Math.min(len, 1) && unchecked)
			{
				unchecked = false;
				check();
			}
			return result;
		}

		@Override
		public int read(byte[] b) throws IOException
		{
			// Routed through the three-argument read so subclass overrides see every bulk read.
			return read(b, 0, b.length);
		}
	}

	/**
	 * Definite-length content, where count holds the octets still expected. Reads stop at the
	 * declared length, and ending while count is above zero raises BERException.
	 */
	private static class DefiniteStream extends CheckedStream
	{
		/**
		 * Octets still owed; starts at the declared length and drops with each successful read.
		 */
		private BigInteger count;

		public DefiniteStream(InputStream input, BigInteger limit)
		{
			super(input);
			this.count = limit;
		}
		
		@Override
		protected final void check() throws IOException
		{
			if (0 < count.signum())
				throw new BERException("Premature end of stream detected although " +
						count + " characters should be available.");
		}

		/**
		 * Charges n octets against count; a negative balance means more was read than declared.
		 */
		private final void check(BigInteger n) throws BERException
		{
			count = count.subtract(n);
			if (0 > count.signum())
				throw new BERException("More characters read than those " +
						"that should be available.");
		}

		@Override
		public int read() throws IOException
		{
			// Once count is zero this reports end without touching the input, so octets after the
			// element stay unread and check() does not run.
			int result = (0 < count.signum()) ? super.read() : -1;
			if (0 <= result)
				check(BigInteger.ONE);
			return result;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			// Requests are cut to the octets still owed, e.g. len 2048 with count 300 asks for
			// 300; a zero len is passed on even when nothing is owed.
			int result = (0 < count.signum() || 0 == len) ?
					super.read(b, off, count.min(BigInteger.valueOf(len)).intValue()) : -1;
			if (0 < result)
				check(BigInteger.valueOf(result));
			return result;
		}
	}

	/**
	 * Indefinite-length content: remembers the last two octets passed through and, at end of
	 * input, requires both to be zero, the end-of-contents pair.
	 */
	private static class InDefiniteStream extends CheckedStream
	{
		 private byte[] eoc = new byte[2];
		 
		 public InDefiniteStream(InputStream input)
		 {
			 super(input);
			 // Starting at -1 makes content that ends with fewer than two octets fail the check.
			 eoc[0] = (byte)-1;
			 eoc[1] = (byte)-1;
		 }
		 
		 @Override
		 protected final void check() throws IOException
		 {
			 if ((byte)0 != eoc[0] || (byte)0 != eoc[1])
				 throw new BERException("End of content octets missing.");
		 }
		 
		 @Override
		 public int read() throws IOException
		 {
			 int result = super.read();
			 if (0 <= result)
			 {
				 eoc[0] = eoc[1];
				 eoc[1] = (byte)result;
			 }
			 return result;
		 }

		 @Override
		 public int read(byte[] b, int off, int len) throws IOException
		 {
			 int result = super.read(b, off, len);
			 if (0 < result)
			 {
				 int last = off + result - 1;
				 // After a single-octet read the older octet comes from the previous read, so the
				 // pair stays right across chunk borders.
				 eoc[0] = (1 < result) ? b[last - 1] : eoc[1];
				 eoc[1] = b[last];
			 }
			 return result;
		 }
	}

	/**
	 * Decoded indefinite-length content: passes on one whole inner element at a time and ends
	 * after the end-of-contents octets, so the octets that follow them stay in the stream.
	 */
	private static class ElementStream extends InputStream
	{
		private final InputStream input;
		/**
		 * Octets of the element now being passed on; starts empty so the first read fetches an
		 * element.
		 */
		private InputStream element = new ByteArrayInputStream(new byte[0]);
		private boolean ended = false;

		public ElementStream(InputStream input)
		{
			this.input = input;
		}

		@Override
		public int read() throws IOException
		{
			byte[] one = new byte[1];
			return (0 < read(one, 0, 1)) ? (one[0] & 0xFF) : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int result = element.read(b, off, len);
			// The next element is fetched only when the queued one is drained. The input cannot
			// simply be scanned for two zero octets, because nested elements may contain them.
			if (0 > result && !ended && 0 < len)
			{
				int first = input.read();
				if (0 > first)
					return -1;
				int second = input.read();
				// A lone final octet is handed to decode with nothing after it, which fails with
				// BERException while reading the tag or length.
				byte[] head = (0 > second) ? new byte[] {(byte)first} : new byte[] {(byte)first, (byte)second};
				ended = (0 == first && 0 == second);
				// A nested element is decoded from the two octets already taken plus the rest of
				// the input, then re-encoded into memory whole. A nested indefinite element is
				// itself read element by element, so its own closing pair is copied through.
				element = new ByteArrayInputStream(ended ? head :
						decode(new SequenceInputStream(new ByteArrayInputStream(head), input)).encode());
				result = element.read(b, off, len);
			}
			return result;
		}
	}
	
	/**
	 * Thresholds as BigInteger: 2048 caps the copy buffer, 31 is the first tag number needing
	 * extra octets, 127 is the largest short-form length.
	 */
	private static final BigInteger _MAXBUFFER = BigInteger.valueOf(MAXBUFFER);
	private static final BigInteger _SHORTTAG = BigInteger.valueOf(SHORTTAG);
	private static final BigInteger _SHORTLENGTH = BigInteger.valueOf(SHORTLENGTH);
	/**
	 * A negative length marks indefinite-length content throughout the class.
	 */
	private static final BigInteger INDEFINITE_LENGTH = BigInteger.valueOf(-1L);

	private final int type;
	private final boolean constructed;
	private final BigInteger tag;
	private final BigInteger length;
	/**
	 * Shared by getContent and encode; octets read through one are no longer available to the
	 * other.
	 */
	private final CheckedStream content;
	
	private BER(InputStream encoded) throws IOException
	{
		int first = encoded.read();
		if (0 <= first)
		{
			byte id = (byte)first;
		
			// Top two bits give the class, 0 to 3 like the CLASS_ constants; 0x20 is the
			// constructed flag; the low five bits are the tag number, where 31 means more octets
			// follow.
			type = (id >> 6) & 0x3;
			constructed = (0x20 & id) != 0x00;

			int ti = id & 0x1F;
			if (SHORTTAG <= ti)
			{
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				
				int next = encoded.read();
				
				boolean undone = true;
				// Each following octet adds seven bits, and a set high bit means another follows.
				while (undone && 0 <= next)
				{
					byte b = (byte)next;
					buffer.write((byte)(b & 0x7F));
					if ((b & 0x80) != 0x00)
						next = encoded.read();
					else
						undone = false; 
				}
				
				if (undone)
					throw new BERException("Premature end of tag number octets detected.");
				
				byte[] tag = buffer.toByteArray();
				
				if ((byte)0x0 == tag[0])
					throw new BERException("Leading zero tag number octet detected.");
				
				// pack the 7-bit tag number groups into contiguous octets
				int shift = 0;
				int bytesShifted = 0;
				// Example: octets 0x81 0x48 leave groups 0x01 and 0x48. The loop moves the low bit
				// of 0x01 into the top of 0x48, giving 0x00 0xC8, so the tag number is 200.
				for (int index = tag.length - 1; 0 < index; index--)
				{
					int value = tag[index - 1] & 0xFF;
					shift++;
					shift = shift % 8;
					if (0 < shift)
						tag[index + bytesShifted] |= (byte)((value << (8 - shift)) & 0xFF);
					else
						bytesShifted++;
					tag[index - 1 + bytesShifted] = (byte)(value >> shift);
				}
				
				for (int index = 0; index < bytesShifted; index++)
					tag[index] = (byte)0x00;
				
				// Signum 1 reads the octets as unsigned, so a set top bit cannot make the tag
				// negative.
				this.tag = new BigInteger(1, tag);

			}
			else
				this.tag = BigInteger.valueOf(ti);
			
			int it = encoded.read();
			if (0 <= it)
			{
				byte head = (byte)it;
				
				if ((head & 0x80) != 0x00)
				{
					// The low seven bits count the length octets that follow, and 0 means
					// indefinite; 0x7F here means the octet was 0xFF, which is refused.
					int length = head & SHORTLENGTH;
					if (SHORTLENGTH == length)
						throw new BERException("Leading all one length octet detected.");
					else if (0 < length)
					{
						byte[] lb = new byte[length];
						// Loops because a read may return fewer octets than asked; a result below
						// one means the input ended.
						for (int count = 0, read = 0; count < length; count += read, read = 0)
						{
							read = encoded.read(lb, count, length - count);
							if (1 > read)
								throw new BERException("Premature end of length octets detected after " + count + " of " + length + " octets read.");
						}
						
						BigInteger size = new BigInteger(1, lb);
						content = new DefiniteStream(encoded, size);
						this.length = size;
					}
					else
					{
						// ElementStream finds the end by parsing nested elements, and
						// InDefiniteStream then confirms the end-of-contents pair came last.
						content = new InDefiniteStream(new ElementStream(encoded));
						this.length = INDEFINITE_LENGTH;
					}
				}
				else
				{
					BigInteger size = BigInteger.valueOf(SHORTLENGTH & head);
					content = new DefiniteStream(encoded, size);
					this.length = size;
				}
			}
			else
				throw new BERException("Premature end of length octets detected.");
		}
		else
			throw new BERException("No identifier octet available.");
	}
	
	/**
	 * Validates and builds from parts; a negative length selects indefinite form.
	 */
	private BER(int type, boolean constructed, BigInteger tag, BigInteger length, InputStream content) throws BERException
	{
		switch (type)
		{
			case CLASS_UNIVERSAL:
			case CLASS_APPLICATION:
			case CLASS_CONTEXT:
			case CLASS_PRIVATE:
				break;
			default:
				throw new BERException("Invalid " + type + " class id supplied for BER construction.");
		}
		
		this.type = type;
		
		if (null == tag || 0 > tag.signum())
			throw new BERException("Invalid negative " + tag + " tag number supplied for BER construction.");
		
		if (null == length)
			throw new BERException("No content length supplied for BER construction.");
		
		if (null == content)
			throw new BERException("No content supplied for BER construction.");
		
		this.tag = tag;
		
		this.constructed = constructed;
		
		// Two zero octets are appended so the content ends with the end-of-contents pair, which
		// encode copies out and the check requires.
		if (0 > length.signum())
			this.content = new InDefiniteStream(new SequenceInputStream(content, new ByteArrayInputStream(new byte[2])));
		else
			this.content = new DefiniteStream(content, length);
		
		this.length = length;
	}
	
	private BER(int type, boolean constructed, BigInteger tag, int length, InputStream content) throws BERException
	{
		this(type, constructed, tag, BigInteger.valueOf(length), content);
	}
	
	public BER(int type, boolean constructed, BigInteger tag, byte[] content) throws BERException
	{
		// Null content is treated as empty, giving length 0.
		this(type, constructed, tag, (null != content) ? content.length : 0,
				new ByteArrayInputStream((null != content) ? content : new byte[0]));
	}
	
	public BER(int type, boolean constructed, int tag, byte[] content) throws BERException
	{
		this(type, constructed, BigInteger.valueOf(tag), content);
	}
	
	/**
	 * Stream content always gets indefinite length, so no size is needed up front.
	 */
	public BER(int type, boolean constructed, BigInteger tag, InputStream content) throws BERException
	{
		this(type, constructed, tag, INDEFINITE_LENGTH, content);
	}
	
	public BER(int type, boolean constructed, int tag, InputStream content) throws BERException
	{
		this(type, constructed, BigInteger.valueOf(tag), content);
	}
	
	public final int getType()
	{
		return this.type;
	}

	public final boolean isConstructed()
	{
		return this.constructed;
	}
	
	public final BigInteger getTag()
	{
		return this.tag;
	}
	
	public final BigInteger getLength()
	{
		return this.length;
	}
	
	public final InputStream getContent()
	{
		return this.content;
	}
	
	public static final BER decode(InputStream encoded) throws IOException
	{
		if (null == encoded)
			throw new NullPointerException("No input stream supplied for decoding BER.");
		
		return new BER(encoded);
	}
	
	public static final BER decode(byte[] encoded) throws IOException
	{
		if (null == encoded)
			throw new NullPointerException("No input data supplied for decoding BER.");
		
		return new BER(new ByteArrayInputStream(encoded));
	}
	
	public void encode(OutputStream encoded) throws IOException
	{
		if (null != encoded)
		{
			// Rebuilds the identifier: class in the top two bits, 0x20 when constructed.
			int id = (type << 6) | (constructed ? 0x20 : 0x00);
			if (0 <= tag.compareTo(_SHORTTAG))
			{
				encoded.write((byte)(id | SHORTTAG));
				
				// split the tag number into 7-bit groups, most significant first
				int size = (tag.bitLength() + 6) / 7;
				byte[] num = new byte[size];
				
				// Example: tag 200 has bit length 8, so size is 2. Bits 0 to 6 give 0x48 in
				// num[1], bit 7 gives 0x01 in num[0], and the output is 0x81 0x48.
				int bit = 0;
				for (int i = size - 1; 0 <= i; i--)
					for (int j = 0; j < 7; j++)
						if (tag.testBit(bit++))
							num[i] |= 1 << j;
					
				for (int i = 0; i < (num.length - 1); i++)
					encoded.write((byte)(num[i] | (byte)0x80)); 
				encoded.write((byte)(num[num.length - 1] & SHORTLENGTH));
			}
			else 
				encoded.write((byte)(id | tag.intValue()));
			
			boolean definite = 0 <= length.signum();
			if (definite)
			{
				if (0 < length.compareTo(_SHORTLENGTH))
				{
					byte[] len = length.toByteArray();
					// toByteArray may add a leading zero sign octet. For example, 200 gives 0x00
					// 0xC8 and is written 0x81 0xC8, while 300 is written 0x82 0x01 0x2C.
					int start = 0;
					while (start < len.length && 0 == len[start])
						start++;
					
					int count = len.length - start;
					if (count > SHORTLENGTH)
						throw new BERException("Invalid " + length + " length supplied for BER encoding.");
					
					encoded.write((byte)0x80 | (byte)count);
					for (int i = start; i < len.length; i++)
						encoded.write(len[i]);	
				}
				else
					encoded.write(SHORTLENGTH & length.intValue());
			}
			else
				encoded.write(0x80);
			
			// The buffer holds at most 2048 octets or the shorter declared length; for length 0 it
			// is empty, the read returns 0 and nothing is copied.
			byte[] buffer = new byte[definite ?
					 ((0 < length.compareTo(_MAXBUFFER)) ? MAXBUFFER : length.intValue()) :
						 MAXBUFFER];
			// For indefinite content the end-of-contents octets come from the content stream
			// itself, so the copy loop writes them.
			int read = content.read(buffer);
			while (0 < read)
			{
				encoded.write(buffer, 0, read);
				read = content.read(buffer);
			}
		}
		else
			throw new NullPointerException("No output stream supplied.");
	}
	
	public byte[] encode() throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		encode(buffer);
		
		return buffer.toByteArray();
	}
}
