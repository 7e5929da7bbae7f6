/*
 * Checks the CRAnE plug-in inside the stub Studio, with socat linking two pseudo-terminals so that
 * the test plays the detector card. openPage points the stub port list at one end through
 * javax.comm.ports, starts the plug-in and finds its Swing components by type and label. The test
 * reads commands from the other end and writes data lines to it. Every test shares this one page
 * and the plug-in's static state, so tests restore the channels they change, and stopReading
 * presses Stop after any test that left the plug-in reading. start and startFails press Start with
 * a chosen port and file.
 */
package crane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.comm.CommPortIdentifier;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyleConstants;

import org.freehep.application.studio.Studio;
import org.freehep.util.images.ImageHandler;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Drives the plug-in's page as the host opens it, with the card's end of a socat pseudo-terminal
 * pair standing for the detector.
 */
public class CranePluginTest {
	/**
	 * A card data line the plug-in must count as a hit: it is saved followed by a tab and digits,
	 * while NO_HIT is saved alone and adds no hit.
	 */
	static final String HIT = "02B62BC8 C4 66 15 0E CC A0 BA B1 16AC39B7 190101.348 171226 A 12 B +0027";
	static final String NO_HIT = "38337BFF 74 36 CA 4B 0E E4 92 EF 22226C7E 190104.366 171226 A 05 F +0011";

