/*
 * Gives every subclass equals and hashCode that both hand this object to DERUtil, so the two stay
 * consistent unless a subclass overrides them.
 */
package lu.sydaren.pkix.pkcs.p7;

/**
 * Base of the structured values. Equality and hash come from the DER form, as for AnySet and
 * AnySequence, so a Builder's HashSet keeps members of equal DER only once.
 */
abstract class AbstractAny implements Any
{
	@Override
	public boolean equals(Object obj)
	{
		return DERUtil.equals(this, obj);
	}

	@Override
	public int hashCode()
	{
		return DERUtil.hashCode(this);
	}
}
