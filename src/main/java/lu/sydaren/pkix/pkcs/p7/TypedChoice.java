/*
 * Holds the value of an ASN.1 CHOICE as a single DER, whose type number selects the alternative. A
 * TypeRegistry, assembled through TypeRegistryBuilder, maps each Choice.Type to the factory that
 * decodes it and records the set of type numbers it accepts. Both constructors reject a DER whose
 * type is outside that set. is, getType and as compare the stored DER's type with the registered
 * types, and as also removes the tag before passing the inner DER to the matching factory.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class TypedChoice<C extends Choice<C>> extends AbstractAny implements Serializable, Choice<C> {

    /**
     * This registry is shared with every choice built from it, and its set of accepted type
     * numbers gates both constructors.
     */
    private final TypeRegistry<C>		typeRegistry;
    private final DER                   der;

    private static class TypeAndFactory<C extends Choice<C>, T extends Any> implements Serializable {

        public final Choice.Type<C, T>         type;
        public final Any.Factory<? extends T>  factory;

        private TypeAndFactory(Choice.Type<C, T> type, Any.Factory<? extends T> factory) {
            this.type = type;
            this.factory = factory;
        }
    }

    public static class TypeRegistry<C extends Choice<C>> implements Serializable {

        private final Map<Choice.Type<C, ?>, TypeAndFactory<C, ? extends Any>>  map;
        /**
         * This set holds the type number of each registered Choice.Type and gives accepts a direct
         * membership test.
         */
        private final Set<Integer>                                              accepted;

        private TypeRegistry(Collection<? extends TypeAndFactory<C, ?>> factories) {
            map = new HashMap<Choice.Type<C, ?>, TypeAndFactory<C, ? extends Any>>();
            accepted = new HashSet<Integer>();

            for (TypeAndFactory<C, ?> factory : factories) {
                map.put(factory.type, factory);
                // Two registered types with the same type number make build throw, even when they
                // are different Type objects. Without this check, a DER's type would not identify
                // a single alternative.
                if (accepted.contains(factory.type.getType())) {
                    throw new IllegalStateException("Type " + factory.type + " cannot be registered more than once");
                }
                accepted.add(factory.type.getType());
            }
        }

        @SuppressWarnings("unchecked")
        private <T extends Any> TypeAndFactory<C, T> getTypeAndFactory(Choice.Type<C, T> cl) {
            return (TypeAndFactory<C, T>) map.get(cl);
        }

        private boolean accepts(DER der) {
            return accepted.contains(der.getType());
        }
    }

    public static class TypeRegistryBuilder<C extends Choice<C>> {

        private final List<TypeAndFactory<C, ?>> types;

        public TypeRegistryBuilder() {
            types = new ArrayList<TypeAndFactory<C, ?>>();
        }

        /**
         * The builder returns itself, so registrations can be chained before build.
         */
        public <T extends Any> TypeRegistryBuilder<C> registerType(Choice.Type<C, T> type, Any.Factory<? extends T> factory) {
            if (type == null) {
                throw new NullPointerException();
            }
            if (factory == null) {
                throw new NullPointerException();
            }
            register(type, factory);
            return this;
        }

        public TypeRegistry<C> build() {
            return new TypeRegistry<C>(types);
        }

        private <T extends Any> void register(Choice.Type<C, T> type, Any.Factory<? extends T> factory) {
            types.add(new TypeAndFactory<C, T>(type, factory));
        }
    }

    public <T extends Any> TypedChoice(TypeRegistry<C> typeRegistry, Choice.Type<C, T> type, T any) {
        if (typeRegistry == null) {
            throw new NullPointerException();
        }
        if (type == null) {
            throw new NullPointerException();
        }
        DER aDer = any.asDER();
        this.typeRegistry = typeRegistry;
        // A non-negative type number means the alternative is tagged. When a real type is given
        // the flag is false, otherwise true, which mirrors as, where a real type selects implicit
        // unpacking. With a negative type number, the value's own DER is stored unchanged.
        if (type.getType() >= 0) {
            try {
                if (type.getRealType() != null) {
                    aDer = new DER(type.getType(), false, aDer);
                }
                else {
                    aDer = new DER(type.getType(), true, aDer);
                }
            }
            catch (DERException e) {
                // This should never happen.
                throw new RuntimeException(e);
            }
        }

        // The check runs on the tagged DER. For example, a type numbered 1 is accepted only if
        // some registered type also has number 1.
        if (!typeRegistry.accepts(aDer)) {
            throw new TypeMismatchException("DER " + aDer + " is not a " + getClass().getName());
        }
        der = aDer;
    }

    public TypedChoice(TypeRegistry<C> typeRegistry, DER der) {
        if (typeRegistry == null) {
            throw new NullPointerException();
        }
        if (!typeRegistry.accepts(der)) {
            throw new TypeMismatchException("DER " + der + " is not a " + getClass().getName());
        }
        this.typeRegistry = typeRegistry;
        this.der = der;
    }

    @Override
    public DER asDER() {
        return der;
    }

    @Override
    public boolean is(Choice.Type<C, ? extends Any> type) {
        TypeAndFactory<C, ?> taf = typeRegistry.getTypeAndFactory(type);
        if (taf == null) {
            return false;
        }
        else if (taf.type.getType() == der.getType()) {
            return true;
        }
        return false;
    }

    @Override
    public Choice.Type<C, ?> getType() {
        // This is a linear scan over the registered types. For an instance built by either
        // constructor a match exists, because accepts only admits type numbers taken from these
        // same types.
        for (TypeAndFactory<C, ?> taf : typeRegistry.map.values()) {
            if (taf.type.getType() == der.getType()) {
                return taf.type;
            }
        }
        throw new RuntimeException("Unknown choice type.");
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T extends Any> T as(Choice.Type<C, T> type) {
        // An unregistered type and a type whose number differs from the stored DER's type both
        // raise TypeMismatchException.
        TypeAndFactory<C, T> taf = typeRegistry.getTypeAndFactory(type);
        if (taf == null) {
            throw new TypeMismatchException("DER " + der + " is not a " + type.toString());
        }

        if (taf.type.getType() != der.getType()) {
            throw new TypeMismatchException("DER " + der + " is not a " + type.toString());
        }

        DER d = der;
        // Removing the tag before decoding means the factory receives the untagged inner value,
        // the same shape the constructor started from.
        if (d.getType() >= 0) {
            if (taf.type.getRealType() != null) {
                d = DERUtil.unpackImplicit(taf.type.getRealType(), d);
            }
            else {
                d = DERUtil.unpackExplicit(d);
            }
        }

        return taf.factory.cast(d);
    }
}
