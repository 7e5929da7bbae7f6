package javax.comm;

import java.util.EventObject;

/** Replacement for the Java Communications API's serial port event (no registry serves its jar). */
public class SerialPortEvent extends EventObject {
	public static final int DATA_AVAILABLE = 1;

	int eventType;

	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
