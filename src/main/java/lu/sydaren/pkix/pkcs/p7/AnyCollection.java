/*
 * Joins the Collection and Any contracts for containers of DER-backed values. Conversion presents
 * such a collection as a collection of another element type without copying it. The view converts
 * each element lazily as the iterator reaches it, takes its size from the backing collection, and
 * refuses removal.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

interface AnyCollection<T extends Any>
	extends Collection<T>, Any
{

	class Conversion
	{
		public static <A extends Any, T> Collection<? extends T> convert(final Converter<? super A, ? extends T> converter, final Collection<A> collection)
		{
			// Local base class that makes the anonymous view Serializable; whether serialization
			// succeeds still depends on the converter and the backing collection being
			// serializable.
			abstract class SerializableCollection<S> extends AbstractCollection<S> implements Serializable { }

			return new SerializableCollection<T>() {
				@Override
				public int size()
				{
					return collection.size();
				}

				@Override
				public Iterator<T> iterator()
				{
					return new ConvertIterator<A,T>(converter, collection.iterator());
				}
			};
		}

		private static class ConvertIterator<A extends Any, T>
			implements Iterator<T>
		{
			private final Converter<? super A, ? extends T> converter;

			private final Iterator<A> it;

			private ConvertIterator(Converter<? super A, ? extends T> converter, Iterator<A> it)
			{
				this.converter = converter;
				this.it = it;
			}

			@Override
			public boolean hasNext()
			{
				return it.hasNext();
			}

			@Override
			public T next()
			{
				return converter.convert(it.next());
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}
	}

	interface Converter<A extends Any, T>
	{
		T convert(A object);
	}
}
