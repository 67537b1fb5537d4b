/*
 * Wraps a DER SEQUENCE whose content is a list of DER components, built from a list or from
 * varargs, or taken from decoded DER by cast, which checks the component count against inclusive
 * bounds.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Sequence extends AbstractAny implements Serializable {
	
	/**
	 * A null array gives an empty list, while a null element throws NullPointerException.
	 */
	private static final List<DER> listOf(DER... ders) {
		if(ders == null) return Collections.emptyList();
		List<DER> seq = new ArrayList<>(ders.length);
		for(DER der : ders) {
			if(der == null) throw new NullPointerException("A sequence component must not be null.");
			seq.add(der);
		}
		return seq;
	}
	
	private final DER der;
	
	public Sequence(List<? extends DER> list) {
		this.der = new DER(list != null ? list : new ArrayList<>(0));
	}
	
	public Sequence(DER... ders) {
		this.der = new DER(listOf(ders));
	}
	
	/**
	 * The flag keeps this signature apart from the varargs constructor, so cast wraps the given
	 * DER itself rather than a one-element list of it.
	 */
	private Sequence(DER der, boolean internal) {
		this.der = der;
	}
	
	public final DER get(int i) {
		return ((List<DER>) der.getContent()).get(i);
	}
	
	public final int size() {
		return ((List<DER>) der.getContent()).size();
	}
	
	@Override
	public final DER asDER() {
		return der;
	}
	
	public final static Sequence cast(DER der, int minimum, int maximum) {
		if(der == null || der.getType() != DER.SEQUENCE) {
			throw new TypeMismatchException("The " + der + " der is not a Sequence.");
		}
		List<DER> seq = (List<DER>) der.getContent();
		// A negative maximum means no upper bound; asking for 4 to 6 with seven components reports
		// the range [4..6].
		if(minimum > seq.size() || (maximum >= 0 && maximum < seq.size())) {
			throw new TypeMismatchException("The " + der + " der is not a Sequence of size "
					+ (maximum != minimum ? "[" + minimum + ".." + (maximum < 0 ? "any" : Integer.toString(maximum)) + "]" : Integer.toString(maximum))
					+ ".");
		}
		return new Sequence(der, true);
	}
}
