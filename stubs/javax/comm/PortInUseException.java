package javax.comm;

/** Replacement for the Java Communications API's PortInUseException (no registry serves its jar). */
public class PortInUseException extends Exception {
}
