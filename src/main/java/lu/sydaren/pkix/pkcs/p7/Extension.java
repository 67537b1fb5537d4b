/*
 * Models a certificate extension as an object identifier, a critical flag and a decoded value, and
 * converts it to and from its DER sequence form. Reading goes through cast, which checks the two-
 * or three-element layout and decodes the value out of its octet string. Writing goes through
 * asDER, which builds the sequence once and caches it. The nested KeyUsage and ExtendedKeyUsage
 * classes add typed constructors over a bit string and a list of object identifiers. Their
 * fromExtension methods rebuild those typed forms from a generic cast.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.IOException;
import java.io.Serializable;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Java object representation of an Extension structure.
 *
 */
class Extension extends AbstractAny implements Serializable
{
	/**
	 * Cast factory.
	 */
	public static final Any.Factory<Extension> FACTORY =
		new Any.Factory<Extension>()
		{
			// Lets generic Any code turn a DER value into an Extension; a bad layout surfaces as
			// the TypeMismatchException thrown by cast.
			public Extension cast(DER der)
			{
				return Extension.cast(der);
			}
		};

	private final DER id;
	private final boolean critical;
	private final DER value;

	/**
	 * Cached encoded form; it stays null until asDER builds it, unless cast sets it to the parsed
	 * sequence so the input encoding is reused unchanged.
	 */
	private Sequence sequence;

	private static final DER oid(int[] oid)
	{
		return new DER(oid);
	}

