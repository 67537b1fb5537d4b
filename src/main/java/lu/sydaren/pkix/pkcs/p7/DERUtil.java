/*
 * Checks and unwraps DER values and prints a readable tree of any Any object. checkType,
 * unpackExplicit and unpackImplicit reject values whose type does not fit with
 * TypeMismatchException, and hashCode and equals let Any implementations compare by their DER
 * encoding. dump walks the public no-argument getters of an interface by reflection and calls each
 * one on the object. It prints each name and value and recurses into nested Any values, typed
 * AnySequence and AnySet results, and indexable types that offer get(int) and size(). Nested
 * values are printed with more indent, and no state is kept between calls.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * DER type checks and a reflection based dump of the getters of an
 * {@link Any} interface.
 */
abstract class DERUtil {

    /**
     * Accepts the value if its type equals any of the given types, returning at the first match;
     * for example, types 3 and 5 with a value of type 5 return on the second pass. An empty types
     * array matches nothing, so the call then always throws. A null for either argument throws
     * NullPointerException before any check.
     */
    public static void checkType(DER der, int... types)
            throws TypeMismatchException {

        if (der == null) {
            throw new NullPointerException();
        }
        if (types == null) {
            throw new NullPointerException();
        }
        for (int type : types) {
            if (der.getType() == type) {
                return; // ok, type is correct.
            }
        }
        throw new TypeMismatchException("DER " + der + " should have type " +
                Arrays.toString(types) + ", but has " + der.getType());
    }

    /**
     * Returns the first element of the tagged value's content, read as a collection of DER values,
     * and rejects a negative type as untagged. If that collection is empty, Iterator.next throws
     * NoSuchElementException.
     */
    public static DER unpackExplicit(DER der)
            throws TypeMismatchException {
        if (der.getType() < 0) {
            throw new TypeMismatchException("DER " + der + " is not tagged");
        }
        return ((Collection<DER>) der.getContent()).iterator().next();
    }

    /**
     * Reinterprets a tagged value as the given type by building a new DER from it. A DERException
     * from that constructor is reported as a TypeMismatchException naming the expected type.
     */
    public static DER unpackImplicit(int type, DER der)
            throws TypeMismatchException {
        if (der.getType() < 0) {
            throw new TypeMismatchException("DER " + der + " is not tagged");
        }
        try {
			return new DER(type, der);
		} catch (DERException e) {
			throw new TypeMismatchException("DER " + der + " is not of expected type " + type);
		}
    }

    /**
     * Hash and equality both go through asDER, so implementations that delegate to these two
     * methods stay consistent: equal encodings give equal hashes.
     */
    public static int hashCode(Any any) {
        return any.asDER().hashCode();
    }

