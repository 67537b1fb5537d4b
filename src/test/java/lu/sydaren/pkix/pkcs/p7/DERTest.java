/*
 * Checks DER and BER encoding against fixed hex bytes, and decoding back again. Most cases go
 * through assertEncoding, which builds the expected bytes with bytes and demands that encoding,
 * decoding, equality, hash and re-encoding all agree. Time cases build instants in GMT with gmt,
 * so the local time zone cannot shift the encoded digits. BER cases read several elements in turn
 * from one shared stream. The last test lists inputs that DER decoding must refuse with an
 * IOException.
 */
package lu.sydaren.pkix.pkcs.p7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Test;

/**
 * DER and BER encodings against known bytes, and decoding back.
 */
public class DERTest
{
	static byte[] bytes(String hex)
	{
		// Spaces only aid reading; each remaining pair of characters becomes one byte, and an
		// empty string gives an empty array.
		hex = hex.replace(" ", "");
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** der encodes to hex, and hex decodes to an equal DER that encodes to hex again. */
	private static void assertEncoding(String hex, DER der) throws IOException
	{
		byte[] expected = bytes(hex);
		assertArrayEquals(hex, expected, der.encode());
		DER decoded = DER.decode(expected);
		assertEquals(hex, der, decoded);
		// Equal values must also hash alike, or equal DER keys would be missed in hash-based
		// collections.
		assertEquals(hex, der.hashCode(), decoded.hashCode());
		assertArrayEquals(hex, expected, decoded.encode());
	}

	private static Date gmt(int year, int month, int day, int hour, int minute, int second, int millis)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Clearing first keeps fields not set below from taking the current time.
		calendar.clear();
		// Calendar months count from zero, so the month is shifted down by one.
		calendar.set(year, month - 1, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, millis);
		return calendar.getTime();
	}

	@Test
	public void integersUseTheShortestTwosComplement() throws IOException
	{
		assertEncoding("02 01 00", new DER(0));
		assertEncoding("02 01 7F", new DER(127));
		// 128 needs a leading 00, since the single byte 80 would read back as -128.
		assertEncoding("02 02 00 80", new DER(128));
		assertEncoding("02 01 80", new DER(-128));
		assertEncoding("02 02 FF 7F", new DER(-129));
		// 2^63 has its top bit in the first of eight bytes, so a ninth byte 00 keeps it positive.
		assertEncoding("02 09 00 80 00 00 00 00 00 00 00", new DER(BigInteger.ONE.shiftLeft(63)));
	}

	@Test
	public void primitiveTypes() throws IOException
	{
		assertEncoding("06 06 2A 86 48 86 F7 0D", new DER(new int[] {1, 2, 840, 113549}));
		assertEncoding("06 05 2B 0E 03 02 1A", AlgorithmIdentifier.SHA1.getAlgorithm());
		assertEncoding("05 00", new DER());
		assertEncoding("04 02 01 02", new DER(new byte[] {1, 2}));
		BitSet bits = new BitSet();
		bits.set(0);
		bits.set(2);
		// Bits 0 and 2 of three bits give 1010 0000, which is A0, and the first content byte 05
		// counts the five unused trailing bits.
		assertEncoding("03 02 05 A0", new DER(bits, 3));
		// Each character takes two big-endian bytes, so six characters give the length 0C, which
		// is 12.
		assertEncoding("1E 0C 00 5A 00 FC 00 72 00 69 00 63 00 68", new DER(DER.BMP_STRING, "Z\u00fcrich"));
		assertEquals("Z\u00fcrich", DER.decode(bytes("1E 0C 00 5A 00 FC 00 72 00 69 00 63 00 68")).getContent());
	}

	@Test
	public void longLengthsUseTheLongForm() throws IOException
	{
		byte[] content = new byte[300];
		Arrays.fill(content, (byte) 7);
		byte[] encoded = new DER(content).encode();
		// 300 is 012C, too big for one length byte, so 82 announces two length bytes; the total is
		// 4 header bytes plus 300.
		assertArrayEquals(bytes("04 82 01 2C"), Arrays.copyOf(encoded, 4));
		assertEquals(304, encoded.length);
		assertArrayEquals(content, (byte[]) DER.decode(encoded).getContent());
		// 200 is C8, which fits in one byte but is over 127, so the long form 81 C8 is still
		// needed.
		assertArrayEquals(bytes("04 81 C8"), Arrays.copyOf(new DER(new byte[200]).encode(), 3));
	}

