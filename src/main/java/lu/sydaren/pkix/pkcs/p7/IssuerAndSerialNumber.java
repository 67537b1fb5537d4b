/*
 * Pairs an issuer distinguished name with a serial number and converts between that pair and a
 * two-element DER structure. Construction requires both values to be non-null. The encoding is
 * built on the first asDER call and cached, while cast stores the input DER so that it is returned
 * unchanged.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Java representation of an IssuerAndSerialNumber.
 *
 */
class IssuerAndSerialNumber extends AbstractAny implements Serializable
{
	public static final Any.Factory<IssuerAndSerialNumber> FACTORY =
	new Any.Factory<IssuerAndSerialNumber>()
	{
		public IssuerAndSerialNumber cast(DER der)
		{
			return IssuerAndSerialNumber.cast(der);
		}
	};

	private final DistinguishedName issuer;
	private final BigInteger serial;

	/**
	 * Null until asDER runs, unless cast has set it to the parsed input.
	 */
	private DER der;

	/**
	 * Constructor.
	 *
	 * @param issuer the issuer
	 * @param serialNumber the serial
	 */
	public IssuerAndSerialNumber(DistinguishedName issuer,
					BigInteger serialNumber)
	{
		if (issuer == null)
			throw new NullPointerException();

		if (serialNumber == null)
			throw new NullPointerException();

		this.issuer = issuer;
		this.serial = serialNumber;
	}

	private DER createDER()
	{
		List<DER> list = new ArrayList<DER>();

		list.add(issuer.asDER());
		list.add(new DER(serial));

		return new DER(list);
	}

	/**
	 * Gets the issuer.
	 *
	 * @return the issuer
	 */
	public DistinguishedName getIssuer()
	{
		return issuer;
	}

	/**
	 * Gets the serial #.
	 *
	 * @return the serial #
	 */
	public BigInteger getSerialNumber()
	{
		return serial;
	}

	public DER asDER()
	{
		if (der == null)
			der = createDER();

		return der;
	}

	/**
	 * Casts a DER encoded IssuerAndSerialNUmber to an IssuerAndSerialNumber
	 * if possible.
	 *
	 * @param der the DER encoded IssuerAndSerialNumber structure
	 * @return the IssuerAndSerialNumber object
	 * @throws TypeMismatchException if the cast is not possible
	 */
	public static IssuerAndSerialNumber cast(DER der)
	{
		// Requires exactly two elements: a DistinguishedName followed by an INTEGER, whose content
		// becomes the serial number.
		Sequence seq = Sequence.cast(der, 2, 2);
		DistinguishedName issuer = DistinguishedName.cast(seq.get(0));
		DER serial = seq.get(1);
		DERUtil.checkType(serial, DER.INTEGER);

		IssuerAndSerialNumber i =
			new IssuerAndSerialNumber(issuer, (BigInteger) serial.getContent());

		// Reusing the input avoids re-encoding and makes asDER return exactly what was parsed.
		i.der = der;
		return i;
	}
}
