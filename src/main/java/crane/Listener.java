package crane;

import hep.aida.IAnalysisFactory;
import hep.aida.ICloud1D;
import hep.aida.IHistogram1D;
import hep.aida.IHistogramFactory;
import hep.aida.IPlotter;
import hep.aida.IPlotterFactory;
import hep.aida.IPlotterStyle;
import hep.aida.ITree;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JOptionPane;

public class Listener implements Runnable, SerialPortEventListener {
	static final int BAUD_RATE = 19200;
	static final int BUFFER_LENGTH = 80;
	/**
	 * Only lines holding this layout are kept, and find() lets other text surround it. Group 1
	 * captures the second field, whose first hex digit decides whether the line counts as a hit.
	 */
	static final String VALID_PATTERN_STRING =
		"\\p{XDigit}{8} (\\p{XDigit}{2}) \\p{XDigit}{2} \\p{XDigit}{2} \\p{XDigit}{2} " +
		"\\p{XDigit}{2} \\p{XDigit}{2} \\p{XDigit}{2} \\p{XDigit}{2} \\p{XDigit}{8} " + 
		"\\d{6}[.]\\d{3} \\d{6} [AV] \\d{2} \\p{XDigit} [+-]\\d{4}";

	static final String COUNTER_DISABLE = "cd\r";
	static final String COUNTER_ENABLE = "ce\r";

	StringBuffer storedData = new StringBuffer(BUFFER_LENGTH);
	Pattern validDataPattern;
	Matcher dataMatcher;

	SerialPort serialPort;
	OutputStream outputStream;
	InputStream inputStream;
	FileWriter outFile;
	Thread readThread;
	SimpleDateFormat currentDate = new SimpleDateFormat("MM/dd/yy 'at' HH:mm:ss z");

	int numFullBins = 0;							// Full bins in plot
	int binSize = 1;							// Bin length in minutes
	long startTimeMillis;						// Time in milliseconds
	long hitTime = 0;
	long previousHitTime = 0;

	//Histogram objects
	ICloud1D dataCloud;
	IAnalysisFactory af;
	ITree tree;
	IHistogramFactory hf;
	IHistogram1D timeHist;
	IHistogram1D intervalHist;
	IPlotter timePlot;
	IPlotter intervalPlot;
	IPlotterStyle timePlotStyle;
	IPlotterStyle intervalPlotStyle;

	Timer timeHistTimer = new Timer();

	public Listener(CommPortIdentifier portID, int[] channels, int numChannelsOn, 
			int binSize, File saveFile) throws PortInUseException, IOException {
		this.binSize = binSize;

		// Open port
		try {
			// Waits up to 2000 ms for the port. If it is in use, the dialog is shown and the
			// exception passed on, so nothing is started.
			serialPort = (SerialPort) portID.open("CRAnE", 2000);
		} catch (PortInUseException e) {
			JOptionPane.showMessageDialog(null, "Error: Serial port " + 
					portID.getName() + " is in use", "Error", JOptionPane.ERROR_MESSAGE);
			throw e;
		}
		
		// Set port parameters
		setPortParams();

		// Write configurations to counter
		writeConfig(channels, numChannelsOn);

		// Set up data file to save
		try {
			// Passing false truncates any existing save file.
			outFile = new FileWriter(saveFile, false);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "An error occurred when attempting to write " +
					"to the save file.", "Error", JOptionPane.ERROR_MESSAGE);
			// Nothing is read without a file to save to, so the port is released again.
			serialPort.close();
			throw e;
		}

		// Set up regular expression pattern matching type checker
		validDataPattern = Pattern.compile(VALID_PATTERN_STRING);

		// Open histograms for plotting
		initializePlots();

		// Start the timer
		startTimeMillis = System.currentTimeMillis();