	@Test
	public void constructedTypesAndTags() throws IOException
	{
		assertEncoding("30 05 02 01 01 05 00", new DER(Arrays.asList(new DER(1), new DER())));
		TreeSet<DER> set = new TreeSet<DER>();
		set.add(new DER("b"));
		set.add(new DER("a"));
		DER setDer = new DER(set);
		// The members come out as a then b, although b was added first.
		assertEncoding("31 06 0C 01 61 0C 01 62", setDer);
		// The explicit form A0 wraps the whole inner element, tag 02 included.
		assertEncoding("A0 03 02 01 01", new DER(0, new DER(1)));
		// The implicit form 81 replaces the tag 02 and keeps only the content.
		assertEncoding("81 01 01", new DER(1, false, new DER(1)));
		// An implicit tag on a set keeps the constructed bit, hence A0 rather than 80.
		assertEncoding("A0 06 0C 01 61 0C 01 62", new DER(0, false, setDer));
		assertEquals(setDer, DERUtil.unpackImplicit(DER.SET, DER.decode(bytes("A0 06 0C 01 61 0C 01 62"))));
	}

	@Test
	public void times() throws IOException
	{
		// UTCTime holds YYMMDDhhmmss and Z, 13 characters in all.
		assertEncoding("17 0D 32 30 30 31 30 32 30 33 30 34 30 35 5A", new DER(gmt(2020, 1, 2, 3, 4, 5, 0)));
		// From 2050, and with milliseconds, dates are GeneralizedTime.
		assertEncoding("18 0F 32 30 35 30 30 31 30 31 30 30 30 30 30 30 5A", new DER(gmt(2050, 1, 1, 0, 0, 0, 0)));
		assertEncoding("18 13 32 30 32 30 30 31 30 32 30 33 30 34 30 35 2E 31 32 33 5A",
				new DER(gmt(2020, 1, 2, 3, 4, 5, 123)));
		// A fraction has no trailing zeros, so 500 ms is ".5".
		byte[] half = bytes("18 11 32 30 32 30 30 31 30 32 30 33 30 34 30 35 2E 35 5A");
		assertArrayEquals(half, new DER(gmt(2020, 1, 2, 3, 4, 5, 500)).encode());
		assertEquals(gmt(2020, 1, 2, 3, 4, 5, 500), DER.decode(half, true).getContent());
		// A two-digit UTCTime year is in 1950-2049, and earlier dates are GeneralizedTime.
		assertEquals(gmt(2049, 12, 31, 23, 59, 59, 0),
				DER.decode(bytes("17 0D 34 39 31 32 33 31 32 33 35 39 35 39 5A")).getContent());
		assertEncoding("18 0F 31 39 34 39 31 32 33 31 32 33 35 39 35 39 5A", new DER(gmt(1949, 12, 31, 23, 59, 59, 0)));
		try
		{
			// With the second argument true, a date with milliseconds is refused with a
			// DERException.
			new DER(gmt(2020, 1, 2, 3, 4, 5, 123), true);
			fail("UTCTime has no milliseconds");
		}
		catch (DERException expected)
		{
		}
	}

	@Test
	public void berTagNumbersAboveThirtyUseSevenBitGroups() throws IOException
	{
		// 9F marks the context class with a tag number too big for five bits; 200 is 1 times 128
		// plus 72, written 81 48, where the top bit of 81 says another group follows.
		assertArrayEquals(bytes("9F 81 48 01 01"), new BER(BER.CLASS_CONTEXT, false, 200, new byte[] {1}).encode());
		BER ber = BER.decode(bytes("9F 81 48 01 01"));
		assertEquals(BigInteger.valueOf(200), ber.getTag());
		assertEquals(BER.CLASS_CONTEXT, ber.getType());
	}

	@Test
	public void berContentEndsAtItsLengthOrEndOfContents() throws IOException
	{
		// Four elements lie back to back: a definite octet string, an indefinite constructed octet
		// string, nested indefinite sequences and a NULL.
		InputStream in = new ByteArrayInputStream(bytes("04 01 07 24 80 04 02 00 00 00 00 30 80 30 80 00 00 00 00 05 00"));
		InputStream content = BER.decode(in).getContent();
		assertEquals(7, content.read());
		// The content stream ends after the one content byte, although the shared stream still
		// holds more.
		assertEquals(-1, content.read());
		// Indefinite-length elements encode again byte for byte, end-of-contents octets included.
		assertArrayEquals(bytes("24 80 04 02 00 00 00 00"), BER.decode(in).encode());
		assertArrayEquals(bytes("30 80 30 80 00 00 00 00"), BER.decode(in).encode());
		assertArrayEquals(bytes("05 00"), BER.decode(in).encode());
		try
		{
			// The try covers both decode and encode, so the BERException may come from either.
			BER.decode(bytes("30 80 02 01 01")).encode();
			fail("no end-of-contents octets");
		}
		catch (BERException expected)
		{
		}
	}

	@Test
	public void decodeRefusesMalformedInput()
	{
		String[] malformed = {
			"30 80 02 01 01 00 00",  // indefinite length
			"04 05 01 02",           // truncated content
			"30 03 04 05 01 02 03",  // an inner length past the outer one
			"04 82 01",              // truncated length octets
			"",                      // no identifier octet
		};
		for (String hex : malformed)
		{
			try
			{
				DER.decode(bytes(hex));
				fail(hex);
			}
			catch (IOException expected)
			{
			}
		}
	}
}
