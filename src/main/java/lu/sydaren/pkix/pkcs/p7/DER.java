package lu.sydaren.pkix.pkcs.p7;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Data encodings according to ASN.1 Distinguished Encoding Rules.
 * 
 * @see BER
 */
final class DER implements Comparable<DER> {
	/**
	 * Universal types use their tag number negated, for example SEQUENCE (16) is -16. Any
	 * non-negative type is a context-specific tag number, which is why isTagged only tests for
	 * type >= 0.
	 */
	public static final int BOOLEAN = -1;
	public static final int INTEGER = -2;
	public static final int BIT_STRING = -3;
	public static final int OCTET_STRING = -4;
	public static final int NULL = -5;
	public static final int OBJECT_IDENTIFIER = -6;
	public static final int ENUMERATED = -10;
	public static final int UTF8_STRING = -12;
	public static final int RELATIVE_OBJECT_IDENTIFIER = -13;
	public static final int SEQUENCE = -16;
	public static final int SET = -17;
	public static final int NUMERIC_STRING = -18;
	public static final int PRINTABLE_STRING = -19;
	public static final int T61_STRING = -20;
	public static final int IA5_STRING = -22;
	public static final int UTC_TIME = -23;
	public static final int GENERALIZED_TIME = -24;
	public static final int VISIBLE_STRING = -26;
	public static final int GENERAL_STRING = -27;
	public static final int UNIVERSAL_STRING = -28;
	public static final int BMP_STRING = -30;

	private static final String ISO = "ISO-8859-1";
	private static final String UTF8 = "UTF-8";
	private static final String BMP = "UTF-16BE";

	/**
	 * Length sentinel for contentBytesOf, meaning "accept whatever length is declared". It shares
	 * the value -1 with BOOLEAN, but the two are never used in the same place.
	 */
	private static final int ANY = -1;

	/**
	 * Converts octets to a bit set, the most significant bit of each octet
	 * first.
	 * 
	 * @param binary The octets.
	 * @return The bit set.
	 */
	public static BitSet binaryToBitString(byte[] binary) {
		// The octet count is remembered, so bitStringToBinary returns the same number of octets,
		// trailing zero octets included.
		BitSet bs = new MemoSet(binary.length, 0);
		for (int i = 0; i < binary.length; i++) {
			byte b = binary[i];
			int p = 128;
			int k = i << 3;
			for (int j = 0; j < 8; j++) {
				if ((b & p) != 0) {
					bs.set(k + j);
				}
				p >>= 1;
			}
		}
		return bs;
	}

	/**
	 * Converts a bit set to octets, the most significant bit of each octet
	 * first.
	 * 
	 * @param string The bit set.
	 * @return The octets.
	 */
	public static byte[] bitStringToBinary(BitSet string) {
		// For a plain BitSet the octet count comes from size(), its allocated capacity. For
		// example, a default BitSet with bit 3 set gives 8 octets. A MemoSet gives its remembered
		// count.
		int size = string.size() >> 3;
		if (string instanceof MemoSet) {
			size = ((MemoSet) string).size;
		}
		byte[] binary = new byte[size];
		for (int i = 0; i < binary.length; i++) {
			int p = 128;
			int k = i << 3;
			for (int j = 0; j < 8; j++) {
				if (string.get(k + j)) {
					binary[i] |= p;
				}
				p >>= 1;
			}
		}
		return binary;
	}

	/**
	 * Holds the elements of a context-specific constructed element. equals compares elements in
	 * iteration order.
	 */
	private static final class TaggedCollection extends AbstractCollection<DER> implements Serializable {
		private final Collection<DER> data;

		private TaggedCollection(Collection<DER> data) {
			this.data = data;
		}

		public Iterator<DER> iterator() {
			return data.iterator();
		}