    public static boolean equals(Any any, Object obj) {
        if (obj == any) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Any)) {
            return false;
        }
        // Any two Any objects with equal DER values are equal, even when their classes differ; an
        // object that is not an Any is never equal.
        return ((Any) obj).asDER().equals(any.asDER());
    }

    /**
     * Starts the recursive dump with no indent. cl must be an interface that the object
     * implements, otherwise checkInterfaceType or Method.invoke throws. Reflection failures from
     * the getters propagate as the declared exceptions.
     */
    public static <T extends Any> void dump(PrintStream ps,
            T any,
            Class<? extends T> cl)
            throws IllegalArgumentException,
            IllegalAccessException,
            InvocationTargetException {
        dump("", ps, any, cl);
    }

    private static <T extends Any> void dump(String indent,
            PrintStream ps,
            T any,
            Class<? extends T> cl)
            throws IllegalArgumentException,
            IllegalAccessException,
            InvocationTargetException {
        // This check runs on every recursive call too, so element and nested types reached through
        // getters must also be interfaces.
        checkInterfaceType(cl);
        // Output order follows Class.getMethods, which returns methods in no particular order.
        final Method[] getters = getGetters(cl);
        for (Method getter : getters) {
            Class<?> retType = getter.getReturnType();
            // Every getter is called on the object, so any getter with side effects runs during a
            // dump.
            Object value = getter.invoke(any, new Object[0]);
            ps.print(indent);
            ps.print(getter.getName());
            ps.print(" = ");
            // A null value prints as null and skips all type dispatch below.
            if (value == null) {
                ps.println("null");
                continue;
            }
            // A raw DER value prints itself through printTo.
            if (retType == DER.class) {
                ((DER) value).printTo(ps);
                continue;
            }
            // A typed sequence is expanded only when the getter's declared generic type names a
            // concrete Any class, for example AnySequence<SignerInfo>. A raw AnySequence or a type
            // variable falls back to the class name and toString.
            if (AnySequence.class.isAssignableFrom(retType)) {
                boolean done = false;
                Type genRetType = getter.getGenericReturnType();
                if (genRetType instanceof ParameterizedType) {
                    ParameterizedType par = (ParameterizedType) genRetType;
                    Type actType = par.getActualTypeArguments()[0];
                    if (actType instanceof Class) {
                        Class<?> actClass = (Class<?>) actType;
                        if (Any.class.isAssignableFrom(actClass)) {
                            Class<? extends Any> actAnyClass = actClass.asSubclass(Any.class);
                            AnySequence<?> seq = (AnySequence<?>) value;
                            ps.println("SEQ {");
                            // Each element is dumped with the declared element class and two more
                            // spaces of indent, followed by a comma.
                            for (int i = 0; i < seq.size(); ++i) {
                                Any sval = seq.get(i);
                                dump(indent + "  ",
                                        ps,
                                        actAnyClass.cast(sval),
                                        actAnyClass);
                                ps.print(",");
                            }
                            ps.println(indent + "}");
                            done = true;
                        }
                    }
                }
                if (!done) {
                    ps.print(retType.getName());
                    ps.print(": ");
                    ps.println(value.toString());
                }
                continue;
            }
            // Follows the same rules as the sequence case, but elements are visited in the set's
            // iteration order rather than by index.
            if (AnySet.class.isAssignableFrom(retType)) {
                boolean done = false;
                Type genRetType = getter.getGenericReturnType();
                if (genRetType instanceof ParameterizedType) {
                    ParameterizedType par = (ParameterizedType) genRetType;
                    Type actType = par.getActualTypeArguments()[0];
                    if (actType instanceof Class) {
                        Class<?> actClass = (Class<?>) actType;
                        if (Any.class.isAssignableFrom(actClass)) {
                            Class<? extends Any> actAnyClass = actClass.asSubclass(Any.class);
                            AnySet<?> seq = (AnySet<?>) value;
                            ps.println("SET {");
                            for (Any sval : seq) {
                                dump(indent + "  ",
                                        ps,
                                        actAnyClass.cast(sval),
                                        actAnyClass);
                                ps.print(indent + ",");
                            }
                            ps.println("}");
                            done = true;
                        }
                    }
                }
                if (!done) {
                    ps.print(retType.getName());
                    ps.print(": ");
                    ps.println(toString(value));
                }
                continue;
            }
            // For a nested Any value, the object's own getters are dumped first. If its type also
            // offers get(int) and size(), each element is then printed under its index with four
            // extra spaces.
            if (Any.class.isAssignableFrom(retType)) {
                Class<? extends Any> anyRetType = retType.asSubclass(Any.class);
                if (isIterable(retType)) {
                    ps.print(anyRetType.getName());
                    ps.print(": ");
                    ps.println("{");
                    dump(indent + "  ", ps, anyRetType.cast(value), anyRetType);
                    Method itMethod = getIterationMethod(retType);
                    // Size, element type and the get method are looked up on the declared return
                    // type, not on the runtime class of the value.
                    int size = getSize(retType, value);
                    Class<? extends Any> itType = getIterationType(retType);
                    for (int i = 0; i < size; ++i) {
                        ps.print(indent + "  ");
                        ps.print(i);
                        ps.println(": {");
                        Any it = getFromIterable(itMethod, value, i);
                        dump(indent + "    ", ps, itType.cast(it), itType);
                        ps.print(indent);
                        ps.println("  }");
                    }
                    ps.println(indent + "}");
                } else {
                    ps.print(anyRetType.getName());
                    ps.print(": ");
                    ps.println("{");
                    dump(indent + "  ", ps, anyRetType.cast(value), anyRetType);
                    ps.println(indent + "}");
                }
                continue;
            }
            ps.print(retType.getName());
            ps.print(": ");
            ps.println(toString(value));
        }
    }

    /**
     * Only byte and int arrays are formatted element by element, for example [1, 2]. Other values
     * use their own toString.
     */
    private static String toString(Object value) {
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        } else if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        } else {
            return value.toString();
        }
    }

    /**
     * Wraps reflective failures in an unchecked RuntimeException, so the element loop in dump need
     * not declare them.
     */
    private static Any getFromIterable(Method itMethod,
            Object value,
            int i) {
        try {
            return (Any) itMethod.invoke(value, i);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The element type is the declared return type of get(int), narrowed to Any; isIterable has
     * already checked that it is an Any type.
     */
    private static Class<? extends Any> getIterationType(Class<?> retType) {
        try {
            Method m = retType.getMethod("get", int.class);
            return m.getReturnType().asSubclass(Any.class);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private static int getSize(Class<?> retType, Object value) {
        try {
            Method m = retType.getMethod("size", new Class[]{});
            // invoke boxes the primitive int result, hence the cast to Integer.
            return (Integer) m.invoke(value, new Object[]{});
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private static Method getIterationMethod(Class<?> retType) {
        try {
            return retType.getMethod("get", int.class);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both methods must be public, since getMethod finds only public ones. get(int) must return an
     * Any type and size() must return primitive int, so a size() returning Integer does not
     * qualify. A missing method or a security refusal yields false instead of an exception.
     */
    private static boolean isIterable(Class<?> retType) {
        try {
            Method m = retType.getMethod("get", int.class);
            if (!Any.class.isAssignableFrom(m.getReturnType())) {
                return false;
            }
            Method m2 = retType.getMethod("size", new Class[]{});
            if (int.class.isAssignableFrom(m2.getReturnType())) {
                return true;
            }
            return false;
        } catch (SecurityException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static void checkInterfaceType(Class<?> cl) {
        if (!cl.isInterface()) {
            throw new RuntimeException("Class " + cl.getName() + " is not an interface");
        }
    }

    /**
     * Treats as getters all public methods, including inherited ones, that take no parameters and
     * return a value. It excludes asDER and every name starting with "to", such as toString or
     * toX500Principal.
     */
    private static Method[] getGetters(Class<?> cl) {
        List<Method> getters = new ArrayList<Method>();
        for (Method method : cl.getMethods()) {
            if (method.getParameterTypes() == null || method.getParameterTypes().length == 0) {
                if (method.getReturnType() != void.class && !"asDER".equals(method.getName()) && !method.getName().startsWith("to")) {
                    getters.add(method);
                }
            }
        }
        return getters.toArray(new Method[0]);
    }
}
