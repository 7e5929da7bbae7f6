package javax.comm;

/** Replacement for the Java Communications API's NoSuchPortException (no registry serves its jar). */
public class NoSuchPortException extends Exception {
}
