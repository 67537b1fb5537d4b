/*
 * Holds a set of Any values, de-duplicated and ordered by their DER encodings, together with the
 * SET DER of those encodings. The constructor keeps only the first member seen for each DER and
 * sorts the kept members with the DER comparator, so iteration follows the DER set's order. It
 * then builds the DER from that set. cast decodes each element of a SET DER through a Factory and
 * passes the results through the same constructor, so the DER is rebuilt from the decoded members
 * rather than kept.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

class AnySet<T extends Any>
	extends AbstractCollection<T>
	implements AnyCollection<T>, Serializable
{
	public static final class Builder<T extends Any>
		implements Serializable
	{
		private final Set<T> set;

		/**
		 * The HashSet drops duplicates by the members' equals and hashCode; the constructor then
		 * drops any members whose DERs are equal.
		 */
		public Builder() {
			this.set = new HashSet<T>();
		}

		public Builder(Builder<? extends T> builder) {
			this.set = new HashSet<T>(builder.set);
		}


		public Builder<T> add(T obj) {
			this.set.add(obj);
			return this;
		}

		public int size() {
			return set.size();
		}

		public AnySet<T> build() {
			return new AnySet<T>(this.set);
		}
	}

	/**
	 * Orders members by DER.compareTo, the same order the TreeSet of DERs uses.
	 */
	private static final Comparator<Any> ANY_COMPARATOR = new Comparator<Any>()
	{
		@Override
		public int compare(Any o1, Any o2) {
			return o1.asDER().compareTo(o2.asDER());
		};
	};

	private final DER der;

	private final List<T> list;

	public AnySet(T... members)
	{
		this(members!=null? Arrays.asList(members):null);
	}

	public AnySet(Collection<? extends T> members)
	{
		// (!) iterators of this collection is always sorted by DER.
		// In below implementation, the serialized object will always be in sorted order.

		// Manage empty lists.
		if(members == null)
		{
			members = Collections.emptyList();
		}

		// Fill the sorted collection with DERs, and the list with the members whose DER is new.
		SortedSet<DER> derset = new TreeSet<DER>();
		List<T> list = new ArrayList<T>(members.size());
		if(members != null)
		{
			// Example: members whose DERs are B, A, B keep the first B member and the A member,
			// and the sort below puts them in the order A, B.
			for(T m : members)
				if(derset.add(m.asDER()))
					list.add(m);
		}

		Collections.sort(list, ANY_COMPARATOR);

		this.list = Collections.unmodifiableList(list);
		this.der = new DER(derset);
	}

	@Override
	public Iterator<T> iterator()
	{
		return this.list.iterator();
	}

	@Override
	public final int size()
	{
		return this.list.size();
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

	public static final <T extends Any> AnySet<T> cast(DER der, Any.Factory<? extends T> factory, int size_min, int size_max)
	{
		DERUtil.checkType(der, DER.SET);

		@SuppressWarnings("unchecked")
		SortedSet<DER> set = (SortedSet<DER>) der.getContent();

		// Check requested length.
		if(set.size() < size_min || (size_max >= 0 && set.size() > size_max))
			throw new TypeMismatchException("The DER "+der+" is not a Set.");

		List<T> list = new ArrayList<T>(set.size());

		int i=0;
		// The index in an error message counts positions in the sorted DER order.
		for(DER d : set)
		{
			try
			{
				list.add(factory.cast(d));
			} catch(TypeMismatchException ex) {
				TypeMismatchException sub = new TypeMismatchException("The component "+ i
						+" of an set is not of the appropriate type.");
				sub.initCause(ex);
				throw sub;
			}

			i++;
		}

		return new AnySet<T>(list);
	}
}
