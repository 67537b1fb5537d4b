package lu.sydaren.pkix.pkcs.p7;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * <p>
 * A simple implementation of the distinguished name type.
 * </p>
 * <p>
 * There are bindings available between {@link DistinguishedName} and
 * {@link X500Principal} through the methods {@link #fromX500Principal(X500Principal)} and
 * {@link #toX500Principal()}.
 * </p>
 */
class DistinguishedName extends AnySequence<RelativeDistinguishedName> implements Serializable {

    /**
     * A private implementation of an {@link AnyCollection.Converter} to {@link X500Principal}.
     */
    private static class NameConverter implements AnyCollection.Converter<DistinguishedName, X500Principal>, Serializable {

        /**
         * Any UnsupportedOperationException from toX500Principal propagates to the caller.
         */
        public X500Principal convert(DistinguishedName any) {
            return any.toX500Principal();
        }
    }

    /**
     * A <code>static final</code> instance of {@link NameConverter}.
     */
    public static final AnyCollection.Converter<DistinguishedName, X500Principal> CONVERTER = new NameConverter();
    /**
     * Delegates to cast, so a DER that is not a sequence of RDNs throws TypeMismatchException.
     */
    public static final Any.Factory<DistinguishedName> FACTORY = new Any.Factory<DistinguishedName>() {

        public DistinguishedName cast(DER der) {
            return DistinguishedName.cast(der);
        }
    };

    /**
     * Converts this instance into a {@link X500Principal} wrapper. Only works
     * where {@link X500Principal} supports the given <code>dn</code>.
     *
     * @return a {@link X500Principal} instance, never <code>null</code>.
     * @throws UnsupportedOperationException in case the encoded representation of this
     * <code>dn</code> is not supported by {@link X500Principal}.
     * @see #fromX500Principal(X500Principal)
     */
    public X500Principal toX500Principal() {
        try {
            // X500Principal rejects encodings it cannot parse with IllegalArgumentException. Both
            // that and encoding failures surface as UnsupportedOperationException, with the cause
            // attached.
            return new X500Principal(asDER().encode());
        } catch (IllegalArgumentException ex) {
            UnsupportedOperationException sub = new UnsupportedOperationException("No support for the " + asDER() + " distinguished name available.");
            sub.initCause(ex);
            throw sub;
        } catch (IOException ex) {
            UnsupportedOperationException sub = new UnsupportedOperationException("Problem during encoding during the " + asDER() + " distinguished name.");
            sub.initCause(ex);
            throw sub;
        }
    }

    /**
     * Create a new distinguished name.
     *
     * @param rdn components are added in the order that they are returned by a
     * call to {@link #iterator()}.
     */
    public DistinguishedName(RelativeDistinguishedName[] rdn) {
        super(rdn);
    }

    /**
     * Create a new distinguished name.
     *
     * @param c, The <code>C</code> component of the distinguished name.
     * @param o, The <code>O</code> component of the distinguished name.
     * @param ou, The <code>OU</code> component of the distinguished name.
     * @param cn, The <code>CN</code> component of the distinguished name.
     */
    public DistinguishedName(String c, String o, String ou, String cn) {
        // Components are stored in the order CN, OU, O, C, and null components are left out.
        super(createDn(c, o, ou, cn));
    }

    @Override
    public String toString() {
        // Each RDN is followed by a space, so a non-empty result ends in a space and an empty name
        // gives "".
        StringBuffer buffy = new StringBuffer();
        for (RelativeDistinguishedName rdn : this) {
            buffy.append(rdn.toString());
            buffy.append(' ');
        }
        return buffy.toString();
    }

    private static RelativeDistinguishedName[] createDn(
            String c, String o, String ou, String cn) {
        /**
         * Make sure to adhere to the following order of components.
         */
        List<RelativeDistinguishedName> list = new ArrayList<RelativeDistinguishedName>(4);
        // Example: (c="LU", o="Org", ou=null, cn="Name") gives [CN, O, C]. All four null gives an
        // empty name.
        if (cn != null) {
            list.add(new RelativeDistinguishedName(RelativeDistinguishedName.CN, cn));
        }
        if (ou != null) {
            list.add(new RelativeDistinguishedName(RelativeDistinguishedName.OU, ou));
        }
        if (o != null) {
            list.add(new RelativeDistinguishedName(RelativeDistinguishedName.O, o));
        }
        if (c != null) {
            list.add(new RelativeDistinguishedName(RelativeDistinguishedName.C, c));
        }
        return list.toArray(new RelativeDistinguishedName[list.size()]);
    }

    /**
     * A support mechanism to convert form the {@link X500Principal} type to the {@link DistinguishedName}.
     * Only works if {@link X500Principal} supports the given <code>name</code>.
     *
     * @param name, the {@link X500Principal} name to convert.
     * @return the {@link DistinguishedName} corresponding to the given argument <code>name</code> or
     * <code>null</code> if no argument is given.
     * @throws UnsupportedOperationException in case the encoded representation of this
     * <code>name</code> is not supported by {@link X500Principal}..
     * @see #toX500Principal()
     */
    public static final DistinguishedName fromX500Principal(X500Principal name) {
        if (name != null) {
            // getEncoded supplies the DER bytes that are decoded and cast below.
            byte[] string = name.getEncoded();
            if (string != null) {
                try {
                    return cast(DER.decode(string, true));
                } catch (IOException ex) {
                    UnsupportedOperationException sub = new UnsupportedOperationException("The " + name + " x500 principal cannot be converted.");
                    sub.initCause(ex);
                    throw sub;
                }
            } else {
                // A principal without an encoding cannot be converted, so this throws rather than
                // returning null.
                throw new UnsupportedOperationException("The " + name + "  x500 principal cannot be converted due to missing encoding support.");
            }
        } else {
            return null;
        }
    }

    /**
     * A support mechanism to convert form the {@link String} type to the {@link DistinguishedName}.
     * Only works if {@link X500Principal} supports the given <code>name</code>.
     *
     * @param name, the {@link X500Principal} name to convert.
     * @return the {@link DistinguishedName} corresponding to the given argument <code>name</code>.
     * @throws UnsupportedOperationException in case the encoded representation of this
     * <code>name</code> is not supported by {@link X500Principal}.
     * @see #toX500Principal()
     */
    public static final DistinguishedName fromX500Principal(String name) {
        // The X500Principal constructor rejects malformed or null names with runtime exceptions,
        // which are wrapped below. UnsupportedOperationException is a RuntimeException too, so it
        // must be caught first to pass through unwrapped.
        try {
            return fromX500Principal(new X500Principal(name));
        } catch (UnsupportedOperationException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            UnsupportedOperationException sub = new UnsupportedOperationException("The " + name + " x500 principal cannot be converted.");
            sub.initCause(ex);
            throw sub;
        }
    }

    public static final DistinguishedName cast(DER der) {
        Sequence seq = Sequence.cast(der, 0, -1);
        List<RelativeDistinguishedName> list = new ArrayList<RelativeDistinguishedName>(seq.size());
        for (int i = 0; i < seq.size(); i++) {
            try {
                list.add(RelativeDistinguishedName.cast(seq.get(i)));
            } catch (TypeMismatchException ex) {
                // Reports the index of the bad component and keeps the original exception as
                // cause.
                TypeMismatchException sub = new TypeMismatchException("The component " + i + " of a DistinguishedName must be a RelativeDistinguishedName.");
                sub.initCause(ex);
                throw sub;
            }
        }
        return new DistinguishedName(list.toArray(new RelativeDistinguishedName[list.size()]));
    }
}