	/**
	 * Returns null for null input; an IOException from the DER(DER) constructor is rethrown as a
	 * DERException that names the value in its message.
	 */
	private static final DER wrap(DER der)
		throws DERException
	{
		if (der != null)
		{
			try
			{
				return new DER(der);
			}
			catch (IOException ex)
			{
				throw new DERException("Problem when encoding the " + der +
							" extension.", ex);
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Only an OCTET_STRING is accepted; its raw bytes are decoded as a nested DER value, which
	 * becomes the value returned by getextnValue.
	 */
	private static final DER unwrap(DER der)
		throws IOException
	{
		if (der.getType() != DER.OCTET_STRING)
			throw new TypeMismatchException("DER " + der +
						" is not an octet string");

		byte[] content = (byte[]) der.getContent();
		return DER.decode(content);
	}

	private static final <T> List<T> nonNull(List<T> list)
	{
		if (list == null || list.isEmpty())
			throw new NullPointerException("The argument list must not be " +
						"null or empty.");

		return list;
	}

	/**
	 * Constructor.
	 *
	 * @param extnID the extnID
	 * @param critical the critical status
	 * @param extnValue the extnValue
	 */
	public Extension(DER extnID, boolean critical, DER extnValue)
	{
		if (extnID == null)
			throw new NullPointerException("extnID");

		if (extnValue == null)
			throw new NullPointerException("extnValue");

		if (extnID.getType() != DER.OBJECT_IDENTIFIER)
			throw new IllegalArgumentException("extnID must be an object " +
						"identifier");

		this.id = extnID;
		this.critical = critical;
		this.value = extnValue;
	}

	/**
	 * Called only by cast: unlike the public constructor it receives the value still inside its
	 * octet string and unwraps it. A DERException propagates so cast can report a type mismatch,
	 * and any other IOException becomes a RuntimeException.
	 */
	private Extension(DER extnID, boolean critical, DER extnValue,
				boolean internal)
		throws DERException
	{
		if (extnID == null)
			throw new NullPointerException("extnID");

		if (extnValue == null)
			throw new NullPointerException("extnValue");

		if (extnID.getType() != DER.OBJECT_IDENTIFIER)
			throw new IllegalArgumentException("extnID must be an object " +
						"identifier");

		this.id = extnID;
		this.critical = critical;

		try
		{
			this.value = unwrap(extnValue);
		}
		catch (DERException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param extnID the extnID
	 * @param extnValue the extnValue
	 */
	public Extension(DER extnID, DER extnValue)
	{
		// Non-critical shortcut, so asDER emits only the identifier and the value.
		this(extnID, false, extnValue);
	}

	/**
	 * Gets the extnID.
	 *
	 * @return the extnID
	 */
	public DER getextnID()
	{
		return id;
	}

	/**
	 * Gets the critical status.
	 *
	 * @return the critical status
	 */
	public boolean isCritical()
	{
		return critical;
	}

	/**
	 * Gets the extnValue.
	 *
	 * @return the extnValue
	 */
	public DER getextnValue()
	{
		return value;
	}

	/**
	 * The sequence is built lazily and then reused. A critical extension encodes as identifier,
	 * TRUE, wrapped value, while a non-critical one leaves out the boolean, as DER omits a field
	 * equal to its FALSE default; for example, new Extension(id, v) yields a two-element sequence.
	 * A DERException from wrapping is rethrown unchecked because this method declares no
	 * exceptions.
	 */
	public final DER asDER()
	{
		if (sequence == null)
		{
			try
			{
				sequence = critical ?
						new Sequence(
							id,
							new DER(critical),
							wrap(value)) :
						new Sequence(id, wrap(value));
			}
			catch (DERException ex)
			{
				throw new RuntimeException(ex);
			}
		}

		return sequence.asDER();
	}

	/**
	 * Casts a DER encoded extension into an extension object if possible.
	 *
	 * @param der the der
	 * @return the extension
	 * @throws TypeMismatchException if the cast is not possible
	 */
	public static final Extension cast(DER der)
	{
		// Accepts only a sequence of two or three elements. With three, the middle must be a
		// BOOLEAN and the last an OCTET_STRING; with two, the second must be the OCTET_STRING. A
		// missing flag counts as false, and the value is always read from the last element, so
		// seq.size() - 1 picks index 1 or 2.
		Sequence seq = Sequence.cast(der, 2, 3);

		// expected: object identifier, optional boolean,
		// octet string
		if (seq == null ||
			seq.get(0).getType() != DER.OBJECT_IDENTIFIER ||
			(seq.size() > 2 ?
					(seq.get(1).getType() != DER.BOOLEAN ||
					seq.get(2).getType() != DER.OCTET_STRING) :
					seq.get(1).getType() != DER.OCTET_STRING))
		{
			throw new TypeMismatchException("The " + der + " der is not " +
						"an Extension.");
		}

		Boolean b =
			seq.size() > 2 ?
				(Boolean) seq.get(1).getContent() : Boolean.FALSE;
		Extension ext;

		try
		{
			ext = new Extension(
					seq.get(0),
					b.booleanValue(),
					seq.get(seq.size() - 1), true);
		}
		catch (DERException e)
		{
			throw new TypeMismatchException("DER " + der + " is not a n " +
						"Extension.");
		}

		// Keeping the parsed sequence means asDER returns the input encoding, so an explicit FALSE
		// flag in a three-element input survives a round trip instead of being dropped.
		ext.sequence = seq;
		return ext;
	}

	/**
	 * Key usage extension whose value is a BIT_STRING; the int constants are the bit positions
	 * read by toKeyUsage and written by fromKeyUsage.
	 */
	public static final class KeyUsage extends Extension
	{
		public static final int digitalSignature = 0;
		public static final int nonRepudiation = 1;
		public static final int keyEncipherment = 2;
		public static final int dataEncipherment = 3;
		public static final int keyAgreement = 4;
		public static final int keyCertSign = 5;
		public static final int cRLSign = 6;
		public static final int encipherOnly = 7;
		public static final int decipherOnly = 8;

		public static final DER OID = oid(new int[] {2, 5, 29, 15});

		public KeyUsage(BitSet usage)
		{
			// Always marked critical, including when rebuilt by fromExtension.
			super(OID, true, new DER(usage));
		}

		/**
		 * The array is as long as the highest set bit plus one, so bits 0 and 5 give a six-element
		 * array in which only indexes 0 and 5 are true; an empty set gives an empty array.
		 */
		public final boolean[] toKeyUsage()
		{
			BitSet usage = (BitSet) getextnValue().getContent();
			boolean[] flag = new boolean[usage.length()];

			for (int i = usage.nextSetBit(0);
					i >= 0;
					i = usage.nextSetBit(i + 1))
			{
				flag[i] = true;
			}

			return flag;
		}

		/**
		 * A null array is treated as no flags and gives an empty bit set; more than nine entries
		 * are rejected because only positions 0 to 8 have constants.
		 */
		public static final KeyUsage fromKeyUsage(boolean[] usage)
		{
			int length = usage != null ? usage.length : 0;

			if (length > 9)
				throw new IllegalArgumentException("There are only 9 well-" +
							"known usage flags instead of " + length + ".");

			BitSet set = new BitSet(length);

			for (int i = 0;
					i < length;
					i++)
			{
				if (usage[i])
					set.set(i);
			}

			return new KeyUsage(set);
		}

		/**
		 * Checks the identifier against OID and the value type against BIT_STRING, then rebuilds
		 * through the constructor, so the result is critical regardless of the input flag.
		 */
		public static final KeyUsage fromExtension(DER der)
			throws TypeMismatchException
		{
			Extension extension = cast(der);
			if (!OID.equals(extension.getextnID()))
				throw new TypeMismatchException("Extension is not a " +
							"KeyUsage.");

			DER derVal = extension.getextnValue();
			DERUtil.checkType(derVal, DER.BIT_STRING);

			return new KeyUsage((BitSet) derVal.getContent());
		}
	}

	/**
	 * Extended key usage extension whose value is a sequence of purpose object identifiers; the
	 * static constants are identifiers that can be placed in that list.
	 */
	public static final class ExtendedKeyUsage extends Extension
	{
		public static final DER anyExtendedKeyUsage =
			oid(new int[] {2, 5, 29, 37, 0});

		//kp
		public static final DER serverAuth =
			oid(new int[] {1, 3 ,6, 1, 5, 5, 7, 3, 1});
		public static final DER clientAuth =
			oid(new int[] {1, 3, 6, 1, 5, 5, 7, 3, 2});
		public static final DER codeSigning =
			oid(new int[] {1, 3, 6, 1, 5, 5, 7, 3, 3});
		public static final DER emailProtection =
			oid(new int[] {1, 3, 6, 1, 5, 5, 7, 3, 4});
		public static final DER timeStamping =
			oid(new int[] {1, 3, 6, 1, 5, 5, 7, 3, 8});
		public static final DER OCSPSigning =
			oid(new int[] {1, 3, 6, 1, 5, 5, 7, 3, 9});

		public static final DER nsServerGatedCryptography =
			oid(new int[] {2, 16, 840, 1, 113730, 4, 1});

		public static final DER msServerGatedCryptography =
			oid(new int[] {1, 3, 6, 1, 4, 1, 311, 10, 3, 3});

		public static final DER OID = oid(new int[] {2, 5, 29, 37});

		/**
		 * The list passed to the constructor, kept by reference and used by hasKeyUsage and
		 * getKeyUsages.
		 */
		private final List<? extends DER> keyUsages;

		public ExtendedKeyUsage(List<? extends DER> keyPurposeId)
		{
			super(OID, new Sequence(keyPurposeId).asDER());
			this.keyUsages = keyPurposeId;
		}

		public ExtendedKeyUsage(List<? extends DER> keyPurposeId,
					boolean critical)
		{
			super(OID, critical, new Sequence(keyPurposeId).asDER());
			this.keyUsages = keyPurposeId;
		}

		public boolean hasKeyUsage(DER oid)
		{
			return keyUsages.contains(oid);
		}

		public List<? extends DER> getKeyUsages()
		{
			return keyUsages;
		}

		public String toOIDString()
		{
			return toOIDString((int[]) getextnID().getContent());
		}

		public static final String OIDStringFromDER(DER oid)
				throws TypeMismatchException
		{
			if (oid.getType() != DER.OBJECT_IDENTIFIER)
				throw new TypeMismatchException("DER " + oid + " is not an " +
							"object identifier.");

			return toOIDString((int[]) oid.getContent());
		}

		/**
		 * Joins the arcs with dots and writes the last arc after the loop, so no trailing dot
		 * appears; {1, 3, 6} becomes "1.3.6". A null array gives null.
		 */
		private static final String toOIDString(int[] oid)
		{
			StringBuffer buffy = new StringBuffer();

			if (oid == null)
				return null;

			for (int i = 0;
					i < oid.length - 1;
					i++)
			{
				buffy.append(oid[i]);
				buffy.append('.');
			}

			buffy.append(oid[oid.length - 1]);

			return buffy.toString();

		}

		/**
		 * The value must decode as a sequence in which every element is an OBJECT_IDENTIFIER; the
		 * critical flag is carried over from the input.
		 */
		public static final ExtendedKeyUsage fromExtension(DER der)
				throws TypeMismatchException
		{
			Extension extension = cast(der);
			if (!OID.equals(extension.getextnID()))
				throw new TypeMismatchException("Extension is not a " +
							"ExtendedKeyUsage.");

			DER derVal = extension.getextnValue();
			Sequence seq = Sequence.cast(derVal, 0, -1);
			List<DER> extKeyUsages = new LinkedList<DER>();

			for (int i = 0;
					i < seq.size();
					i++)
			{
				DER cur = seq.get(i);
				DERUtil.checkType(cur, DER.OBJECT_IDENTIFIER);

				extKeyUsages.add(cur);
			}

			return new ExtendedKeyUsage(extKeyUsages, extension.isCritical());
		}
	}
}
