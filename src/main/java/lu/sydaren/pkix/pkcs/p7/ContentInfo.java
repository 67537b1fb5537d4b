/*
 * Models a content-info structure: a sequence of a content-type object identifier and content
 * wrapped under tag 0. Signed fixes the type to signed data and holds SignedData. Encapsulated
 * holds any type and optional octet content. Each variant builds its DER once on first asDER call,
 * while cast keeps the decoded DER so it is returned instead.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

interface ContentInfo<T> extends Any
{
	public static final DER OID_DATA = new DER(new int[]{1, 2, 840, 113549, 1, 7, 1});

	public static final Any.Factory<ContentInfo<SignedData>> SIGNED_DATA_FACTORY = new Any.Factory<ContentInfo<SignedData>>()
	{
		@Override
		public ContentInfo<SignedData> cast(DER der)
		{
			return ContentInfo.Signed.cast(der);
		}
	};

	public static final Any.Factory<ContentInfo<byte[]>> ENCAPSULATED_FACTORY
			= new Any.Factory<ContentInfo<byte[]>>()
			{
				@Override
				public ContentInfo<byte[]> cast(DER der)
				{
					return Encapsulated.cast(der);
				}
			};

	DER getContentType();

	T getContent();

	class Signed extends AbstractAny implements ContentInfo<SignedData>, Serializable
	{
		private final DER type;
		private final SignedData data;

		private DER der;

		public Signed(SignedData content)
		{
			if (null == content)
				throw new NullPointerException();

			// The content type is always signed data, whatever the content.
			this.type = SignedData.OID_SIGNED_DATA;

			this.data = content;
		}

		private DER createDER() throws DERException
		{
			List<DER> list = new ArrayList<DER>();
			list.add(SignedData.OID_SIGNED_DATA);
			// Content is wrapped under type 0, the explicit tag that cast unwraps.
			list.add(new DER(0, data.asDER()));

			return new DER(list);
		}

		@Override
		public SignedData getContent()
		{
			return this.data;
		}

		@Override
		public DER getContentType()
		{
			return type;
		}

		@Override
		public DER asDER()
		{
			// asDER declares no checked exceptions, so a DERException from building is rethrown as
			// RuntimeException.
			if (null == der)
			{
				try
				{
					der = createDER();
				}
				catch (DERException e)
				{
					throw new RuntimeException(e);
				}
			}

			return der;
		}

		/**
		 * Requires exactly two elements: an OBJECT_IDENTIFIER equal to OID_SIGNED_DATA, and a type 0
		 * element that is unwrapped. The decoded DER is kept and returned by asDER().
		 */
		public static ContentInfo<SignedData> cast(DER der)
		{
			Sequence seq = Sequence.cast(der, 2, 2);
			DER type = seq.get(0);
			DERUtil.checkType(type, DER.OBJECT_IDENTIFIER);

			if (!type.equals(SignedData.OID_SIGNED_DATA))
				throw new TypeMismatchException("DER " + der + " is no SignedContentInfo");

			DER content = seq.get(1);
			DERUtil.checkType(content, 0);
			content = DERUtil.unpackExplicit(content);

			SignedData data = SignedData.cast(content);

			ContentInfo.Signed s = new ContentInfo.Signed(data);
			s.der = der;

			return s;
		}
	}

	class Encapsulated extends AbstractAny implements ContentInfo<byte[]>, Serializable
	{
		private final DER type;
		private final DER content;

		private DER der;

		public Encapsulated(DER type, byte[] content)
		{
			if (null == type)
				throw new NullPointerException();

			DERUtil.checkType(type, DER.OBJECT_IDENTIFIER);

			this.type = type;
			// Content is held as a DER; null content leaves it absent.
			this.content = (null != content) ? new DER(content) : null;
		}

		public Encapsulated(DER type, DER content)
		{
			if (null == type)
				throw new NullPointerException();

			DERUtil.checkType(type, DER.OBJECT_IDENTIFIER);

			this.type = type;
			try
			{
				// An IOException from wrapping the DER is rethrown as RuntimeException.
				this.content = (null != content) ? new DER(content) : null;
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}

		/**
		 * Stores both values as given, without the type check; cast calls it after its own checks.
		 */
		private Encapsulated(DER type, DER octetStringContent, boolean internal)
		{
			this.type = type;
			this.content = octetStringContent;
		}

		public Encapsulated(int[] type, byte[] content)
		{
			this(new DER(type), content);
		}

		public Encapsulated(int[] type, DER content)
		{
			this(new DER(type), content);
		}

		private DER createDER()
		{
			List<DER> list = new ArrayList<DER>();
			list.add(type);
			// Absent content gives a one-element sequence.
			if (null != content)
			{
				try
				{
					list.add(new DER(0, content));
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}

			return new DER(list);
		}

		@Override
		public byte[] getContent()
		{
			// Absent content, or NULL content, gives null.
			if (null == content || DER.NULL == content.getType())
				return null;
			else
				return (byte[])content.getContent();
		}

		@Override
		public DER getContentType()
		{
			return type;
		}

		@Override
		public DER asDER()
		{
			if (null == der)
				der = createDER();

			return der;
		}

		public static ContentInfo<byte[]> cast(DER der)
		{
			// Accepts one or two elements, and a missing second element is replaced by an empty
			// DER. Present content must be type 0, and its unwrapped value NULL or OCTET_STRING.
			Sequence seq = Sequence.cast(der, 1, 2);
			DER type = seq.get(0);
			DERUtil.checkType(type, DER.OBJECT_IDENTIFIER);

			DER content = (1 < seq.size()) ? seq.get(1) : new DER();

			if (null != content && DER.NULL != content.getType())
			{
				DERUtil.checkType(content, 0);
				content = DERUtil.unpackExplicit(content);
				if (DER.NULL != content.getType())
					DERUtil.checkType(content, DER.OCTET_STRING);
			}

			ContentInfo.Encapsulated e = new Encapsulated(type, content, true);
			// asDER then returns the decoded DER instead of rebuilding it from type and content.
			e.der = der;

			return e;
		}
	}
}
