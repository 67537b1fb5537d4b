/*
 * Holds an ordered, unmodifiable list of Any values together with the SEQUENCE DER of their
 * encodings. The public constructors compute the DER once, from each member's asDER in list order.
 * cast decodes a SEQUENCE DER element by element through a Factory and keeps the input DER as is.
 * Builder collects members in insertion order and hands them to the list constructor; equality and
 * hashing delegate to DERUtil.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class AnySequence<T extends Any>
	extends AbstractList<T>
	implements AnyCollection<T>, List<T>, Serializable
{
	private final DER der;

	private final List<T> list;

	public static final class Builder<T extends Any>
		implements Serializable
	{
		private final List<T> list;

		public Builder()
		{
			this.list = new ArrayList<T>();
		}

		public Builder(Builder<? extends T> builder) {
			this.list = new ArrayList<T>(builder.list);
		}


		public Builder<T> add(T obj) {
			this.list.add(obj);
			return this;
		}


		public int size()
		{
			return this.list.size();
		}

		public AnySequence<T> build()
		{
			return new AnySequence<T>(this.list);
		}
	}

	/**
	 * A null array gives an empty sequence, since the list constructor treats null as zero
	 * members.
	 */
	public AnySequence(T... members)
	{
		this(members!=null? Arrays.asList(members):null);
	}

	/**
	 * Create a sequence from a list of any.
	 *
	 */
	public AnySequence(List<? extends T> members)
	{
		int count = members!=null? members.size():0;

		List<DER> derlist = new ArrayList<DER>(count);

		for(int i=0;i<count;i++)
		{
			derlist.add(members.get(i).asDER());
		}

		// Members are copied before wrapping, so later changes to the caller's list do not alter
		// this sequence.
		this.list = Collections.unmodifiableList(members!=null? new ArrayList<T>(members) : new ArrayList<T>());
		this.der = new DER(derlist);
	}

	/**
	 * Used only by cast, which passes an already unmodifiable list and the parsed DER.
	 */
	private AnySequence(List<T> members, DER der)
	{
		this.list = members;
		this.der = der;
	}

	@Override
	public final T get(int i)
	{
		return list.get(i);
	}

	@Override
	public int size()
	{
		return this.list.size();
	}

	@Override
	public Iterator<T> iterator()
	{
		return this.list.iterator();
	}

	@Override
	public ListIterator<T> listIterator()
	{
		return this.list.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int index)
	{
		return this.list.listIterator(index);
	}

	@Override
	public final DER asDER()
	{
		return this.der;
	}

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

	public static final <T extends Any> AnySequence<T> cast(DER der, Any.Factory<? extends T> factory, int size_min, int size_max)
	{
		DERUtil.checkType(der, DER.SEQUENCE);

		@SuppressWarnings("unchecked")
		List<DER> ders = (List<DER>) der.getContent();

		// A negative size_max means no upper bound.
		if(ders.size() < size_min || (size_max >= 0 && ders.size() > size_max))
			throw new TypeMismatchException("The sequence DER "+der+" is not of the required size.");

		List<T> list = new ArrayList<T>(ders.size());

		// Each failure is rethrown with the element's index and the original as its cause; for
		// example, a bad third element reports component 2.
		for(int i=0;i<ders.size();i++)
		{
			try
			{
				list.add(factory.cast(ders.get(i)));
			} catch(TypeMismatchException ex) {
				TypeMismatchException sub = new TypeMismatchException("The component "+ i
						+" of the sequence is not of the expected type.");
				sub.initCause(ex);
				throw sub;
			}
		}

		return new AnySequence<T>(Collections.unmodifiableList(list), der);
	}
}
