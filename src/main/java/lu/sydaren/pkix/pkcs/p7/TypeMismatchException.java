package lu.sydaren.pkix.pkcs.p7;

/**
 * This exception is thrown when a type of a DER structure is not the expected
 * one.
 */
final class TypeMismatchException extends RuntimeException {

    public TypeMismatchException() {
    }

    public TypeMismatchException(String msg) {
        super(msg);
    }

    /**
     * With only a cause, the message stays null instead of being taken from the cause.
     */
    public TypeMismatchException(Throwable cause) {
        initCause(cause);
    }

    public TypeMismatchException(String msg, Throwable cause) {
        super(msg);
        initCause(cause);
    }
}