		public int size() {
			return data.size();
		}

		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof TaggedCollection) {
				TaggedCollection tc = (TaggedCollection) obj;
				if (this.size() != tc.size()) {
					return false;
				}
				Iterator<DER> it1 = this.iterator();
				Iterator<DER> it2 = tc.iterator();
				while (it1.hasNext()) {
					DER d1 = it1.next();
					DER d2 = it2.next();
					if (!d1.equals(d2)) {
						return false;
					}
				}
				return true;
			} else {
				return super.equals(obj);
			}
		}

		public int hashCode() {
			int hashCode = 1;
			Iterator<DER> i = this.iterator();
			while (i.hasNext()) {
				DER obj = i.next();
				hashCode = 31 * hashCode + (obj == null ? 0 : obj.hashCode());
			}
			return hashCode;
		}
	}

	/**
	 * Keeps the octet count and the number of unused bits in the last octet for a BIT STRING.
	 * BitSet.length() ignores trailing zero bits, so an all-zero string such as 03 02 00 00 would
	 * otherwise re-encode as 03 01 00.
	 */
	private static final class MemoSet extends BitSet {
		private final int size;
		private final int pad;

		private MemoSet(int size, int pad) {
			super(size << 3);
			this.size = size;
			this.pad = pad;
		}

		/**
		 * Equal only to another MemoSet with the same size and pad as well as the same bits. A
		 * plain BitSet holding the same bits is not equal here.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof MemoSet) {
				MemoSet memo = (MemoSet) obj;
				if (memo.size != this.size || memo.pad != this.pad) {
					return false;
				} else {
					return super.equals(obj);
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Remembers the fraction digits and the explicit zone found when parsing, so toDateString
	 * writes them back as they were read.
	 */
	private static final class MemoDate extends Date {
		private final String fraction;
		private final TimeZone timezone;

		/**
		 * Pads the fraction to three digits and cuts it to four. A four-digit value is rounded to
		 * milliseconds. For example "5" gives 500, "12" gives 120, "1234" gives
		 * (1234 + 5) / 10 = 123, and "0123" gives 12.
		 */
		private static final int millisOf(String fraction) {
			if (fraction != null) {
				int length = fraction.length();
				String normalized = length < 4 ? (length < 3 ? (length < 2 ? fraction + "00" : fraction + "0") : fraction)
						: fraction.substring(0, 4);
				int millis = Integer.parseInt(normalized);
				if (length > 3) {
					millis = (millis + 5) / 10;
				}
				return millis;
			} else {
				return 0;
			}
		}

		private MemoDate(Date date, String fraction, TimeZone timezone) {
			super(date.getTime() + millisOf(fraction));
			this.fraction = fraction;
			this.timezone = timezone;
		}
	}

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * Cutoff for UTCTime at the start of 2050 GMT. UTCTime has only a two-digit year, so later
	 * dates must use GeneralizedTime.
	 */
	private static final Date GENERAL;

	/**
	 * Start of 1950 GMT. A two-digit UTCTime year falls in 1950-2049, so earlier dates must use
	 * GeneralizedTime too.
	 */
	private static final Date CENTURY;

	static {
		Calendar gmt = Calendar.getInstance(new SimpleTimeZone(0, "Z"));
		gmt.clear();
		gmt.set(2050, 0, 1, 0, 0, 0);
		GENERAL = gmt.getTime();
		gmt.set(1950, 0, 1, 0, 0, 0);
		CENTURY = gmt.getTime();
	}

	/**
	 * Checks run only in strict mode, and the message shows the negated type number.
	 */
	private static final void checkPrimitive(BER ber, int type, boolean strict) throws DERException {
		if (strict && ber.isConstructed()) {
			throw new DERException("A " + type + " DER type must be primitive.");
		}
	}

	private static final void checkConstructed(BER ber, int type, boolean strict) throws DERException {
		if (strict && !ber.isConstructed()) {
			throw new DERException("A " + type + " DER type must be constructed.");
		}
	}

	/**
	 * UTCTime holds whole seconds from 1950 to 2049.
	 */
	private static boolean isUtc(Date date) {
		return GENERAL.after(date) && !CENTURY.after(date) && millisOf(date) == 0;
	}

	private static Date checkUtc(Date date) throws DERException {
		if (isUtc(date)) {
			return date;
		} else {
			throw new DERException("The date cannot be represented as UTC.");
		}
	}

	private static final String nameOf(Object object) {
		return object != null ? "a " + object.getClass().getName() : "null";
	}

	/**
	 * Floor modulo, so dates before 1970 still give 0..999. For example, -1 ms gives -1 % 1000 =
	 * -1, then 999.
	 */
	private static final int millisOf(Date date) {
		int m = (int) (date.getTime() % 1000L);
		return m < 0 ? m + 1000 : m;
	}

	private static final byte[] contentBytesOf(BER ber, int length) throws IOException {
		BigInteger len = ber.getLength();
		// A negative length stands for the BER indefinite form, which DER never allows.
		if (len.signum() < 0) {
			throw new DERException("Illegal indefinite length format detected.");
		}
		// With ANY, the declared length is accepted up to Integer.MAX_VALUE. Otherwise the
		// declared length must equal the expected one exactly.
		if (length < 0) {
			if (len.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0      ) {
				throw new DERException("Unsupported huge length detected.");
			}
			length = len.intValue();
		} else {
			if (len.compareTo(BigInteger.valueOf(length)) != 0) {
				throw new DERException("Incorrect " + len + " length instead of "+length+" detected.");
			}
		}
		byte[] b;
		if (length > 0) {
			InputStream encoded = ber.getContent();
			// Reads in chunks of at most 8192 octets, so a large declared length does not allocate
			// its whole buffer before any data arrives. For example, 20000 octets arrive as 8192,
			// 8192 and 3616.
			int chunkSize = Math.min(length, 8192);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];
			for (int p = 0, k; p < length; p += k) {
				k = encoded.read(chunk, 0, Math.min(chunk.length, length - p));
				// A read may return fewer octets than asked, so the loop continues. Only a result
				// below 1 counts as a truncated content.
				if (k < 1) {
					throw new DERException("Premature end of content detected after " + p + " of " + length
							+ " octets read.");
				}
				buffer.write(chunk, 0, k);
			}
			b = buffer.toByteArray();
		} else {
			b = new byte[0];
		}
		return b;
	}

	private static final byte[] contentBytesOf(BER ber) throws IOException {
		return contentBytesOf(ber, ANY);
	}

	private static final BitSet copyOf(BitSet content, int length) {
		if (content.length() > length) {
			throw new IllegalArgumentException("BIT STRING length must be at least the length of the bit set");
		}
		// size rounds the bit count up to whole octets, and pad is the unused bits in the last
		// one. For example, length 10 gives size 2 and pad 6. A MemoSet's stored values take
		// precedence over these.
		int size = (length + 7) / 8;
		int pad = (size << 3) - length;
		if (content instanceof MemoSet) {
			// preserving the pad since without it we can not decide if
			// 0-8 length bitsets must be 1 octet or 0 (empty)
			// octets
			size = ((MemoSet) content).size;
			pad = ((MemoSet) content).pad;
		}
		BitSet argument = new MemoSet(size, pad);
		argument.or(content);
		return argument;
	}

	private static final char[] copyOf(char[] content) {
		char[] argument = content.clone();
		int count = (argument.length >> 1);
		// The content must have an even number of chars, otherwise this throws.
		if ((count << 1) != argument.length) {
			throw new IllegalArgumentException("Invalid universal string length detected.");
		}
		return argument;
	}

	private static final boolean isTagged(int type) {
		return (type >= 0);
	}

	private static final byte[] asCheckedOctet(Serializable content) throws DERException {
		if (!(content instanceof byte[])) {
			throw new DERException("Octet string required for reverting a primitive tagged type instead of "
					+ nameOf(content) + ".");
		}
		return (byte[]) content;
	}

	private static int[] asCheckedOid(int[] oid, boolean relative) {
		if (oid.length == 0) {
			throw new IllegalArgumentException("OID must have at least one subidentifier");
		}
		int start = 0;
		if (!relative) {
			// The first arc must be 0..2 and the second 0..39. The pair is later packed into one
			// subidentifier as first * 40 + second. Relative OIDs skip both checks.
			if ((oid[0] < 0) || (oid[0] > 2)) {
				throw new IllegalArgumentException("First subidentifier must be 0, 1 or 2");
			}
			start = 2;
			if (oid.length > 1) {
				if ((oid[1] < 0) || (oid[1] > 39)) {
					throw new IllegalArgumentException("Second subidentifier must be between 0 and 39 (inclusive)");
				}
			}
		}
		for (int i = start; i < oid.length; i++) {
			if (oid[i] < 0) {
				throw new IllegalArgumentException("Subidentifier " + (i - 1) + " must be non-negative");
			}
		}
		return oid;
	}

	private static final Object asCheckedNonNull(Object content) throws NullPointerException {
		if (content == null) {
			throw new NullPointerException("Content must not be null.");
		}
		return content;
	}

	/**
	 * Strict mode checks IA5, NUMERIC and PRINTABLE characters. VISIBLE is checked whatever the
	 * flag. The other supported string types pass unchanged, and an unknown type always throws.
	 */
	private static final String asCheckedString(String content, int type, boolean strict) {
		switch (type) {
		case BMP_STRING:
			// FIXME no check
			return content;
		case GENERAL_STRING:
			// FIXME no check
			return content;
		case IA5_STRING:
			// FIXME check
			if (strict) {
				for (int i = 0; i < content.length(); i++) {
					int c = content.charAt(i);
					if (c > 0x7F) {
						throw new IllegalArgumentException("Invalid 0x" + Integer.toString(c, 16)
								+ " character in ia5 string detected.");
					}
				}
				return content;
			} else {
				return content;
			}
		case NUMERIC_STRING:
			// FIXME check
			if (strict) {
				for (int i = 0; i < content.length(); i++) {
					if ("01234567890 ".indexOf(content.charAt(i)) < 0) {
						throw new IllegalArgumentException("Invalid character in numeric string detected.");
					}
				}
				return content;
			} else {
				return content;
			}
		case PRINTABLE_STRING:
			if (strict) {
				for (int i = 0; i < content.length(); i++) {
					int c = content.charAt(i);
					if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01234567890 '()+,-./:=?"
							.indexOf(c) < 0) {
						throw new IllegalArgumentException("Invalid 0x" + Integer.toString(c, 16)
								+ " character in printable string detected.");
					}
				}
				return content;
			} else {
				return content;
			}
		case T61_STRING:
			// FIXME no check
			return content;
		case VISIBLE_STRING:
			// FIXME check
			for (int i = 0; i < content.length(); i++) {
				int c = content.charAt(i);
				if (c < 0x20 || c > 0x7E) {
					throw new IllegalArgumentException("Invalid 0x" + Integer.toString(c, 16)
							+ " character in visible string detected.");
				}
			}
			return content;
		case UTF8_STRING:
			// FIXME no check
			return content;
		default:
			throw new IllegalArgumentException("Supported string type argument required instead of " + type + ".");
		}
	}

	@SuppressWarnings("unchecked")
	private static final Serializable asSortedSet(Collection<?> content, boolean checked) {
		SortedSet<DER> argument = new TreeSet<DER>();
		Iterator<?> i = content.iterator();
		while (i.hasNext()) {
			Object element = i.next();
			if (checked && !(element instanceof DER)) {
				throw new IllegalArgumentException("Set component must be a DER instead of " + nameOf(element) + ".");
			}
			argument.add((DER) element);
		}
		return (Serializable) Collections.unmodifiableSortedSet(argument);
	}

	@SuppressWarnings("unchecked")
	private static final Serializable asList(Collection<?> content, boolean checked) {
		List<DER> argument = new ArrayList<DER>(content.size());
		Iterator<?> i = content.iterator();
		while (i.hasNext()) {
			Object element = i.next();
			if (checked && !(element instanceof DER)) {
				throw new IllegalArgumentException("List component must be a DER instead of " + nameOf(element) + ".");
			}
			argument.add((DER) element);
		}
		return (Serializable) Collections.unmodifiableList(argument);
	}

	/**
	 * Low level constructor.
	 * 
	 * @param type The type.
	 * @param content The content or <code>null</code>.
	 * @param strict The strictness flag.
	 */
	private DER(int type, Serializable content, boolean strict) {
		this.type = type;
		this.content = content;
		this.strict = strict;
	}

	/**
	 * Constucts a NULL tagged type.
	 */
	public DER() {
		this(NULL, null, true);
	}

	/**
	 * 
	 * @param content The content object.
	 * @param isUtcTime The flag denoting if to use a UTC string.
	 * @param strict The strictness flag.
	 */
	private DER(Date content, boolean isUtcTime, boolean strict) {
		this((isUtcTime ? UTC_TIME : GENERALIZED_TIME), content, strict);
	}

	/**
	 * Constructs a DER tagged type for a date, as UTC time when the date is
	 * from 1950 to 2049 and has no milliseconds, otherwise as generalized time.
	 * 
	 * @param content The content date.
	 * @throws NullPointerException If the {@code content} is {@code null}.
	 */
	public DER(Date content) {
		// The date is copied so later changes to the caller's Date do not reach this instance.
		// UTCTime is chosen only for whole seconds from 1950 to 2049.
		this(new Date(((Date) asCheckedNonNull(content)).getTime()), isUtc(content), true);
	}

	/**
	 * Constructs a DER tagged type for a date.
	 * 
	 * @param content The content date.
	 * @param utc The flag denoting if the date is UTC, requiring the date to be
	 *            from 1950 to 2049 and to have no milliseconds.
	 * @throws DERException If the {@code utc} argument is <code>true</code> and
	 *             the {@code content} is not UTC representable.
	 * @throws NullPointerException If the {@code content} is <code>null</code>.
	 */
	public DER(Date content, boolean utc) throws DERException {
		this((utc ? checkUtc(new Date(((Date) asCheckedNonNull(content)).getTime())) : new Date(((Date) asCheckedNonNull(content)).getTime())),
				utc, true);
	}

	/**
	 * Constructs a BOOLEAN tagged type.
	 * 
	 * @param content The content value.
	 * @throws NullPointerException If the {@code content} is {@code null}.
	 */
	public DER(Boolean content) {
		this(BOOLEAN, (Boolean) asCheckedNonNull(content), true);
	}

	/**
	 * Constructs a BOOLEAN tagged type.
	 * 
	 * @param content The content value.
	 */
	public DER(boolean content) {
		this(Boolean.valueOf(content));
	}

	/**
	 * Constructs an INTEGER or ENUMERATED tagged type.
	 * 
	 * @param content The content value.
	 * @param enumerated The boolean if to use it as an enumerated value.
	 * @throws NullPointerException If the {@code content} is <code>null</code>.
	 */
	public DER(BigInteger content, boolean enumerated) {
		// Rebuilt from its octets so the held value is always a plain BigInteger, not the caller's
		// instance.
		this(enumerated ? ENUMERATED : INTEGER, new BigInteger(((BigInteger) asCheckedNonNull(content)).toByteArray()),
				true);
	}

	/**
	 * Constructs an INTEGER tagged type.
	 * 
	 * @param content The content value.
	 * @throws NullPointerException If the {@code content} is {@code null}.
	 */
	public DER(BigInteger content) {
		this(content, false);
	}

	/**
	 * Constructs an INTEGER or ENUMERATED tagged type.
	 * 
	 * @param content The content value.
	 * @param enumerated The boolean if to use it as an enumerated value.
	 */
	public DER(int content, boolean enumerated) {
		this(enumerated ? ENUMERATED : INTEGER, BigInteger.valueOf(content), true);
	}

	/**
	 * Constructs an INTEGER tagged type.
	 * 
	 * @param content The content value.
	 */
	public DER(int content) {
		this(content, false);
	}

	/**
	 * Constucts a BIT STRING tagged type.
	 * 
	 * @param content The content value.
	 * @throws NullPointerException If the {@code content} is <code>null</code>.
	 */
	public DER(BitSet content) {
		// length() is one past the highest set bit, so trailing zero bits are not kept. Use the
		// two-argument form to fix the bit count.
		this(content, content.length());
	}

	/**
	 * Constucts a BIT STRING tagged type.
	 * 
	 * @param content The content value.
	 * @param length The least content length, that must be greater or equal the
	 *            length of the bit set. The designated length must contain all
	 *            the set bits.
	 * @throws NullPointerException If the {@code content} is <code>null</code>.
	 */
	public DER(BitSet content, int length) {
		this(BIT_STRING, copyOf((BitSet) asCheckedNonNull(content), length), true);
	}

	/**
	 * Constucts a OCTET STRING tagged type.
	 * 
	 * @param content The content values.
	 * @throws NullPointerException If the {@code content} is <code>null</code>.
	 */
	public DER(byte[] content) {
		this(OCTET_STRING, ((byte[]) asCheckedNonNull(content)).clone(), true);
	}

	/**
	 * Constucts a OCTET STRING tagged type.
	 * 
	 * @param content The content values.
	 * @throws NullPointerException If the {@code content} is <code>null</code>.
	 */
	public DER(DER content) throws IOException {
		// Wraps the full encoding of content, tag and length included, as the octets of an OCTET
		// STRING.
		this(OCTET_STRING, content.encode(), true);
	}

	/**
	 * Constructs a SEQUENCE tagged type.
	 * 
	 * @param content The content values.
	 * @throws NullPointerException If the {@code content} is <code>null</code>.
	 * @throws IllegalArgumentException If any of the {@code content} elements
	 *             is not a {@link DER tagged type}.
	 */
	public DER(List<? extends DER> content) {
		this(SEQUENCE, asList((List<? extends DER>) asCheckedNonNull(content), true), true);
	}

	/**
	 * Constructs a SET tagged type.
	 * 
	 * @param content The content values.
	 * @throws NullPointerException If the {@code content} is <code>null</code>.
	 * @throws IllegalArgumentException If any of the {@code content} elements
	 *             is not a {@link DER tagged type}.
	 */
	public DER(SortedSet<? extends DER> content) {
		this(SET, asSortedSet((SortedSet<? extends DER>) asCheckedNonNull(content), true), true);
	}

	/**
	 * Constructor for tagging a DER.
	 * 
	 * @param type The type tag number.
	 * @param explicit The flag if to use explicite or implicite tagging.
	 * @param content The tagged content value.
	 * @throws DERException If the {@code type} or any of the {@code values} are
	 *             invalid.
	 * @throws NullPointerException If the {@code content} is <code>null</code>.
	 */
	public DER(int type, boolean explicit, DER content) throws DERException {
		// With a non-negative type, explicit tagging wraps the whole element as a single-element
		// constructed content. Implicit tagging swaps the tag and keeps the content. A negative
		// type reverts a context-specific element to that universal type by reinterpreting its
		// content. Strictness is taken from content.
		this(type, (isTagged(type) ? (explicit ? asExplicite(content) : asImplicite(content)) : asUntagged(type,
				content)), content.strict);
	}

	/**
	 * Constructor for explicite tagging a DER.
	 * 
	 * @param type The type tag number.
	 * @param content The tagged content value.
	 * @throws DERException If the {@code type} or any of the {@code values} are
	 *             invalid.
	 * @throws NullPointerException If the {@code content} is <code>null</code>.
	 */
	public DER(int type, DER content) throws DERException {
		this(type, true, content);
	}

	/**
	 * Constructs a String type tagged type.
	 * 
	 * @param type The type tag number.
	 * @param content The contenb value.
	 * @throws IllegalArgumentException if the {@code string} contains invalid
	 *             characters for the {@code type}.
	 * @throws NullPointerException If the {@code content} is <code>null</code>.
	 */
	public DER(int type, String content) {
		this(type, asCheckedString((String) asCheckedNonNull(content), type, true), true);
	}

	/**
	 * Constructs a UTF-8 STRING tagged type.
	 * 
	 * @param content The content value.
	 * @throws NullPointerException If the {@code content} is {@code null}.
	 */
	public DER(String content) {
		this(UTF8_STRING, content);
	}

	/**
	 * Constructs a UNIVERSAL STRING tagged type.
	 * 
	 * @param content The content value.
	 * @throws IllegalArgumentException If the {@code content} length is not
	 *             even.
	 * @throws NullPointerException If the {@code content} is {@code null}.
	 */
	public DER(char[] content) {
		this(UNIVERSAL_STRING, copyOf((char[]) asCheckedNonNull(content)), true);
	}

	/**
	 * Constructor for an OBJECT IDENTIFIER or RELATIVE-OID type.
	 * 
	 * @param content The value.
	 * @param relative The boolean falg if the OID is absolute or relative.
	 * @throws IllegalArgumentException If the first and the second relative OID
	 *             subidentifier are not between the allowed OID values or if
	 *             any of the other subidentifiers is negative.
	 * @throws NullPointerException If the {@code content} is {@code null}.
	 */
	public DER(int[] content, boolean relative) {
		this((relative ? RELATIVE_OBJECT_IDENTIFIER : OBJECT_IDENTIFIER),
				asCheckedOid(((int[]) asCheckedNonNull(content)).clone(), relative), true);
	}

	/**
	 * Constructor for an OBJECT IDENTIFIER type.
	 * 
	 * @param content The value.
	 * @throws IllegalArgumentException If the first or second subidentifiers
	 *             are not between the allowed OID values or if any of the other
	 *             subidentifiers is negative.
	 * @throws NullPointerException If the {@code content} is {@code null}.
	 */
	public DER(int[] content) {
		this(content, false);
	}

	/** The tag */
	private final int type;

	/** The content object. */
	private final Serializable content;

	/** The parsing, primitive, strictness. */
	private final boolean strict;

	/**
	 * Returns the type tag number.
	 * 
	 * @return The type.
	 */
	public final int getType() {
		return type;
	}

	/**
	 * Returns a copy of the instance content object.
	 * 
	 * @return The content or <code>null</code> for a NULL type.
	 */
	public final Serializable getContent() {
		// Arrays, dates and bit sets are cloned because they are mutable. The remaining kinds are
		// returned as held.
		switch (type) {
		case(BMP_STRING):
		case(GENERAL_STRING):
		case(IA5_STRING):
		case(NUMERIC_STRING):
		case(PRINTABLE_STRING):
		case(T61_STRING):
		case(VISIBLE_STRING):
		case(UTF8_STRING):
		case(INTEGER):
		case(BOOLEAN):
		case(ENUMERATED):
		case(NULL):
		case(SEQUENCE):
		case(SET):
			return content;
		case(UNIVERSAL_STRING):
			return ((char[]) content).clone();
		case(GENERALIZED_TIME):
		case(UTC_TIME):
			return (Date) ((Date) content).clone();
		case(RELATIVE_OBJECT_IDENTIFIER):
		case(OBJECT_IDENTIFIER):
			return ((int[]) content).clone();
		case(OCTET_STRING):
			return ((byte[]) content).clone();
		case(BIT_STRING):
			return (BitSet) ((BitSet) content).clone();
		default:
			if (content instanceof byte[]) {
				return ((byte[]) content).clone();
			} else {
				return content;
			}
		}
	}

	/**
	 * Invokes the {@link Object#toString()} on the content object if not
	 * <code>null</code>.
	 * 
	 * @return Object string representation.
	 */
	public String toString() {
		if (content != null) {
			// OIDs print in dotted form, octets as two-digit upper-case hex separated by spaces,
			// and UniversalString chars as hex units.
			if (content instanceof int[]) {
				int id[] = (int[]) content;
				StringBuffer oid = new StringBuffer();
				for (int i = 0; i < id.length; i++) {
					if (i > 0) {
						oid.append('.');
					}
					oid.append(String.valueOf(id[i]));
				}
				return oid.toString();
			} else if (content instanceof byte[]) {
				byte[] b = (byte[]) content;
				StringBuffer octets = new StringBuffer(b.length * 3);
				for (int i = 0; i < b.length; i++) {
					if (i > 0) {
						octets.append(' ');
					}
					String hex = Integer.toHexString(b[i] & 0xFF).toUpperCase();
					for (int k = 0; k < (2 - hex.length()); k++) {
						octets.append('0');
					}
					octets.append(hex);
				}
				return octets.toString();
			} else if (content instanceof char[]) {
				char[] c = (char[]) content;
				StringBuffer hextets = new StringBuffer(c.length * 5);
				for (int i = 0; i < c.length; i++) {
					if (i > 0) {
						hextets.append(' ');
					}
					String hex = Long.toHexString(c[i] & 0xFFFF).toUpperCase();
					for (int k = 0; k < (2 - hex.length()); k++) {
						hextets.append('0');
					}
					hextets.append(hex);
				}
				return hextets.toString();
			} else {
				return content.toString();
			}
		} else {
			return null;
		}
	}

	private static final void printTo(PrintStream out, int indentation) {
		for (int i = 0; i < indentation; i++) {
			out.print(' ');
		}
	}

	@SuppressWarnings("unchecked")
	private static final void printTo(DER element, PrintStream out, int indentation) {
		printTo(out, indentation);
		if (isTagged(element.type)) {
			out.print('[');
			out.print(element.type);
			out.print(']');
		} else {
			switch (element.type) {
			case (ENUMERATED):
				out.print("ENUMERATED");
				break;
			case (INTEGER):
				out.print("INTEGER");
				break;
			case (BIT_STRING):
				out.print("BIT STRING");
				break;
			case (OCTET_STRING):
				out.print("OCTET STRING");
				break;
			case (NULL):
				out.print("NULL");
				break;
			case (OBJECT_IDENTIFIER):
				out.print("OBJECT IDENTIFIER");
				break;
			case (RELATIVE_OBJECT_IDENTIFIER):
				out.print("RELATIVE-OID");
				break;
			case (UTF8_STRING):
				out.print("UT8String");
				break;
			case (SEQUENCE):
				out.print("SEQUENCE");
				break;
			case (SET):
				out.print("SET");
				break;
			case (NUMERIC_STRING):
				out.print("NumericString");
				break;
			case (PRINTABLE_STRING):
				out.print("PrintableString");
				break;
			case (IA5_STRING):
				out.print("IA5String");
				break;
			case (T61_STRING):
				out.print("T61String");
				break;
			case (VISIBLE_STRING):
				out.print("VisibleString");
				break;
			case (GENERAL_STRING):
				out.print("GeneralString");
				break;
			case (UNIVERSAL_STRING):
				out.print("UniversalString");
				break;
			case (BMP_STRING):
				out.print("BMPString");
				break;
			case (GENERALIZED_TIME):
				out.print("GeneralizedTime");
				break;
			case (UTC_TIME):
				out.print("UTCTime");
				break;
			case (BOOLEAN):
				out.print("BOOLEAN");
				break;
			default:
				out.print("UNKNOWN");
				break;
			}
		}
		out.print(' ');
		Object next = element.content;
		if (next instanceof Collection) {
			out.println('{');
			Iterator<DER> i = ((Collection<DER>) next).iterator();
			while (i.hasNext()) {
				printTo(i.next(), out, indentation + 1);
			}
			printTo(out, indentation);
			out.println('}');
		} else {
			out.println(element.toString());
		}
	}

	/**
	 * Pushes printed data to the supplied stream.
	 * 
	 * @param out The print stream.
	 */
	public void printTo(PrintStream out) {
		if (out != null) {
			printTo(this, out, 0);
		}
	}

	/**
	 * Turns a context-specific element back into a universal type. Primitive types need octet
	 * content, and SET and SEQUENCE need a collection.
	 */
	private static final Serializable asUntagged(int type, DER der) throws DERException {
		if (isTagged(((DER) asCheckedNonNull(der)).type)) {
			switch (type) {
			case (BMP_STRING):
				try {
					return asCheckedString(new String(asCheckedOctet(der.content), BMP), type, der.strict);
				} catch (UnsupportedEncodingException ex) {
					throw new DERException("Missing support for the " + BMP + " character encoding", ex);
				}
			case (UNIVERSAL_STRING):
				return fromUniversalString(asCheckedOctet(der.content));
			case (GENERAL_STRING):
			case (IA5_STRING):
			case (NUMERIC_STRING):
			case (PRINTABLE_STRING):
			case (VISIBLE_STRING):
			case (T61_STRING):
				try {
					return asCheckedString(new String(asCheckedOctet(der.content), ISO), type, der.strict);
				} catch (UnsupportedEncodingException ex) {
					throw new DERException("Missing support for the " + ISO + " character encoding", ex);
				}
			case (GENERALIZED_TIME):
				return fromDateString(asCheckedOctet(der.content), true, der.strict);
			case (UTC_TIME):
				// In strict mode a UTCTime must have exactly 13 characters, as in "YYMMDDhhmmssZ".
				byte[] b = asCheckedOctet(der.content);
				if (der.strict && b.length != 13) {
					throw new DERException("Inccorect length " + b.length + " detected for utc time type.");
				}
				return fromDateString(b, false, der.strict);
			case (SET):
				if (der.content instanceof Collection) {
					// asSortedSet makes a backup copy if necessary
					@SuppressWarnings("unchecked")
					Collection<DER> collection = (Collection<DER>) der.content;
					return asSortedSet(collection, false);
				} else {
					throw new DERException("Coletcion required for reverting a constructed tagged type (SET) instead of "
							+ nameOf(der.content) + ".");
				}
			case (SEQUENCE):
				if (der.content instanceof Collection) {
					// asList makes a backup copy if necessary
					@SuppressWarnings("unchecked")
					Collection<DER> collection = (Collection<DER>) der.content;
					return asList(collection, false);
				} else {
					throw new DERException(
							"Coletcion required for reverting a constructed tagged type (SEQUENCE) instead of "
									+ nameOf(der.content) + ".");
				}
			case (ENUMERATED):
			case (INTEGER):
				return (new BigInteger(asCheckedOctet(der.content)));
			case (OBJECT_IDENTIFIER):
				return fromOIDString(asCheckedOctet(der.content), true);
			case (RELATIVE_OBJECT_IDENTIFIER):
				return fromOIDString(asCheckedOctet(der.content), false);
			case (UTF8_STRING):
				try {
					return asCheckedString(new String(asCheckedOctet(der.content), UTF8), type, der.strict);
				} catch (UnsupportedEncodingException ex) {
					throw new DERException("Missing support for the " + UTF8 + " character encoding", ex);
				}
			case (NULL):
				int len = asCheckedOctet(der.content).length;
				if (len > 0) {
					throw new DERException("Inccorect length " + len + " detected for null type.");
				}
				return null;
			case (OCTET_STRING):
				return asCheckedOctet(der.content);
			case (BIT_STRING):
				return fromBitString(asCheckedOctet(der.content));
			case (BOOLEAN):
				byte[] a = asCheckedOctet(der.content);
				// Any non-zero first octet reads as true, and empty content reads as false.
				return (a.length > 0) && (a[0] != (byte) 0);
			default:
				throw new DERException("Unsupported tag number " + type + " detected.");
			}
		} else {
			throw new DERException("Tagged type required for reverting tagging instead of a " + der.type + " DER.");
		}
	}

	private static final Serializable asExplicite(DER der) {
		DER entry = (DER) asCheckedNonNull(der);
		return new TaggedCollection(Collections.singletonList(entry));
	}

	/**
	 * A SET or SEQUENCE keeps its element collection, so encode marks it constructed. Any other
	 * universal type is encoded and re-read through BER to get just its content octets. An already
	 * tagged element keeps its content and only gets the new tag.
	 */
	private static final Serializable asImplicite(DER der) throws DERException {
		if (!isTagged(((DER) asCheckedNonNull(der)).type)) {
			// constructed types use collections otherwise use a tagged byte
			// array
			switch (der.type) {
			case (SET):
			case (SEQUENCE):
				@SuppressWarnings("unchecked")
				Collection<DER> collection = (Collection<DER>) der.content;
				return new TaggedCollection(collection);
			default:
				try {
					return contentBytesOf(BER.decode(der.encode()));
				} catch (DERException ex) {
					throw ex;
				} catch (IOException ex) {
					throw new DERException(ex);
				}
			}
		} else {
			return der.content;
		}
	}

	/**
	 * Writes a subidentifier in base 128, most significant group first, with the high bit set on
	 * every octet except the last. For example, 840 is written as 0x86 0x48. write keeps only the
	 * low eight bits, so the higher bits of each shift are dropped.
	 */
	private static final void writeTo(int part, OutputStream out) throws IOException {
		if (part >= 0x80) {
			if (part >= 0x4000) {
				if (part >= 0x200000) {
					if (part >= 0x10000000) {
						out.write((part >> 28) | 0x80);
					}
					out.write((part >> 21) | 0x80);
				}
				out.write((part >> 14) | 0x80);
			}
			out.write((part >> 7) | 0x80);
		}
		out.write(part & 0x7F);
	}

	private static final byte[] toOIDString(int[] oid, boolean absolute) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (!absolute) {
			for (int i = 0; i < oid.length; i++) {
				writeTo(oid[i], buffer);
			}
		} else if (oid.length > 0) {
			// The first two arcs share one subidentifier, first * 40 + second. For example,
			// 1.2.840 encodes as 2A 86 48. A single arc encodes as first * 40.
			int start = oid[0] * 40;
			if (oid.length > 1) {
				writeTo(start + oid[1], buffer);
				for (int i = 2; i < oid.length; i++) {
					writeTo(oid[i], buffer);
				}
			} else {
				writeTo(start, buffer);
			}
		}
		return buffer.toByteArray();
	}

	private static final int[] fromOIDString(byte[] string, boolean absolute) {
		ArrayList<Integer> oid = new ArrayList<Integer>();
		int value = 0;
		boolean start = absolute;
		for (int i = 0; i < string.length; i++) {
			int b = string[i] & 0xFF;
			// An octet without the high bit ends a subidentifier. A last octet that still has the
			// high bit set ends none, so its partial value is dropped.
			value = value * 128 + (b & 0x7F);
			if ((b & 0x80) == 0) {
				if (start) {
					// Splits the first subidentifier back into two arcs. Values below 40 give 0.x
					// and below 80 give 1.x. Anything larger gives 2.(value - 80), so 42 gives 1.2
					// and 180 gives 2.100.
					switch (value / 40) {
					case (0):
						oid.add(new Integer(0));
						break;
					case (1):
						oid.add(new Integer(1));
						value -= 40;
						break;
					default:
						oid.add(new Integer(2));
						value -= 80;
					}
					start = false;
				}
				oid.add(new Integer(value));
				value = 0;
			}
		}
		int[] result = new int[oid.size()];
		for (int j = 0; j < result.length; j++) {
			result[j] = oid.get(j).intValue();
		}
		return result;
	}

	/**
	 * The first octet holds the number of unused bits, and bits are packed most significant first.
	 * For example, bits {0, 2} of length 3 give 05 A0.
	 */
	private static final byte[] toBitString(BitSet bs) {
		// bit set algorithm works inside octet boundaries
		int size = (bs.length() + 7) / 8;
		int pad = (size << 3) - bs.length();
		if (bs instanceof MemoSet) {
			// preserving the pad since without it we can not decide if
			// 0-8 length bitsets must be 1 octet or 0 (empty)
			// octets
			MemoSet bx = (MemoSet) bs;
			int count = bx.size;
			// A larger remembered size wins along with its pad. For an equal size the smaller pad
			// is used, so no set bit falls into the unused part.
			if (count > size) {
				size = count;
				pad = bx.pad;
			} else if (count == size) {
				pad = Math.min(bx.pad, pad);
			}
		}
		byte[] result = new byte[1 + size];
		result[0] = (byte) pad;
		for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
			int j = (i / 8);
			result[j + 1] |= (byte) (128 >> (i - (j << 3)));
		}
		return result;
	}

	private static final BitSet fromBitString(byte[] string) throws DERException {
		if (string.length > 0) {
			// The leading octet counts unused bits in the last octet and must be 0..7. Bits inside
			// that unused part are ignored.
			int pad = string[0] & 0xFF;
			if (pad < 0 || pad > 7) {
				throw new DERException("Incorrect initial bitstring octet detected.");
			}
			int count = string.length - 1;
			BitSet bs = new MemoSet(count, pad);
			for (int i = 1; i < string.length; i++) {
				int c = string[i] & 0xFF;
				if (c != 0) {
					int k = (i - 1) << 3;
					for (int j = 0; j < (i < count ? 8 : 8 - pad); j++) {
						if ((c & 128) != 0) {
							bs.set(k + j);
						}
						c <<= 1;
					}
				}
			}
			return bs;
		} else {
			throw new DERException("Missing initial bitsring octet detected.");
		}
	}

	/**
	 * Each char becomes two big-endian octets.
	 */
	private static final byte[] toUniversalString(char[] string) {
		int j = 0;
		byte[] result = new byte[string.length << 1];
		for (int i = 0; i < string.length; i++) {
			result[j] = (byte) (string[i] >> 8);
			result[j + 1] = (byte) string[i];
			j += 2;
		}
		return result;
	}

	private static final char[] fromUniversalString(byte[] string) throws DERException {
		int count = (string.length >> 1);
		if ((count >> 1) << 2 != string.length) {
			throw new DERException("Invalid universal string length detected.");
		}
		int j = 0;
		char[] result = new char[count];
		for (int i = 0; i < count; i++) {
			result[i] = (char) ((string[j] << 8) | (string[j + 1] & 255));
			j += 2;
		}
		return result;
	}

	private static final SimpleDateFormat createFormat(boolean general, TimeZone timezone) {
		boolean standard = timezone == null;
		// GeneralizedTime adds two more year digits. With no zone the suffix is a literal Z in
		// GMT, otherwise a numeric "+hhmm" offset. Non-lenient parsing rejects out-of-range
		// fields.
		SimpleDateFormat format = new SimpleDateFormat((general ? "yy" : "") + "yyMMddHHmmss" + (standard ? "'Z'" : "Z"));
		// A two-digit UTCTime year is read in 1950-2049.
		format.set2DigitYearStart(CENTURY);
		format.setLenient(false);
		format.setTimeZone(standard ? GMT : timezone);
		return format;
	}

	private static final byte[] toDateString(Date date, boolean general) throws DERException {
		String string;
		if (date instanceof MemoDate) {
			MemoDate memo = (MemoDate) date;
			SimpleDateFormat format = createFormat(general, memo.timezone);
			if (memo.fraction != null) {
				int millis = millisOf(date);
				String essential = format.format(millis > 0 ? new Date(date.getTime() - millis) : date);
				// The fraction goes just before the zone suffix, which is 5 characters ("+hhmm")
				// with an explicit zone or 1 ("Z") without. For example, "YYYYMMDDhhmmssZ" with
				// fraction "5" becomes "YYYYMMDDhhmmss.5Z".
				int insert = essential.length() - (memo.timezone != null ? 5 : 1);
				string = essential.substring(0, insert) + '.' + memo.fraction + essential.substring(insert);
			} else {
				string = format.format(date);
			}
		} else {
			// GMT assumed
			SimpleDateFormat format = createFormat(general, null);
			// Only GeneralizedTime carries milliseconds, written as up to three digits without
			// trailing zeros. For example, 5 ms becomes ".005" and 500 ms ".5".
			int millis = general ? millisOf(date) : 0;
			if (millis > 0) {
				String essential = format.format(new Date(date.getTime() - millis));
				String fraction = Integer.toString(millis);
				int length = fraction.length();
				if (length < 3) {
					if (length < 2) {
						fraction = "00" + fraction;
					} else {
						fraction = "0" + fraction;
					}
				}
				while (fraction.endsWith("0")) {
					fraction = fraction.substring(0, fraction.length() - 1);
				}
				int insert = essential.length() - 1;
				string = essential.substring(0, insert) + '.' + fraction + essential.substring(insert);
			} else {
				string = format.format(date);
			}
		}
		try {
			return string.getBytes(ISO);
		} catch (UnsupportedEncodingException ex) {
			throw new DERException("Missing support for the " + ISO + " character encoding", ex);
		}
	}

	private static final Date fromDateString(byte[] string, boolean general, boolean strict) throws DERException {
		try {
			String iso = new String(string, ISO);
			String fraction = null;
			int extra = general ? iso.indexOf('.') : -1;
			String essential;
			if (extra >= 0) {
				essential = iso.substring(0, extra++);
				int position = iso.length();
				// The fraction is the run of digits after '.'. Whatever follows, the zone, is
				// appended back to the part that gets parsed.
				for (int i = extra; i < position; i++) {
					int digit = "0123456789".indexOf(iso.charAt(i));
					if (digit < 0) {
						essential += iso.substring(i);
						position = i;
						break;
					}
				}
				fraction = iso.substring(extra, position);
				// An empty fraction is always rejected, and strict mode also rejects trailing
				// zeros.
				if (fraction.equals("") || (strict && fraction.endsWith("0"))) {
					throw new DERException("Invalid date format '" + iso
							+ "' with empty or zero padded fractal part detected at position " + position
							+ ".");
				}
			} else {
				essential = iso;
			}
			TimeZone timezone = null;
			SimpleDateFormat format = createFormat(general, timezone);
			ParsePosition marker = new ParsePosition(0);
			Date date = format.parse(essential, marker);
			if (date == null) {
				// In non-strict mode a failed parse is retried with the last 5 characters as an
				// offset. For example, "+0100" becomes the zone "GMT+01:00", which is remembered.
				if (!strict) {
					int trailer = essential.length() - 5;
					String zone = trailer < 0 ? null : essential.substring(trailer, trailer + 3) + ':'
							+ essential.substring(trailer + 3);
					format = createFormat(general, TimeZone.getTimeZone("GMT" + zone));
					marker = new ParsePosition(0);
					date = format.parse(essential, marker);
					timezone = format.getTimeZone();
				}
				if (date == null) {
					int length = essential.length();
					int position = marker.getErrorIndex();
					// Error positions past the parsed text are shifted by the fraction length, so
					// they point into the original string.
					if (position >= length) {
						position += iso.length() - length;
					}
					throw new DERException("Invalid date format '" + iso + "' detected at position " + position + ".");
				}
			}
			// A plain Date is returned unless there is a fraction or a zone to remember.
			if (fraction == null && timezone == null) {
				return date;
			} else {
				return new MemoDate(date, fraction, timezone);
			}
		} catch (UnsupportedEncodingException ex) {
			throw new DERException("Missing support for the " + ISO + " character encoding", ex);
		}
	}

	/**
	 * Concatenates element encodings in iteration order. A SET's order therefore comes from its
	 * TreeSet.
	 */
	private static final byte[] toCollectionString(Serializable content) throws IOException {
		@SuppressWarnings("unchecked")
		Collection<? extends DER> elements = (Collection<? extends DER>) content;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		Iterator<? extends DER> i = elements.iterator();
		while (i.hasNext()) {
			i.next().encode(buffer);
		}
		return buffer.toByteArray();
	}

	private static final DER decode(BER ber, boolean strict) throws IOException {
		try {
			BigInteger number = ber.getTag();
			// Tag numbers beyond int range are rejected before narrowing.
			if (number.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
				throw new DERException("Unsupported huge tag number detected.");
			}
			int type = number.intValue();
			switch (ber.getType()) {
			case BER.CLASS_CONTEXT:
				byte[] b = contentBytesOf(ber);
				if (ber.isConstructed()) {
					InputStream seq = new ByteArrayInputStream(b);
					ArrayList<DER> collection = new ArrayList<DER>();
					// available() on a ByteArrayInputStream is exact, so the loop ends precisely
					// at the end of the content.
					while (seq.available() > 0) {
						try {
							collection.add(decode(seq, strict));
						} catch (DERException ex) {
							// The message includes the elements decoded so far, to locate the
							// failing one.
							throw new DERException("Problem when decoding the element " + collection.size()
									+ " of a DER collection with the parsed "
									+ new DER(type, (Serializable) Collections.unmodifiableCollection(collection), strict)
									+ " elements.", ex);
						}
					}
					TaggedCollection tagged = new TaggedCollection(collection);
					return new DER(type, tagged, strict);
				} else {
					return new DER(type, b, strict);
				}
			case BER.CLASS_UNIVERSAL:
				type = -type;
				switch (type) {
				case (INTEGER):
				case (ENUMERATED):
					checkPrimitive(ber, type, strict);
					return new DER(type, new BigInteger(contentBytesOf(ber)), strict);
				case (BIT_STRING):
					checkPrimitive(ber, type, strict);
					return new DER(type, fromBitString(contentBytesOf(ber)), strict);
				case (OCTET_STRING):
					checkPrimitive(ber, type, strict);
					return new DER(type, contentBytesOf(ber), strict);
				case (NULL):
					checkPrimitive(ber, type, strict);
					// A NULL must declare length 0, in either mode.
					contentBytesOf(ber, 0);
					return new DER(type, null, strict);
				case (OBJECT_IDENTIFIER):
					checkPrimitive(ber, type, strict);
					return new DER(type, fromOIDString(contentBytesOf(ber), true), strict);
				case (RELATIVE_OBJECT_IDENTIFIER):
					checkPrimitive(ber, type, strict);
					return new DER(type, fromOIDString(contentBytesOf(ber), false), strict);
				case (UTF8_STRING):
					checkPrimitive(ber, type, strict);
					return new DER(type, asCheckedString(new String(contentBytesOf(ber), UTF8), type, strict), strict);
				case (SET):
					checkConstructed(ber, type, strict);
					InputStream run = new ByteArrayInputStream(contentBytesOf(ber));
					TreeSet<DER> set = new TreeSet<DER>();
					while (run.available() > 0) {
						try {
							set.add(decode(run, strict));
						} catch (DERException ex) {
							throw new DERException("Problem when decoding the element " + set.size()
									+ " of a DER set with the parsed " + new DER(type, set, strict) + " elements.", ex);
						}
					}
					return new DER(type, set, strict);
				case (SEQUENCE):
					checkConstructed(ber, type, strict);
					InputStream seq = new ByteArrayInputStream(contentBytesOf(ber));
					ArrayList<DER> list = new ArrayList<DER>();
					while (seq.available() > 0) {
						try {
							list.add(decode(seq, strict));
						} catch (DERException ex) {
							throw new DERException("Problem when decoding the element " + list.size()
									+ " of a DER sequence with the parsed " + new DER(type, list, strict) + " elements.", ex);
						}
					}
					return new DER(type, list, strict);
				case (BOOLEAN):
					checkPrimitive(ber, type, strict);
					// Strict mode requires exactly one content octet.
					byte[] a = contentBytesOf(ber, strict ? 1 : ANY);
					return new DER(type, Boolean.valueOf((a.length > 0) && (a[0] != (byte) 0)), strict);
				case(IA5_STRING):
				case(NUMERIC_STRING):
				case(PRINTABLE_STRING):
				case(T61_STRING):
				case(VISIBLE_STRING):
				case(GENERAL_STRING):
					checkPrimitive(ber, type, strict);
					return new DER(type, asCheckedString(new String(contentBytesOf(ber), ISO), type, strict), strict);
				case(UNIVERSAL_STRING):
					checkPrimitive(ber, type, strict);
					return new DER(type, fromUniversalString(contentBytesOf(ber)), strict);
				case(BMP_STRING):
					checkPrimitive(ber, type, strict);
					return new DER(type, asCheckedString(new String(contentBytesOf(ber), BMP), type, strict), strict);
				case(GENERALIZED_TIME):
					checkPrimitive(ber, type, strict);
					return new DER(type, fromDateString(contentBytesOf(ber), true, strict), strict);
				case(UTC_TIME):
					checkPrimitive(ber, type, strict);
					return new DER(type, fromDateString(contentBytesOf(ber, (strict ? 13 : ANY)), false, strict), strict);
				default:
					throw new DERException("Unsupported tag number " + type + " detected.");
				}
			default:
				// Only the universal and context-specific classes are supported.
				throw new DERException("Unsupported class id detected.");
			}
		} catch (BERException ex) {
			throw new DERException(ex);
		}
	}

	/**
	 * Creates a DER instance from it's standard encoding.
	 * 
	 * @param encoded The encoded DER octets.
	 * @param strict The strictness flag.
	 * @throws IOException If there is no encoded DER data, or something prevents
	 *             the parsing the DER tagged type.
	 * @throws NullPointerException If the {@code encoded} is <code>null</code>.
	 */
	public static DER decode(InputStream encoded, boolean strict) throws IOException {
		try {
			return DER.decode(BER.decode(encoded), strict);
		} catch (BERException ex) {
			throw new DERException(ex);
		}
	}

	/**
	 * Creates a DER instance from it's standard encoding.
	 * 
	 * @param encoded The encoded DER octets.
	 * @param strict The strictness flag.
	 * @throws IOException If there is no encoded DER data, or something prevents
	 *             the parsing the DER tagged type.
	 * @throws NullPointerException If the {@code encoded} is <code>null</code>.
	 */
	public static DER decode(byte[] encoded, boolean strict) throws IOException {
		if (encoded != null) {
			return decode(new ByteArrayInputStream(encoded), strict);
		} else {
			throw new NullPointerException("No input data supplied for decoding DER.");
		}
	}

	/**
	 * Creates a DER instance from it's standard encoding. Same as the
	 * {@code decode(encoded, false)}.
	 * 
	 * @param encoded The encoded DER octets.
	 * @throws IOException If there is no encoded DER data, or something prevents
	 *             the parsing the DER tagged type.
	 * @throws NullPointerException If the {@code encoded} is <code>null</code>.
	 */
	public static DER decode(InputStream encoded) throws IOException {
		return decode(encoded, false);
	}

	/**
	 * Creates a DER instance from it's standard encoding. Same as the
	 * {@code decode(encoded, false)}.
	 * 
	 * @param encoded The encoded DER octets.
	 * @throws IOException If there is no encoded DER data, or something prevents
	 *             the parsing the DER tagged type.
	 * @throws NullPointerException If the {@code encoded} is <code>null</code>.
	 */
	public static DER decode(byte[] encoded) throws IOException {
		return decode(encoded, false);
	}

	/**
	 * Writes the DER to a stream using the defined encoding rules.
	 * 
	 * @throws IOException If something prevents the writing of the full DER
	 *             tagged type.
	 * @throws NullPointerException If the {@code encoded} is <code>null</code>.
	 */
	public void encode(OutputStream encoded) throws IOException {
		if (encoded != null) {
			boolean constructed = false;
			if (isTagged(type)) {
				byte[] x;
				if (content instanceof byte[]) {
					x = (byte[]) content;
				} else {
					// Non-octet content of a tagged element is its element collection, so it is
					// encoded as constructed.
					constructed = true;
					x = toCollectionString(content);
				}
				new BER(BER.CLASS_CONTEXT, constructed, type, x).encode(encoded);
			} else {
				byte[] x;
				switch (type) {
				case (INTEGER):
				case (ENUMERATED):
					// toByteArray gives the shortest two's-complement form.
					x = ((BigInteger) content).toByteArray();
					break;
				case (BIT_STRING):
					x = toBitString((BitSet) content);
					break;
				case (OCTET_STRING):
					x = (byte[]) content;
					break;
				case (NULL):
					x = new byte[0];
					break;
				case (OBJECT_IDENTIFIER):
					x = toOIDString((int[]) content, true);
					break;
				case (RELATIVE_OBJECT_IDENTIFIER):
					x = toOIDString((int[]) content, false);
					break;
				case (UTF8_STRING):
					x = ((String) content).getBytes(UTF8);
					break;
				case (SET):
				case (SEQUENCE):
					constructed = true;
					x = toCollectionString(content);
					break;
				case (BOOLEAN):
					// True is written as 0xFF and false as 0x00.
					x = new byte[] { (byte) (((Boolean) content).booleanValue() ? 0xFF : 0) };
					break;
				case(IA5_STRING):
				case(NUMERIC_STRING):
				case(PRINTABLE_STRING):
				case(T61_STRING):
				case(VISIBLE_STRING):
				case(GENERAL_STRING):
					x = ((String) content).getBytes(ISO);
					break;
				case(BMP_STRING):
					x = ((String) content).getBytes(BMP);
					break;
				case(UNIVERSAL_STRING):
					x = toUniversalString((char[]) content);
					break;
				case(GENERALIZED_TIME):
					x = toDateString((Date) content, true);
					break;
				case(UTC_TIME):
					x = toDateString((Date) content, false);
					break;
				default:
					throw new DERException("Unsupported tag number " + type + " detected.");
				}
				new BER(BER.CLASS_UNIVERSAL, constructed, -type, x).encode(encoded);
			}
		} else {
			throw new NullPointerException("No output stream supplied.");
		}
	}

	/**
	 * Returns the DER encoding of this instance.
	 * 
	 * @return The encoded DER.
	 * @throws IOException If the encoding could not be done.
	 */
	public byte[] encode() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		encode(buffer);
		return buffer.toByteArray();
	}

	/**
	 * Checks two instances for both having the same {@link #getType() type} and
	 * {@link #getContent() content} objects holding equal, using these objects
	 * {@link Object#equals} methods.
	 * 
	 * @param other The other object.
	 * @return <code>true</code> whether the two objects are equal.
	 */
	public boolean equals(Object other) {
		if (other instanceof DER) {
			DER x = (DER) other;
			if (type != x.type) {
				return false;
			}
			// Arrays are compared by content, so equal encodings held in separate arrays are
			// equal.
			if (content instanceof int[]) {
				return Arrays.equals((int[]) content, (int[]) x.content);
			} else if (content instanceof byte[]) {
				return Arrays.equals((byte[]) content, (byte[]) x.content);
			} else if (content instanceof char[]) {
				return Arrays.equals((char[]) content, (char[]) x.content);
			} else if (content != null) {
				return (content.equals(x.content));
			} else {
				return (x.content == null);
			}
		} else {
			return false;
		}
	}

	/**
	 * Calculates a hash code for the object.
	 * 
	 * @return The hash code.
	 */
	public int hashCode() {
		// Array contents are hashed the same way equals compares them, then XORed with the type.
		if (content instanceof int[]) {
			int base = 1;
			int[] array = (int[]) content;
			for (int i = 0; i < array.length; i++) {
				base = 31 * base + array[i];
			}
			return (base ^ type);
		} else if (content instanceof byte[]) {
			int base = 1;
			byte[] array = (byte[]) content;
			for (int i = 0; i < array.length; i++) {
				base = 31 * base + (array[i] & 0xFF);
			}
			return (base ^ type);
		} else if (content instanceof char[]) {
			int base = 1;
			char[] array = (char[]) content;
			for (int i = 0; i < array.length; i++) {
				base = 31 * base + array[i];
			}
			return (base ^ type);
		} else {
			return (type ^ (content != null ? content.hashCode() : 0));
		}
	}

	/**
	 * Compares element by element and stops at the first difference. After a common prefix, left
	 * orders after right if it still has elements, otherwise before.
	 */
	@SuppressWarnings("unchecked")
	private static final int compare(Serializable left, Serializable right) {
		Iterator<? extends DER> i = ((Collection<? extends DER>) left).iterator();
		Iterator<? extends DER> j = ((Collection<? extends DER>) right).iterator();
		while (i.hasNext() && j.hasNext()) {
			DER p = i.next();
			DER q = j.next();
			int e = p.compareTo(q);
			if (e != 0) {
				return e;
			}
		}
		// the collection with remaining elements orders last
		return (i.hasNext() ? 1 : -1);
	}

	/**
	 * Octets are compared as unsigned big integers, and equal values with leading zero octets by
	 * their length.
	 */
	private static int compareOctets(byte[] u, byte[] v) {
		int c = new BigInteger(1, u).compareTo(new BigInteger(1, v));
		return c != 0 ? c : u.length - v.length;
	}

	/**
	 * Compares two DER instances for ordering, first by their type and then by
	 * their type specific content.
	 */
	@SuppressWarnings("unchecked")
	public int compareTo(DER other) {
		// Both types are small values of known range, so their difference cannot overflow.
		int signum = type - other.type;
		if (signum != 0) {
			return signum;
		} else if (this.equals(other)) {
			return 0;
		} else {
			try {
				Serializable x = other.content;
				if (isTagged(type)) {
					if (content instanceof byte[]) {
						// assuming that this octet strings make a
						// non-negative big integer
						byte[] u = (byte[]) content;
						byte[] v = (byte[]) x;
						return compareOctets(u, v);
					} else {
						// the logic for sets and sequences is exactly the
						// same
						return compare(content, x);
					}
				} else {
					switch (type) {
					case (OCTET_STRING):
						byte[] u = (byte[]) content;
						byte[] v = (byte[]) x;
						return compareOctets(u, v);
					case (NULL):
						throw new ClassCastException("Type mismatch during null comparizon.");
					case (INTEGER):
					case (ENUMERATED):
						return ((BigInteger) content).compareTo((BigInteger) x);
					case (OBJECT_IDENTIFIER):
						byte[] a = toOIDString((int[]) content, true);
						byte[] b = toOIDString((int[]) x, true);
						return new BigInteger(1, a).compareTo(new BigInteger(1, b));
					case (RELATIVE_OBJECT_IDENTIFIER):
						byte[] g = toOIDString((int[]) content, false);
						byte[] h = toOIDString((int[]) x, false);
						return new BigInteger(1, g).compareTo(new BigInteger(1, h));
					case (UTF8_STRING):
					case(IA5_STRING):
					case(NUMERIC_STRING):
					case(PRINTABLE_STRING):
					case(T61_STRING):
					case(VISIBLE_STRING):
					case(GENERAL_STRING):
					case(BMP_STRING):
						return ((String) content).compareTo((String) x);
					case (UNIVERSAL_STRING):
						byte[] s = toUniversalString((char[]) content);
						byte[] t = toUniversalString((char[]) x);
						return new BigInteger(1, s).compareTo(new BigInteger(1, t));
					case (UTC_TIME):
					case(GENERALIZED_TIME):
						return ((Date) content).compareTo((Date) x);
					case (BIT_STRING):
						// first compare lengths
						int d = ((BitSet) content).length() - ((BitSet) x).length();
						if (d != 0) {
							return d;
						} else {
							byte[] m = toBitString((BitSet) content);
							byte[] n = toBitString((BitSet) x);
							return new BigInteger(1, m).compareTo(new BigInteger(1, n));
						}
					case (BOOLEAN):
						return (((Boolean) content).booleanValue() ? 1 : -1);
					case (SET):
					case (SEQUENCE):
						return compare(content, x);
					default:
						throw new ClassCastException("Unsupported tag number " + type
								+ " during comparizon detected.");
					}
				}
			} catch (DERException ex) {
				// Anonymous subclasses are used so the cause can be attached.
				throw new ClassCastException("Syntax problem during comparizeon detected") {
					{
						initCause(ex);
					}
				};
			} catch (IOException ex) {
				throw new RuntimeException("Conversion problem during comparizeon detected") {
					{
						initCause(ex);
					}
				};
			}
		}
	}
}