		// Build input stream
		try {
			inputStream = serialPort.getInputStream();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "An exception occurred when attempting to " +
					"get input stream from " + serialPort.getName() + ".", "Error", 
					JOptionPane.ERROR_MESSAGE);
		}
		
		// Add ourselves as an event listener
		try {
			serialPort.addEventListener(this);
		} catch (TooManyListenersException e) {
			System.out.println("Error: too many serial port listeners.");
		}

		// Set notifyOnDataAvailable to true to allow event driven input
		serialPort.notifyOnDataAvailable(true);

		// Set up timer for plotting at desired intervals
		timeHistTimer.scheduleAtFixedRate(new TimePlotTask(timeHist, dataCloud, timePlot, 
				timePlotStyle, hf, this.binSize), binSize * 60000, binSize * 60000);

		// Start thread
		readThread = new Thread(this);
		// run() only sleeps ten seconds and exits, while data is read in serialEvent on the port's
		// event thread.
		readThread.start();
	}

	// Method to handle events from serial port
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
			// Read any gathered data and store it
			case SerialPortEvent.DATA_AVAILABLE:
				// Reads come in chunks of up to 20 bytes. A packet split across chunks is joined
				// in storedData, which persists between events.
				byte[] readBuffer = new byte[20];
				try {
					// While data remains unread
					while (inputStream.available() > 0) {
						collectData(readBuffer, inputStream.read(readBuffer));
					}
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "An exception occurred while " +
							"reading data from " + serialPort.getName() + ".", "Error", 
							JOptionPane.ERROR_MESSAGE);
				}
				break;
		}
	}

	// Sets required communications port parameters
	private void setPortParams() {
		try {
			// Set flow control
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			// Set parameters
			serialPort.setSerialPortParams(BAUD_RATE, SerialPort.DATABITS_8, 
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		} catch (UnsupportedCommOperationException e) {
			JOptionPane.showMessageDialog(null, "An exception occurred while attempting to set " +
					" " + serialPort.getName() + " configurations.", "Error", 
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public void writeConfig(int[] selectedChannels, int numChannelsOn) {
		int coincidenceLevel = 0, channelPattern = 0;
		if (selectedChannels != null) {
			coincidenceLevel = numChannelsOn - 1;
			for (int i = 0; i < Array.getLength(selectedChannels); i++) {
				// Each selected channel adds its own bit, so channels {0, 2} give 1 + 4 = 5. A
				// repeated channel adds twice and carries into the next bit.
				channelPattern += (int) Math.pow(2, selectedChannels[i]);
			}
		}
		// Both values are sent as unpadded hex. Two channels on with pattern 5 send "wc 00 15\r",
		// null channels send "wc 00 00\r", and numChannelsOn of 0 sends ffffffff as the first
		// value.
		String configResult = "wc 00 " + Integer.toHexString(coincidenceLevel) + 
			Integer.toHexString(channelPattern) + "\r";
		try {
			outputStream = serialPort.getOutputStream();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "An exception occurred while opening output " + 
					"stream to " + serialPort.getName() + ".", "Error", JOptionPane.ERROR_MESSAGE);
		}
		try {
			// The configuration is sent only between the disable and enable commands, in that
			// order.
			outputStream.write(COUNTER_DISABLE.getBytes());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "An exception occurred while disabling counter.",
					"Error", JOptionPane.ERROR_MESSAGE);			
		}
		try {
			outputStream.write(configResult.getBytes());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "An exception occurred while writing " + 
					"configurations to" + serialPort.getName() + ".", "Error", 
					JOptionPane.ERROR_MESSAGE);
		}
		try {
			outputStream.write(COUNTER_ENABLE .getBytes());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "An exception occurred while enabling counter.",
					"Error", JOptionPane.ERROR_MESSAGE);
		}
		try {
			outputStream.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "An exception occurred while closing output " +
					"stream to " + serialPort.getName() + ".", "Error", JOptionPane.ERROR_MESSAGE);
		}		
	}

	// Prepares various plot/histogram things to monitor data
	private void initializePlots() {
		// Format counts per minute plot
		af = IAnalysisFactory.create();
		tree = af.createTreeFactory().create();
		hf = af.createHistogramFactory(tree);
		IPlotterFactory pf = af.createPlotterFactory();
		timePlotStyle = pf.createPlotterStyle();
		timePlotStyle.dataStyle().setParameter("fillHistogramBars", "false");
		timePlotStyle.dataStyle().setParameter("showHistogramBars", "false");
		timePlotStyle.dataStyle().setParameter("showDataPoints", "true");
		timePlotStyle.dataStyle().setParameter("showErrorBars", "false");
		timePlotStyle.dataStyle().setParameter("connectDataPoints", "true");
		// The label records when plots were built, just before startTimeMillis is set.
		timePlotStyle.xAxisStyle().setLabel("Time since " + currentDate.format(new Date()) + 
				" (sec)");
		timePlotStyle.yAxisStyle().setLabel("Counts Per Minute (cpm)");

		// Format time until next event plot
		intervalPlotStyle = pf.createPlotterStyle();
		intervalPlotStyle.dataStyle().setParameter("fillHistogramBars", "true");
		intervalPlotStyle.dataStyle().setParameter("showHistogramBars", "true");
		intervalPlotStyle.dataStyle().setParameter("showDataPoints", "false");
		intervalPlotStyle.dataStyle().setParameter("showErrorBars", "true");
		intervalPlotStyle.dataStyle().setParameter("connectDataPoints", "false");
		intervalPlotStyle.xAxisStyle().setLabel("Time interval (sec)");
		intervalPlotStyle.yAxisStyle().setLabel("Frequency");

		// Set up plots
		dataCloud = hf.createCloud1D("DataCloud");

		timePlot = pf.create("CPM Plot");
		// One-bin placeholder, shown until the first timer run replaces the plot.
		timeHist = hf.createHistogram1D("Average cosmic ray counts per minute detected in " +
				binSize + "-minute intervals", 1, 0, 60);
		timePlot.region(0).plot(timeHist, timePlotStyle);
		timePlot.show();

		intervalPlot = pf.create("Interval Plot");
		// Twelve 10-second bins cover 0 to 120 s, and longer intervals fall outside that range.
		intervalHist = hf.createHistogram1D("Histogram of time intervals between " + 
				"cosmic ray events", 12, 0, 120);
		intervalPlot.region(0).plot(intervalHist, intervalPlotStyle);
		intervalPlot.show();

	}

	public void run() {
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			System.out.println("Error: Thread interrupted.");
		}
	}

	// Extract data from buffer and parse into meaningful fields
	public void collectData(byte[] storageBuffer, int numBytes) {
		for (int index = 0; index < numBytes; index++) {
			// Add all remaining data to string buffer as characters
			if (storageBuffer[index] != '\n' && storageBuffer[index] != '\r') {
				byte[] tempData = {storageBuffer[index]};
				storedData.append(new String(tempData));
			}
			// Reached end of packet; parse it and start a new one
			if (storageBuffer[index] == '\n') {
				// Time of event in milliseconds since start
				hitTime = System.currentTimeMillis() - startTimeMillis;
				parseData(storedData);
				storedData = new StringBuffer(BUFFER_LENGTH);
			}
		}
	}

	// Extracts valid data values from line
	public void parseData(StringBuffer dataBuffer) {
		dataMatcher = validDataPattern.matcher(dataBuffer.toString());
		if (dataMatcher.find()) {
			// Write packet to save file
			try {
				// Only the matched text is saved, and anything around it is dropped.
				outFile.write(dataMatcher.group());
			} catch (IOException e) {
				System.out.println("Error writing to file.");
			}
			try {
				// Bit 3 of the first hex digit of group 1 marks a hit: "A3" gives 0xA = 1010,
				// which is set, and "73" gives 0111, which is clear. Lines without the bit are
				// still saved, but get no time and no histogram entry.
				if ((Byte.decode("0x" + dataMatcher.group(1).charAt(0)) & (1 << 3)) == (1 << 3)) {
					System.out.println(hitTime);
					// Write data packet to save file
					try {
						outFile.write("\t" + Long.toString(hitTime));
					} catch (IOException e) {
						JOptionPane.showMessageDialog(null, "An exception occurred while writing " +
								"to save file.", "Error", JOptionPane.ERROR_MESSAGE);
					}
					// Fill histogram bins
					fillTimeHist(hitTime);
					// Fill interval time bins
					fillIntervalHist(hitTime);
				}
			} catch (NumberFormatException e) {
				System.out.println("Number format error.");
			}
			// Store newline character to prep for next read
			try {
				// Every matched line ends with a newline in the file, hit or not. Unmatched lines
				// write nothing.
				outFile.write("\n");
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "An exception occurred while writing " +
						"to save file.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	// Fill new bins in time histogram
	public void fillTimeHist(long hitTime) {
		// Stored in seconds to match the axis labels, so 90500 ms becomes 90.5.
		dataCloud.fill(hitTime / 1000.0);
	}

	// Fill new bins in interval histogram
	public void fillIntervalHist(long currentHitTime) {
		// If this is first packet, we need the second packet before drawing a plot
		if (previousHitTime > 0) {
			// Fill histogram bins
			intervalHist.fill((currentHitTime - previousHitTime) / 1000.0);
			intervalPlot.refresh();
		}
		// Save hit time to check against next hit
		previousHitTime = currentHitTime;
	}

	public void stop() {
		serialPort.close();
		// Close the save file
		try {
			outFile.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "An exception occurred while attempting to " +
					"close save file.", "Error", JOptionPane.ERROR_MESSAGE);
		}
		// A plot run already under way finishes, and no further runs start.
		timeHistTimer.cancel();
	}
}
