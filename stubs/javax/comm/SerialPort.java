/*
 * Events here reach the listener only through the jSerialComm data listener that
 * notifyOnDataAvailable(true) installs. Unlike javax.comm, enabling notification before
 * addEventListener passes no check here, and each event then calls serialEvent on a null listener.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

/**
 * Replacement for the Java Communications API's serial port (no registry serves its jar): an
 * open jSerialComm port, whose data-available events reach the one SerialPortEventListener
 * while notifyOnDataAvailable is on.
 */
public class SerialPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
	public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;
	public static final int FLOWCONTROL_NONE = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;

	String name;
	com.fazecast.jSerialComm.SerialPort port;
	SerialPortEventListener listener;

	SerialPort(String name, com.fazecast.jSerialComm.SerialPort port) {
		this.name = name;
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
		if (!port.setFlowControl(flowcontrol)) {
			throw new UnsupportedCommOperationException();
		}
	}

	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		if (!port.setComPortParameters(baudrate, dataBits, stopBits, parity)) {
			throw new UnsupportedCommOperationException();
		}
	}

	public InputStream getInputStream() throws IOException {
		return port.getInputStream();
	}

	// Closing this stream leaves the port open.
	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}

	public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
		if (this.listener != null) {
			throw new TooManyListenersException();
		}
		this.listener = listener;
	}

	public void notifyOnDataAvailable(boolean enable) {
		port.removeDataListener();
		if (enable) {
			port.addDataListener(new SerialPortDataListener() {
				public int getListeningEvents() {
					return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
				}

				public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
					listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
				}
			});
		}
	}

	public void close() {
		port.closePort();
	}
}
