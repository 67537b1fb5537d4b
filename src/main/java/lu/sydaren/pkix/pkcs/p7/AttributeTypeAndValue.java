/*
 * Wraps an OID type DER and a value DER of any type as a two-element sequence, encoding lazily
 * through a cached Sequence.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;

/**
 *       AttributeTypeAndValue ::= SEQUENCE {
 *         type         AttributeType,
 *         value        AttributeValue
 *       }
 */
class AttributeTypeAndValue
	extends AbstractAny
	implements Serializable
{
	public static final Any.Factory<AttributeTypeAndValue> FACTORY = new Any.Factory<AttributeTypeAndValue>()
	{
		@Override
		public AttributeTypeAndValue cast(DER der)
		{
			return AttributeTypeAndValue.cast(der);
		}
	};

	private final DER type;

	private final DER value;

	/**
	 * Filled by the first asDER call or by cast, which stores the parsed sequence so that decoded
	 * values re-encode from their input.
	 */
	private Sequence sequence;

	public AttributeTypeAndValue(DER type, DER value)
	{
		if(type == null)
			throw new NullPointerException("type");

		if(value == null)
			throw new NullPointerException("value");

		if(type.getType() != DER.OBJECT_IDENTIFIER)
			throw new IllegalArgumentException("type");

		this.type = type;
		this.value = value;
	}

	public AttributeTypeAndValue(int[] type, DER value)
	{
		this(new DER(type), value);
	}

	public DER getType()
	{
		return this.type;
	}

	public DER getValue()
	{
		return this.value;
	}

	@Override
	public DER asDER()
	{
		if(sequence == null)
			sequence = new Sequence(this.type, this.value);

		return sequence.asDER();
	}

	public static final AttributeTypeAndValue cast(DER der)
	{
		Sequence seq = Sequence.cast(der, 2,2);
		// Only the type is checked; the second element may be any DER, and the bounds 2,2 make
		// Sequence.cast reject any other length.
		if(seq == null || seq.get(0).getType() != DER.OBJECT_IDENTIFIER)
			throw new TypeMismatchException("The "+der+" der is not an AttributeTypeAndValue.");

		AttributeTypeAndValue typeAndValue = new AttributeTypeAndValue(seq.get(0), seq.get(1));
		typeAndValue.sequence = seq;

		return typeAndValue;
	}
}
