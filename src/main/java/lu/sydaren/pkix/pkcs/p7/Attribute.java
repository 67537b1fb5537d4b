/*
 * Pairs an OID type DER with a non-empty SET DER of values and encodes them as a two-element
 * sequence. The constructors and cast enforce the same shape. The encoding is built lazily on the
 * first asDER call and then cached.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

class Attribute
	extends AbstractAny
	implements Serializable
{
	public static final Any.Factory<Attribute> FACTORY = new Any.Factory<Attribute>()
	{
		@Override
		public Attribute cast(DER der)
		{
			return Attribute.cast(der);
		}
	};

	private final DER type;

	private final DER value;

	protected DER der;

	/**
	 * Returns the OID content as stored in the DER; getValue likewise returns the SET DER's sorted
	 * contents.
	 */
	public int[] getType()
	{
		return (int[]) this.type.getContent();
	}

	@SuppressWarnings("unchecked")
	public SortedSet<DER> getValue()
	{
		return (SortedSet<DER>) this.value.getContent();
	}

	public DER getDERValue()
	{
		return this.value;
	}

	public Attribute(int[] type, SortedSet<DER> values)
	{
		this(new DER(type), values);
	}

	public Attribute(DER type, SortedSet<DER> values)
	{
		this(type, new DER(values));
	}

	public Attribute(DER type, DER values)
	{
		if(type == null)
			throw new NullPointerException("type");

		if(values == null)
			throw new NullPointerException("values");

		if(type.getType() != DER.OBJECT_IDENTIFIER)
			throw new IllegalArgumentException("type must be an OID");

		if(values.getType() != DER.SET)
			throw new IllegalArgumentException("values must be a SET");

		if(((Set<?>)values.getContent()).isEmpty())
			throw new IllegalArgumentException("values must not be empty");

		this.type = type;
		this.value = values;
	}

	private DER createDER()
	{
		final List<DER> list = new ArrayList<DER>();

		// type
		list.add(this.type);

		// value
		list.add(this.value);

		return new DER(list);
	}

	@Override
	public final DER asDER()
	{
		if(this.der == null)
			this.der = createDER();

		return this.der;
	}

	public static Attribute cast(DER der) {
		Sequence seq = Sequence.cast(der, 2,2);

		// These checks match the constructor's, so malformed input ends in TypeMismatchException
		// rather than the constructor's IllegalArgumentException. The parsed Sequence is not kept,
		// so asDER later builds a new DER from the two parts.
		if(seq == null ||
			(seq.get(0).getType() != DER.OBJECT_IDENTIFIER)
			|| (seq.get(1).getType() != DER.SET)
			|| (((SortedSet<?>) seq.get(1).getContent()).size() == 0))
			throw new TypeMismatchException("The "+der+" der is not an Attribute.");

		return new Attribute(seq.get(0), seq.get(1));
	}
}
