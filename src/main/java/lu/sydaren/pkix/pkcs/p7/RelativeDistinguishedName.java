package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A RelativeDistinguishedName is a SET OF AttributeTypeAndValue. AttributeTypeAndValue is an X.501 definition:
 * AttributeTypeAndValue ::= SEQUENCE { type AttributeType, value AttributeValue }. This RelativeDistinguishedName is
 * constructed with one OID and its associated value, e.g. C=LU.
 * <p>
 * The following abbreviations are used in X.500 directory naming:
 * <ul>
 * <li>CN=common name
 * <li>OU=organizational unit
 * <li>O=organization
 * <li>L=locality
 * <li>C=country.
 * <li>S=state
 * </ul>
 * Further predefined types:
 * <ul>
 * <li>surname: oid.2.5.4.4</li>
 * <li>serialNumber: oid.2.5.4.5</li>
 * <li>title: oid.2.5.4.12</li>
 * <li>dnQualifier: oid.2.5.4.46</li>
 * </ul>
 * </p>
 */
class RelativeDistinguishedName extends AbstractAny implements Serializable {
	/**
	 * Factory handed to AnySet.cast and similar callers, so a set of RDNs parses element by
	 * element through cast(DER).
	 */
	public static final Any.Factory<RelativeDistinguishedName> FACTORY = new Any.Factory<RelativeDistinguishedName>() {
		public RelativeDistinguishedName cast(DER der) {
			return RelativeDistinguishedName.cast(der);
		}
	};
	
	public static final DER CN = ofType(new int[] {2, 5, 4, 3});
	public static final DER SURNAME = ofType(new int[] {2, 5, 4, 4});
	public static final DER SERIALNUMBER = ofType(new int[] {2, 5, 4, 5});
	public static final DER C = ofType(new int[] {2, 5, 4, 6});
	public static final DER L = ofType(new int[] {2, 5, 4, 7});
	public static final DER S = ofType(new int[] {2, 5, 4, 8});
	public static final DER O = ofType(new int[] {2, 5, 4, 10});
	public static final DER OU = ofType(new int[] {2, 5, 4, 11});
	public static final DER T = ofType(new int[] {2, 5, 4, 12});
	public static final DER GIVENNAME = ofType(new int[] {2, 5, 4, 42});
	public static final DER INITIALS = ofType(new int[] {2, 5, 4, 43});
	public static final DER GENERATION = ofType(new int[] {2, 5, 4, 44});
	public static final DER DNQUALIFIER = ofType(new int[] {2, 5, 4, 46});
	/**
	 * Names used by toString, keyed by the type constants above. A type missing from this map
	 * prints as "null".
	 */
	private static final Map<DER, String> oidNameMap = new HashMap<>();
	static {
		oidNameMap.put(CN, "CN");
		oidNameMap.put(SURNAME, "SURNAME");
		oidNameMap.put(SERIALNUMBER, "SERIALNUMBER");
		oidNameMap.put(C, "C");
		oidNameMap.put(L, "L");
		oidNameMap.put(S, "S");
		oidNameMap.put(O, "O");
		oidNameMap.put(OU, "OU");
		oidNameMap.put(T, "T");
		oidNameMap.put(GIVENNAME, "GIVENNAME");
		oidNameMap.put(INITIALS, "INITIALS");
		oidNameMap.put(GENERATION, "GENERATION");
		oidNameMap.put(DNQUALIFIER, "DNQUALIFIER");
	}
	
	/**
	 * Wraps a plain string as a PRINTABLE_STRING value. The constructor taking a String relies
	 * on this.
	 */
	private static DER ofValue(String value) {
		return new DER(DER.PRINTABLE_STRING, value);
	}
	
	private static final DER singletonOf(AttributeTypeAndValue component) {
		TreeSet<DER> singleton = new TreeSet<>();
		singleton.add(component.asDER());
		return new DER(singleton);
	}
	
	/**
	 * Takes the first member only. cast calls it only after checking that the set holds exactly
	 * one member.
	 */
	private static final AttributeTypeAndValue getContent(SortedSet<DER> set) {
		return AttributeTypeAndValue.cast(set.first());
	}
	
	/**
	 * Constructs a DER object identifier from its components.
	 * 
	 * @param type
	 *            the components of the object identifier
	 */
	private static final DER ofType(int[] type) {
		return new DER(type);
	}
	
	private final DER type;
	private final DER value;
	// Lazily built DER encoding.
	private DER set;
	
	/**
	 * A RDN is a set with exactly one element
	 * 
	 * @param type
	 * @param value
	 */
	public RelativeDistinguishedName(DER type, DER value) {
		if(type == null) throw new NullPointerException("type");
		if(value == null) throw new NullPointerException("value");
		if(type.getType() != DER.OBJECT_IDENTIFIER) throw new IllegalArgumentException("type");
		this.type  = type;
		this.value = value;
	}
	
	/**
	 * @param type
	 * @param value
	 */
	public RelativeDistinguishedName(int[] type, DER value) {
		this(new DER(type), value);
	}
	
	/**
	 * @param type
	 * @param value
	 */
	public RelativeDistinguishedName(DER type, String value) {
		this(type, ofValue(value));
	}
	
	private DER createDER() {
		return singletonOf(new AttributeTypeAndValue(type, value));
	}
	
	public DER asDER() {
		if(set == null) set = createDER();
		return set;
	}
	
	/**
	 * @return the type of the component
	 */
	public DER getType() {
		return type;
	}
	
	/**
	 * @return the value of the component
	 */
	public DER getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		StringBuffer buffy = new StringBuffer();
		buffy.append(oidNameMap.get(this.getType()));
		buffy.append('=');
		// The value's content must be a String, otherwise this throws ClassCastException.
		buffy.append((String) this.getValue().getContent());
		return buffy.toString();
	}
	
	public static final RelativeDistinguishedName cast(DER der) {
		// Accepts only a SET with exactly one member. Null, any other type and a set
		// with several values all end in TypeMismatchException.
		if(der != null && (der.getType() == DER.SET) && ((SortedSet<DER>) der.getContent()).size() == 1) {
			AttributeTypeAndValue component = getContent((SortedSet<DER>) der.getContent());
			RelativeDistinguishedName r = new RelativeDistinguishedName(component.getType(), component.getValue());
			// Keeps the parsed DER, so asDER returns the input as given instead of rebuilding it.
			r.set = der;
			return r;
		}
		throw new TypeMismatchException(
				"The " + der + " der is not a supported RelativeDistinguishedName.");
	}
}
