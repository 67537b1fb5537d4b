/*
 * Defines the common contract of the DER-backed value types: every value can produce its DER with
 * asDER, and a Factory turns a DER back into a typed value, throwing TypeMismatchException when
 * the DER does not fit. Null is a singleton for the NULL DER. Atomic wraps one primitive DER,
 * checks its type once at creation through DERUtil.checkType, and exposes its content through get.
 * Equality and hashing go through the DER, so two Atomics built separately from equal DERs compare
 * equal.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;

interface Any
{
	DER asDER();

	interface Factory<T extends Any>
	{
		T cast(DER der);
	}
	
	class Null
		implements Any, Serializable
	{
		public static final Any.Null INSTANCE = new Any.Null();
		
		/**
		 * Shared DER returned by every asDER call, so every NULL encoding is this same object.
		 */
		private static final DER NULL = new DER();
		
		private Null() { }
		
		@Override
		public DER asDER()
		{
			return NULL;
		}
		
		
		public static final Any.Factory<Any.Null> FACTORY = new Any.Factory<Any.Null>()
		{
			// Any NULL DER maps to the singleton. Its content is not inspected.
			@Override
			public Any.Null cast(DER der)
			{
				if(der.getType() != DER.NULL)
					throw new TypeMismatchException("DER "+der+" is not a NULL DER");
				return Any.Null.INSTANCE;
			}
		};
	}
	
	abstract class Atomic<T>
		implements Any, Serializable
	{
		
		@Override
		public boolean equals(Object obj)
		{
			if(obj == this)
				return true;
			
			if(obj == null)
				return false;
			
			// Atomics compare by DER, whichever factory made them. For any other object this falls
			// to Object.equals, which gives false because identity was already checked above.
			if(obj instanceof Any.Atomic<?>)
				return asDER().equals(((Any.Atomic<?>)obj).asDER());
			else
				return super.equals(obj);
		}
		
		@Override
		public int hashCode()
		{
			// Consistent with equals, which also compares only the DER.
			return asDER().hashCode();
		}
		
		public abstract T get();
		
		//
		// Factories for simple types.
		//
		
		public static final Any.Factory<Any.Atomic<int[]>> OID_FACTORY = new Any.Factory<Any.Atomic<int[]>>()
		{
			@Override
			public Any.Atomic<int[]> cast(DER der)
			{
				return Any.Atomic.createOID(der);
			}
		};
		
		public static final Any.Factory<Any.Atomic<String>> UTF8STRING_FACTORY = new Any.Factory<Any.Atomic<String>>()
		{
			@Override
			public Any.Atomic<String> cast(DER der)
			{
				return Any.Atomic.createUTF8String(der);
			}
		};
		
		public static final Any.Factory<Any.Atomic<String>> IA5STRING_FACTORY = new Any.Factory<Any.Atomic<String>>()
		{
			@Override
			public Any.Atomic<String> cast(DER der)
			{
				return Any.Atomic.createIA5String(der);
			}
		};
		
		public static final Any.Factory<Any.Atomic<byte[]>> OCTET_STRING_FACTORY = new Any.Factory<Any.Atomic<byte[]>>()
		{
			@Override
			public Any.Atomic<byte[]> cast(DER der)
			{
				return Any.Atomic.createOctetString(der);
			}
		};
		
		//
		// Factories creating Any from values
		//
		
		public static Any.Atomic<int[]> createOID(int[] oid)
		{
			return Any.Atomic.createOID(new DER(oid));
		}
		
		public static Any.Atomic<int[]> createOID(final DER der)
		{
			// The type check happens here, before wrapping, so a wrong DER throws at creation and
			// get can cast the content without checking again.
			DERUtil.checkType(der, DER.OBJECT_IDENTIFIER);
			// Direct return
			return new Any.Atomic<int[]>()
			{
				@Override
				public DER asDER()
				{
					return der;
				}
				
				@Override
				public int[] get()
				{
					// The cast relies on DER holding an OID's content as an int[]; the other
					// getters rely in the same way on String and byte[] content.
					return (int[]) der.getContent();
				}
			};
		}
		
		public static Any.Atomic<String> createUTF8String(String value)
		{
			return Any.Atomic.createUTF8String(new DER(value));
		}
		
		/**
		 * The DER must be a UTF8_STRING, or checkType rejects it.
		 */
		public static Any.Atomic<String> createUTF8String(final DER der)
		{
			DERUtil.checkType(der, DER.UTF8_STRING);
			return new Any.Atomic<String>()
			{
				@Override
				public DER asDER()
				{
					return der;
				}
				
				@Override
				public String get()
				{
					return (String) der.getContent();
				}
			};
		}
		
		/**
		 * The String constructor of DER must give UTF8_STRING, since createUTF8String(String) checks
		 * for it. So IA5_STRING has to be passed explicitly.
		 */
		public static Any.Atomic<String> createIA5String(String value)
		{
			return createIA5String(new DER(DER.IA5_STRING, value));
		}
		
		public static Any.Atomic<String> createIA5String(final DER der)
		{
			DERUtil.checkType(der, DER.IA5_STRING);
			return new Any.Atomic<String>()
			{
				
				@Override
				public DER asDER()
				{
					return der;
				}

				@Override
				public String get()
				{
					return (String) der.getContent();
				}
			};
		}
		
		
		public static Any.Atomic<byte[]> createOctetString(byte[] bytes)
		{
			return createOctetString(new DER(bytes));
		}
		
		public static Any.Atomic<byte[]> createOctetString(final DER der)
		{
			DERUtil.checkType(der, DER.OCTET_STRING);
			return new Any.Atomic<byte[]>()
			{
				@Override
				public DER asDER()
				{
					return der;
				}

				@Override
				public byte[] get()
				{
					return (byte[]) der.getContent();
				}
			};
		}
	}
}
