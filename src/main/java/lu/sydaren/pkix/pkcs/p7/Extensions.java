/*
 * Holds a list of extensions as one DER sequence of their encoded forms and exposes it as a
 * read-only Collection. Both constructors encode each Extension through asDER when the collection
 * is built. The get method and the iterator cast the stored elements back, so each call produces a
 * new Extension object. The cast method validates every element first and names the failing index
 * in its exception.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Java representation of a sequence of Extension objects.
 *
 */
class Extensions extends AbstractCollection<Extension>
				implements Collection<Extension>, Serializable, Any
{
	private final Sequence sequence;

	private class SequenceIterator implements Iterator<Extension>
	{
		private int current = 0;

		public boolean hasNext()
		{
			if (current < sequence.size())
				return true;
			else
				return false;
		}

		/**
		 * The post-increment moves past the element before the cast runs, so a failing cast still
		 * consumes that element.
		 */
		public Extension next()
		{
			return Extension.FACTORY.cast(sequence.get(current++));
		}

		/**
		 * Removal is not supported, so the collection cannot be changed through its iterator.
		 */
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	public Extensions(Extension...extension)
	{
		// A null or empty array yields an empty sequence.
		int count = extension != null ? extension.length : 0;
		List<DER> list = new ArrayList<DER>(count);

		for (int i = 0;
				i < count;
				i++)
		{
			list.add(extension[i].asDER());
		}

		this.sequence = new Sequence(list);
	}

	public Extensions(Collection<? extends Extension> extension)
	{
		int count = extension != null ? extension.size() : 0;
		List<DER> list = new ArrayList<DER>(count);

		for (Extension e : extension)
			list.add(e.asDER());

		this.sequence = new Sequence(list);
	}

	public final Extension get(int i)
	{
		return Extension.cast(sequence.get(i));
	}

	public final int size()
	{
		return sequence.size();
	}

	public final DER asDER()
	{
		return sequence.asDER();
	}

	public Iterator<Extension> iterator()
	{
		return new SequenceIterator();
	}

	public boolean equals(Object obj)
	{
		return DERUtil.equals(this, obj);
	}

	public int hashCode()
	{
		return DERUtil.hashCode(this);
	}

	/**
	 * Casts an object into an Extensions object if possible.
	 *
	 * @param der the der representation of a Extensions sequence
	 * @return an Extensions object
	 */
	public static final Extensions cast(DER der)
	{
		// Each element is first checked with Extension.cast; a mismatch at index 2, for example,
		// is reported as component 2 with the original exception as its cause. The checked
		// extensions are then re-encoded by the collection constructor.
		Sequence seq = Sequence.cast(der, 0, -1);
		List<Extension> list = new ArrayList<Extension>(seq.size());

		for (int i = 0;
				i < seq.size();
				i++)
		{
			try
			{
				list.add(Extension.cast(seq.get(i)));
			}
			catch (TypeMismatchException ex)
			{
				TypeMismatchException sub =
					new TypeMismatchException("The component " + i + " of " +
									"an Extensions sequence must be " +
									"an Extension.");

				sub.initCause(ex);
				throw sub;
			}
		}

		return new Extensions(list);
	}
}
