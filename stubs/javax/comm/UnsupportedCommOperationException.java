package javax.comm;

/** Replacement for the Java Communications API's UnsupportedCommOperationException (no registry serves its jar). */
public class UnsupportedCommOperationException extends Exception {
}
