package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Replacement for the Java Communications API's port identifier (no registry serves its jar);
 * the serial work is handed on to jSerialComm. The ports are jSerialComm's serial ports plus the
 * device paths listed, colon-separated, in the system property javax.comm.ports. A port's name
 * is its device path.
 */
public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	String name;

	CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			ports.add(new CommPortIdentifier(port.getSystemPortPath()));
		}
		for (String path : System.getProperty("javax.comm.ports", "").split(":")) {
			if (!path.isEmpty()) {
				ports.add(new CommPortIdentifier(path));
			}
		}
		return ports.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		for (Enumeration ports = getPortIdentifiers(); ports.hasMoreElements();) {
			CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
			if (port.name.equals(name)) {
				return port;
			}
		}
		throw new NoSuchPortException();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public SerialPort open(String owner, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		if (!port.openPort()) {
			throw new PortInUseException();
		}
		return new SerialPort(name, port);
	}
}