	/**
	 * Applies to each test; await's own 10 s limit usually fails first, but the blocking read loop
	 * in start() has no limit of its own.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	static Process socat;
	static File dir;
	static String port;
	static FileInputStream fromPlugin;
	static FileOutputStream toPlugin;
	static Container page;
	static JTabbedPane pages;
	static Frame popup;
	static JComboBox portBox;
	static JButton start, stop, config, ok;
	static List<JCheckBox> channels;
	static JTextField binField, fileField;

	@BeforeClass
	public static void openPage() throws Throwable {
		dir = Files.createTempDirectory("crane").toFile();
		port = dir + "/daq";
		File card = new File(dir, "card");
		// socat makes two linked raw pseudo-terminals with echo off, reached through the symlinks
		// port and card, so bytes written to one are read from the other.
		socat = new ProcessBuilder("socat", "PTY,raw,echo=0,link=" + port,
				"PTY,raw,echo=0,link=" + card).inheritIO().start();
		// socat creates the links asynchronously, and opening card before it exists would throw
		// FileNotFoundException.
		await(() -> card.exists() && new File(port).exists());
		fromPlugin = new FileInputStream(card);
		toPlugin = new FileOutputStream(card);
		// Set before the plug-in starts so that any port listing it makes includes the
		// pseudo-terminal; the stub CommPortIdentifier reads this property on each listing.
		System.setProperty("javax.comm.ports", port);
		Studio.main(new String[] {"crane.CranePlugin"});
		// The configuration popup frame must already exist once init returns, or ok, portBox and
		// the popup fields below cannot be found.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof Studio) {
				page = (Studio) frame;
			} else if ("Configuration Settings".equals(frame.getTitle())) {
				popup = frame;
			}
		}
		pages = all(page, JTabbedPane.class).get(0);
		start = button(page, "Start Data Collection");
		stop = button(page, "Stop Data Collection");
		config = button(page, "Set Configuration");
		ok = button(popup, "OK");
		portBox = all(popup, JComboBox.class).get(0);
		channels = all(popup, JCheckBox.class);
		binField = all(popup, JTextField.class).get(0);
		fileField = all(popup, JTextField.class).get(1);
	}

	@AfterClass
	public static void closePort() {
		socat.destroy();
	}

	@After
	public void stopReading() {
		// Pressing Stop only while reading hands the next test an idle plug-in whose port is
		// closed again.
		if (CranePlugin.reading) {
			stop.doClick();
		}
	}

	@Test
	public void pageOpensWithTitleIconInstructionsAndButtons() throws Exception {
		assertEquals("CRAnE", pages.getTitleAt(0));
		assertSame(CranePlugin.miniCraneIcon, pages.getIconAt(0));
		assertNotSame(ImageHandler.brokenIcon, CranePlugin.miniCraneIcon);
		StyledDocument doc = (StyledDocument) all(page, JTextPane.class).get(0).getDocument();
		String text = doc.getText(0, doc.getLength());
		assertTrue(text.startsWith("Welcome to CRAnE!\n \nversion 1.0"));
		assertTrue(text.endsWith("with any questions or comments.\n"));
		assertEquals(26, StyleConstants.getFontSize(doc.getCharacterElement(0).getAttributes()));
		// The text opens with "Welcome to CRAnE!\n \n", so indexOf finds the space at index 18,
		// the character that carries the icon.
		Icon crane = StyleConstants.getIcon(doc.getCharacterElement(text.indexOf(" \n")).getAttributes());
		assertNotNull(crane);
		assertNotSame(ImageHandler.brokenIcon, crane);
		AttributeSet heading = doc.getCharacterElement(text.indexOf("Operating")).getAttributes();
		assertTrue(StyleConstants.isUnderline(heading));
		assertTrue(start.isEnabled() && stop.isEnabled() && config.isEnabled());
	}

	@Test
	public void configurationListsPortsAndChannelsAndTakesOnlyPositiveBinSizes() {
		// Opening the popup disables Start until OK is pressed, as the loop below checks on each
		// round.
		config.doClick();
		assertTrue(popup.isVisible());
		assertFalse(start.isEnabled());
		List<Object> ports = new ArrayList<Object>();
		for (int i = 0; i < portBox.getItemCount(); i++) {
			ports.add(portBox.getItemAt(i));
		}
		assertTrue(ports.contains(port));
		assertTrue(channels.get(0).isSelected() && channels.get(1).isSelected());
		assertFalse(channels.get(2).isSelected() || channels.get(3).isSelected());
		// The default name is the home directory, then the date as yyyyMMdd joined directly to
		// CosmicData, a number and .txt.
		assertTrue(fileField.getText().matches(Pattern.quote(System.getProperty("user.home") + File.separator +
				new SimpleDateFormat("yyyyMMdd").format(new Date())) + "CosmicData\\d+\\.txt"));
		// Pairs of entry and expected result: "0" and "five" leave 1, and "5" is kept. The last
		// pair ends with the bin size at 1, which later tests then share.
		String[][] binSizes = {{"0", "1"}, {"five", "1"}, {"5", "5"}, {"1", "1"}};
		for (String[] binSize : binSizes) {
			config.doClick();
			binField.setText(binSize[0]);
			ok.doClick();
			assertFalse(popup.isVisible());
			assertTrue(start.isEnabled());
			assertEquals(binSize[1], binField.getText());
			assertEquals(Integer.parseInt(binSize[1]), CranePlugin.binSize);
		}
	}

	@Test
	public void startOpensPortConfiguresCardAndOpensPlots() throws Exception {
		File saved = new File(dir, "start.txt");
		// Plot windows opened by earlier starts are counted too, so the test checks for an
		// increase of two.
		int plots = plotsShown();
		// With channels 0 and 1 checked, the plug-in writes these three commands, each ended by a
		// carriage return.
		assertEquals("cd\rwc 00 13\rce\r", start(saved));
		assertTrue(saved.exists());
		assertFalse(start.isEnabled() || config.isEnabled());
		// stty reads back the line settings the plug-in set on its end: 19200 baud, 8 data bits,
		// no parity, one stop bit and no RTS/CTS flow control.
		String settings = new String(new ProcessBuilder("stty", "-F", port, "-a").start()
				.getInputStream().readAllBytes());
		assertTrue(settings, settings.startsWith("speed 19200 baud;"));
		assertTrue(settings, Arrays.asList(settings.split("\\s+")).containsAll(Arrays.asList("cs8", "-parenb", "-cstopb", "-crtscts")));
		assertEquals(plots + 2, plotsShown());
	}

	@Test
	public void startWithExistingFileNoPortOrPortInUseShowsErrorAndStartsNothing() throws Throwable {
		File existing = new File(dir, "existing.txt");
		existing.createNewFile();
		// Start must not write over a file that already exists.
		assertTrue(startFails(port, existing).startsWith("Unable to create file \"" + existing.getPath()));
		// A null choice clears the combo box selection, so no port is chosen.
		assertTrue(startFails(null, new File(dir, "noport.txt")).contains("port was not found"));
		// The test holds the port open through the stub first, so the plug-in's own open must
		// fail.
		javax.comm.SerialPort inUse = CommPortIdentifier.getPortIdentifier(port).open("test", 0);
		try {
			assertEquals("Error: Serial port " + port + " is in use", startFails(port, new File(dir, "inuse.txt")));
		} finally {
			inUse.close();
		}
	}

	@Test
	public void startWithNoChannelCheckedSendsNoChannels() throws Exception {
		for (JCheckBox channel : channels) {
			channel.setSelected(false);
		}
		try {
			// With every channel cleared, the middle command becomes wc 00 00, and reading still
			// starts.
			assertEquals("cd\rwc 00 00\rce\r", start(new File(dir, "nochannels.txt")));
			assertTrue(CranePlugin.reading);
		} finally {
			// The two default channels are restored because later tests share this page.
			channels.get(0).setSelected(true);
			channels.get(1).setSelected(true);
		}
	}

	@Test
	public void savesMatchedTextOfValidLinesAndTheTimesOfHits() throws Exception {
		File saved = new File(dir, "record.txt");
		start(saved);
		// Four lines are sent: an unrelated one, NO_HIT, HIT wrapped in noise and a bare HIT. The
		// expected file holds NO_HIT and then two tab-stamped HIT lines, so neither the unrelated
		// line nor the noise is saved.
		send("not a data line\r\n" + NO_HIT + "\r\n" + "noise " + HIT + " noise\r\n" + HIT + "\r\n");
		// Two hits give one interval, which falls in bin 0 because they arrive together; waiting
		// for it means both hits were handled before Stop.
		await(() -> CranePlugin.lsnr.intervalHist.binHeight(0) == 1);
		stop.doClick();
		String saves = new String(Files.readAllBytes(saved.toPath()));
		assertTrue(saves, saves.matches(Pattern.quote(NO_HIT) + "\n(" + Pattern.quote(HIT) + "\t\\d+\n){2}"));
	}

	@Test
	public void hitsFillTheIntervalHistogramAndTheTimePlotGrowsByOneBin() throws Exception {
		start(new File(dir, "plots.txt"));
		Listener listener = CranePlugin.lsnr;
		send(HIT + "\r\n" + NO_HIT + "\r\n" + HIT + "\r\n" + HIT + "\r\n");
		// Three hits make two intervals in bin 0, and the NO_HIT line between them adds none.
		await(() -> listener.intervalHist.binHeight(0) == 2);
		// Intervals of 25 s and 130 s: the third 10 s bin, and past the last bin.
		listener.fillIntervalHist(listener.previousHitTime + 25000);
		listener.fillIntervalHist(listener.previousHitTime + 130000);
		assertEquals(1, listener.intervalHist.binHeight(2), 0);
		// Over the twelve bins, 2 in bin 0 plus 1 in bin 2 give 3; the 130 s interval lies past
		// 120 s and lands in no bin.
		double total = 0;
		for (int i = 0; i < 12; i++) {
			total += listener.intervalHist.binHeight(i);
		}
		assertEquals(3, total, 0);

		// Two-minute bins: the three hits in the first bin, then a hit at 150 s in a second one.
		TimePlotTask task = new TimePlotTask(listener.timeHist, listener.dataCloud, listener.timePlot,
				listener.timePlotStyle, listener.hf, 2);
		// The first run gives 1.5 in bin 0, which is 3 hits over a 2-minute bin. After a hit at
		// 150 s, bin 1 (120 to 240 s) gets 1 / 2 = 0.5 and bin 0 stays the same.
		task.run();
		assertEquals(1.5, task.timeHist.binHeight(0), 1e-9);
		listener.fillTimeHist(150000);
		task.run();
		assertEquals(1.5, task.timeHist.binHeight(0), 1e-9);
		assertEquals(0.5, task.timeHist.binHeight(1), 1e-9);
	}

	@Test
	public void stopClosesPortAndTimerAndBumpsTheFileNumber() throws Exception {
		// fileNumber below needs a CosmicDataN.txt name in the field, not the test paths that
		// earlier start calls left there; the test relies on this configuration round to put such
		// a name back.
		config.doClick();
		ok.doClick();
		int number = fileNumber();
		start(new File(dir, "stop.txt"));
		Listener listener = CranePlugin.lsnr;
		stop.doClick();
		assertFalse(CranePlugin.reading);
		assertTrue(start.isEnabled() && config.isEnabled());
		// After Stop, the file field holds the next numbered name, replacing the stop.txt path
		// that start wrote.
		assertEquals(number + 1, fileNumber());
		try {
			// java.util.Timer throws IllegalStateException on schedule once it is cancelled, so a
			// successful schedule means Stop left the timer running.
			listener.timeHistTimer.schedule(new TimerTask() {
				public void run() {
				}
			}, 1000);
			fail("the plot timer still runs");
		} catch (IllegalStateException e) {
			// cancelled
		}
		// The port can be opened again only once it is closed.
		CommPortIdentifier.getPortIdentifier(port).open("test", 0).close();
	}

	/**
	 * Returns the bytes the plug-in wrote to its end, read one at a time from card, up to the
	 * first "ce\r"; it blocks if that never arrives.
	 */
	static String start(File saveFile) throws IOException {
		portBox.setSelectedItem(port);
		fileField.setText(saveFile.getPath());
		start.doClick();
		StringBuilder sent = new StringBuilder();
		while (!sent.toString().endsWith("ce\r")) {
			sent.append((char) fromPlugin.read());
		}
		return sent.toString();
	}

