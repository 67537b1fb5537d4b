/*
 * Defines CHOICE values whose alternatives are told apart by a DER type code held in Type, which
 * can be tested with is, read with getType and unwrapped with as.
 */
package lu.sydaren.pkix.pkcs.p7;

interface Choice<C extends Choice<C>> extends Any
{
	final class Type<C, T extends Any>
	{
		private final int type;
		private final Integer realType;
		private final String name;

		public Type(int type, Integer realType, String name)
		{
			// Only a null or negative realType is accepted; zero or above throws.
			if (null != realType && 0 <= realType.intValue())
			{
				throw new IllegalArgumentException(
						"Type " + realType + " is not a valid DER type");
			}

			this.type = type;
			this.realType = realType;
			this.name = name;
		}

		public int getType()
		{
			return type;
		}

		public Integer getRealType()
		{
			return realType;
		}

		@Override
		public String toString()
		{
			return this.name;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Equality and hash use the type code alone, so name, realType and generic parameters
			// do not matter.
			if (obj == this)
				return true;
			else if (null == obj)
				return false;
			else if (obj instanceof Type<?, ?>)
			{
				if (((Type<?, ?>)obj).type == this.type)
					return true;
				else
					return false;
			}
			else
				return super.equals(obj);
		}

		@Override
		public int hashCode()
		{
			return this.type;
		}
	}

	boolean is(Type<C, ? extends Any> type);

	Type<C, ?> getType();

	<T extends Any> T as(Type<C, T> type);
}
