package javax.comm;

import java.util.EventListener;

/** Replacement for the Java Communications API's serial port listener (no registry serves its jar). */
public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent event);
}