	/** Presses Start, which must show an error dialog, close it and leave the plug-in idle. */
	static String startFails(Object portChoice, File saveFile) throws Throwable {
		portBox.setSelectedItem(portChoice);
		fileField.setText(saveFile.getPath());
		Throwable[] thrown = new Throwable[1];
		// Start runs on its own thread because a modal error dialog would block doClick until the
		// dialog closed; any exception that thread throws is kept and rethrown after join.
		Thread click = new Thread(start::doClick);
		click.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		click.start();
		JDialog[] dialog = new JDialog[1];
		// Polling stops once a showing JDialog is found, or once the click ends without one, which
		// then fails at the "no error dialog" assertion.
		await(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					dialog[0] = (JDialog) window;
				}
			}
			return dialog[0] != null || !click.isAlive();
		});
		String message = null;
		if (dialog[0] != null) {
			assertEquals("Error", dialog[0].getTitle());
			message = (String) all(dialog[0], JOptionPane.class).get(0).getMessage();
			dialog[0].dispose();
		}
		click.join();
		if (thrown[0] != null) {
			throw thrown[0];
		}
		assertNotNull("no error dialog", message);
		assertFalse(CranePlugin.reading);
		assertTrue(start.isEnabled());
		// Nothing reached card, so the plug-in sent no commands.
		assertEquals(0, fromPlugin.available());
		return message;
	}

	/**
	 * Counts the showing frames that have either plot title, across every frame in the JVM.
	 */
	static int plotsShown() {
		int shown = 0;
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing() && (frame.getTitle().equals("CPM Plot") || frame.getTitle().equals("Interval Plot"))) {
				shown++;
			}
		}
		return shown;
	}

	static void send(String lines) throws IOException {
		toPlugin.write(lines.getBytes());
		toPlugin.flush();
	}

	static int fileNumber() {
		Matcher matcher = Pattern.compile("CosmicData(\\d+)\\.txt$").matcher(fileField.getText());
		assertTrue(matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails once 10 s have been waited, which is 500 polls.
		for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
			assertTrue("timed out", waited < 10000);
			Thread.sleep(20);
		}
	}

	/**
	 * Throws AssertionError when no button in the tree has exactly this text, which fails
	 * openPage.
	 */
	static JButton button(Container container, String text) {
		for (JButton button : all(container, JButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Collects depth first in child order, so a component's descendants come right after it; the
	 * callers' get(0) and get(1) rely on this order.
	 */
	static <T> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}
}
