package crane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.freehep.application.studio.Plugin;
import org.freehep.util.images.ImageHandler;

public class CranePlugin extends Plugin {
	// Stuff for gathering and manipulating data
	static CommPortIdentifier portID;
	static Enumeration portList; 
	static Listener lsnr;
	/**
	 * Static, so every ControlPanel shares one reading state and one Listener.
	 */
	static boolean reading = false;
	/**
	 * Minutes per time bin; stays at least 1 because the OK handler resets any non-positive or
	 * unparsable input.
	 */
	static int binSize = 1;
	/*
	 *  Define the icon of the Plugin page when it's first opened
	 */
    static Icon miniCraneIcon = ImageHandler.getIcon("images/crane_head.jpg", CranePlugin.class);

    protected void init() throws Throwable {
        // Open up a Page with this custom Component
        getApplication().getPageManager().openPage(new ControlPanel(), "CRAnE",miniCraneIcon);
    }

    /**
     * This Component opens up as a main window for this plugin.
     */
    private static class ControlPanel extends JPanel implements ActionListener {
    	//  UI widget stuff:
        JButton startButton = new JButton("Start Data Collection");
        JButton stopButton = new JButton("Stop Data Collection");
        JButton configButton = new JButton("Set Configuration");
        JComboBox portChoiceBox = new JComboBox();
        JFrame popupFrame;
        JCheckBox channel1 = new JCheckBox("Channel 1");
        JCheckBox channel2 = new JCheckBox("Channel 2");
        JCheckBox channel3 = new JCheckBox("Channel 3");
        JCheckBox channel4 = new JCheckBox("Channel 4");
        JTextField binField = new JTextField("1", 4);  //  Number of minutes per time bin
        JTextField fileField = new JTextField(15);  //  Name of saved data file
        JButton configOKButton = new JButton("OK");
        DefaultStyledDocument instructionsDoc = new DefaultStyledDocument();
        JTextPane instructionsPane = new JTextPane(instructionsDoc);
        /**  
         * craneIcon is used by the initDocument() method to insert a small icon in one of
         * the text characters.
         */
        Icon craneIcon = ImageHandler.getIcon("images/crane.jpg", ControlPanel.class);
    	File saveFile;

        // Stuff for saving different files of data to a default directory
        SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMdd");
        int fileNum = 1;
        
        /**
         * Construct the top-level Component for the Plugin. 
         */
        ControlPanel() {
            super(new BorderLayout());
    		// The buttons should have these listeners:
            startButton.addActionListener(this);
            stopButton.addActionListener(this);
            configButton.addActionListener(this);
            configOKButton.addActionListener(this);
            
            // The popup places portChoiceBox before it is filled; the box shows ports added later,
            // so this order does not matter.
            createPopupFrame();
            fillPortChoiceBox();
            
    		// JTextPane stuff for the instructions at top of plugin window.
			instructionsPane.setEditable(false);
			initDocument();

	    	// Place the instructions & buttons into the ControlPanel.
            this.add(new JScrollPane(instructionsPane), BorderLayout.CENTER);
    		JPanel bottomPanel = new JPanel();
    		JPanel startPanel = new JPanel();
    		startPanel.add(startButton);
    		bottomPanel.add(startPanel);
    		JPanel stopPanel = new JPanel();
    		stopPanel.add(stopButton);
    		bottomPanel.add(stopPanel);
    		JPanel configPanel = new JPanel();
    		configPanel.add(configButton);
    		bottomPanel.add(configPanel);
    		this.add(new JScrollPane(bottomPanel), BorderLayout.SOUTH);

        }  //  end ControlPanel constructor method
        
        
        /**
         * Listen to button events
         */
        public void actionPerformed(ActionEvent event) {
        	if (event.getSource() == startButton) {
        		if (!reading) {
        			saveFile = new File(fileField.getText());
        			try {
	        			// createNewFile returns false when the file already exists, so a run never
	        			// writes over an earlier file; the user must enter a new name before
	        			// reading starts.
	        			if (saveFile.createNewFile()) {
	        				// Start reading the data
	        				readData();
	        				// The flag is set only after the Listener is built, so a failed file
	        				// creation, port lookup or port opening leaves the plugin idle and Start
	        				// can be pressed again.
	        				reading = true;
	        				// Start and Set Configuration stay disabled while reading, so port,
	        				// channels, bin size and file cannot change mid-run; Stop turns them
	        				// back on.
	        				startButton.setEnabled(false);
	        				configButton.setEnabled(false);
	        			} else {
			    			JOptionPane.showMessageDialog(this,
			    					"Unable to create file \"" + fileField.getText() + "\".  Please enter a new file name.",
			    					"Error",
			    					JOptionPane.ERROR_MESSAGE);
	        			}
        			} catch (IOException e) {
        				System.out.println("Exception occurred while creating save file.");
		    			JOptionPane.showMessageDialog(this,
		    					"Unable to create file \"" + fileField.getText() + "\".  Please enter a new file name.",
		    					"Error",
		    					JOptionPane.ERROR_MESSAGE);
        			} catch (NoSuchPortException | PortInUseException e) {
        				// The error has been shown where it arose, and nothing was started.
        			}
        		}
        	} else if (event.getSource() == stopButton) {
        		if (reading) {
        			reading = false;
        			// This runs only while reading is true, which is set only after readData has
        			// assigned lsnr.
        			lsnr.stop();
        			// Bump the counter so the next default name differs, e.g. CosmicData1.txt
        			// becomes CosmicData2.txt for the same day.
        			++fileNum;
        			updateFileField();
        			startButton.setEnabled(true);
    				configButton.setEnabled(true);
        		}
        	} else if (event.getSource() == configButton) {
        		// Rebuild the default name here because the date part may have changed since the
        		// last refresh.
        		updateFileField();
        		popupFrame.setVisible(true);
        		// Start stays disabled while the configuration window is open, until OK is
        		// pressed.
        		startButton.setEnabled(false);
        	} else if (event.getActionCommand() == configOKButton.getActionCommand()) {
        		popupFrame.setVisible(false);
        		startButton.setEnabled(true);
        		// Parse the data bin size.
        		try {
        			// The bin size must be a positive whole number of minutes; zero, negative or
        			// non-numeric input falls back to 1, and the field is reset so it shows the
        			// value actually used.
        			if (Integer.parseInt(binField.getText()) > 0) {
        				binSize = Integer.parseInt(binField.getText());
        			} else {
        				binSize = 1;
        				binField.setText("1");
        			}
        		} catch (NumberFormatException e) {
        			binSize = 1;
        			binField.setText("1");
        		}
        	}
        }  //  end actionPerformed()
        
        
        /**
         * Fill/update the portChoiceBox with all available serial ports on
         * the current computer.
         */
        public void fillPortChoiceBox() {
        	portList = CommPortIdentifier.getPortIdentifiers();
        	while (portList.hasMoreElements()) {
        		// portID ends up holding the last port enumerated; readData replaces it with the
        		// selected one.
        		portID = (CommPortIdentifier) portList.nextElement();
        		if (portID.getPortType() == CommPortIdentifier.PORT_SERIAL) {
        			// Only serial ports are listed, and their names are what readData later looks
        			// up. Entries are appended to the box without clearing it first.
        			portChoiceBox.addItem(portID.getName());
        		}
        	}
        }
        
        
        /**
         * Collect a bunch of code needed before the popupFrame is actually
         * made available to a user.
         */
        public void createPopupFrame() {
            // Create popupFrame
            popupFrame = new JFrame("Configuration Settings");
            popupFrame.setSize(350, 300);
            // Two columns with as many rows as needed; the four panels added below fill a 2 by 2
            // grid.
            popupFrame.getContentPane().setLayout(new GridLayout(0, 2));

//          Add the serial port chooser to the popupFrame
            JPanel portPanel = new JPanel();
            portPanel.add(new JLabel("Serial port:"));
            portPanel.add(portChoiceBox);
            popupFrame.getContentPane().add(portPanel);

//          Add the channel check boxes:
            JPanel chPane = new JPanel(new GridLayout(0, 1));
            chPane.add(channel1);
            chPane.add(channel2);
            chPane.add(channel3);
            chPane.add(channel4);
            // Channels 1 and 2 are active by default.
            channel1.setSelected(true);
            channel2.setSelected(true);
            
            JPanel channelPanel = new JPanel();
            channelPanel.setBorder(BorderFactory.createTitledBorder("Select active channels:"));
            channelPanel.add(chPane);
            popupFrame.getContentPane().add(channelPanel);

//          Add default bin size:
            JPanel binPanel = new JPanel();
            binPanel.add(new JLabel("Set bin size (integer minutes):"));
            binPanel.add(binField);
            popupFrame.getContentPane().add(binPanel);
            
            // Add Save File box:
            JPanel saveFilePanel = new JPanel(new BorderLayout());
            JPanel fileNamePanel = new JPanel();
            fileNamePanel.add(new JLabel("Name of saved data file:"));
            fileNamePanel.add(fileField);
            // Fill in a default file name so the field is never empty when Start is first pressed.
            updateFileField();
            saveFilePanel.add(fileNamePanel, BorderLayout.CENTER);

//          Add the OK button:
            JPanel okPanel = new JPanel();
            okPanel.add(configOKButton);
            saveFilePanel.add(okPanel, BorderLayout.SOUTH);

            popupFrame.getContentPane().add(saveFilePanel);

      	}  //  end createPopupFrame()
        
        
        /**
         * Initialize the document displayed in the ControlPanel.
         */
        protected void initDocument() {
          String[] initString = { "Welcome to CRAnE!", " ",
          	"version 1.0 created August 2003 by jdoe & asmith", " ", "The CRAnE (Cosmic Ray Analysis Environment) program is a plugin to JAS (Java Analysis Studio) that reads the serial port output from a cosmic ray detector, saves the relevant information to a file, and plots the data in real-time.", " ", "Operating Instructions:", "    1.  Click the " + 
          "Set Configuration" + " button.\n" +
          "             - Select the serial port name.\n" +
          "             - Check the active channel(s).\n" +
          "             - Set the bin size (an integer number of minutes).\n" +
          "             - Edit the default save file name if desired.\n" +
          "             - Click the " +
          "OK" + " button to accept settings.\n" +
          "    2.  Click the " +
          "Start Data Collection" + " Button. \n" +
          "             - Two histograms should appear that autorefresh.\n" +
          "    3.  When finished click the " +
          "Stop Data Collection" + " Button.\n" +
          "    4.  Right-click on the plot to modify the graph properties.", " ", "Please contact support@detector.example with any questions or comments."};
          // initAttributes fills indices 0 to 9 by fixed position and pairs them with initString
          // by index, so initString must hold exactly ten entries; with fewer the attribute array
          // is indexed past its end, and with more the extra lines get null attributes.
          SimpleAttributeSet[] attrs = initAttributes(initString.length);
          try {
            for (int i = 0; i < initString.length; i++) {
              // Each entry is appended at the current end of the document, so the lines appear in
              // array order, one per line.
              instructionsDoc.insertString(instructionsDoc.getLength(), initString[i] +
                  "\n", attrs[i]);
            }
          }
          catch (BadLocationException ble) {
            System.err.println("Couldn't insert initial text.");
          }
        }  //  end initDocument()

      /**
       * This method initializes SimpleAttributeSets for
       * formatting text in the Document instructionsDoc
       *
       * @param  length the number of leading instructionsDoc attributes to create
       * @return     an array of SimpleAttributeSets that format instructionsDoc text
       */
      protected SimpleAttributeSet[] initAttributes(int length) {
        //Hard code some attributes.
        SimpleAttributeSet[] attrs = new SimpleAttributeSet[length];

        attrs[0] = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrs[0], "SansSerif");
        StyleConstants.setFontSize(attrs[0], 26);
        StyleConstants.setBold(attrs[0], true);
        StyleConstants.setForeground(attrs[0], new Color(153, 0, 0));
        
        // Every style below starts as a copy of attrs[0] (26-point bold dark-red SansSerif) and
        // overrides only some values, so attrs[3], attrs[5] and attrs[8] stay bold and dark red.
        attrs[1] = new SimpleAttributeSet(attrs[0]);
        // The second entry of initString is a single space, and this icon attribute makes that
        // character show as the crane picture.
        StyleConstants.setIcon(attrs[1], craneIcon);

        attrs[2] = new SimpleAttributeSet(attrs[0]);
        StyleConstants.setBold(attrs[2], true);
        StyleConstants.setFontSize(attrs[2], 12);
        StyleConstants.setForeground(attrs[2], Color.black);

        attrs[3] = new SimpleAttributeSet(attrs[0]);
        StyleConstants.setFontSize(attrs[3], 12);

        attrs[4] = new SimpleAttributeSet(attrs[0]);
        StyleConstants.setFontSize(attrs[4], 12);
        StyleConstants.setItalic(attrs[4], true);
        StyleConstants.setBold(attrs[4], false);
        StyleConstants.setForeground(attrs[4], Color.black);

        attrs[5] = new SimpleAttributeSet(attrs[0]);
        StyleConstants.setFontSize(attrs[5], 20);
        
        // Underlined 16-point heading used for the "Operating Instructions:" line.
        attrs[6] = new SimpleAttributeSet(attrs[0]);
        StyleConstants.setFontSize(attrs[6], 16);
        StyleConstants.setBold(attrs[6], true);
        StyleConstants.setUnderline(attrs[6], true);
        StyleConstants.setForeground(attrs[6], Color.black);
        
        attrs[7] = new SimpleAttributeSet(attrs[0]);
        StyleConstants.setFontSize(attrs[7], 14);
        StyleConstants.setBold(attrs[7], false);
        StyleConstants.setForeground(attrs[7], Color.black);

        attrs[8] = new SimpleAttributeSet(attrs[0]);
        StyleConstants.setFontSize(attrs[8], 12);

        attrs[9] = new SimpleAttributeSet(attrs[0]);
        StyleConstants.setFontSize(attrs[9], 12);
        StyleConstants.setForeground(attrs[9], Color.black);
        StyleConstants.setItalic(attrs[9], true);
        StyleConstants.setBold(attrs[9], false);

        return attrs;

      }  //  end initAttributes()
      
      /**
       * Look up the selected serial port and start reading its data into a Listener.
       */
      public void readData() throws NoSuchPortException, PortInUseException, IOException {
          // Look up the selected serial port
    	    try {
                // The port is found again by the name shown in the combo box; an empty box gives
                // "null", which names no port.
                portID = CommPortIdentifier.getPortIdentifier(String.valueOf(portChoiceBox.getSelectedItem()));
    	    } catch (NoSuchPortException e) {
    	    	System.out.println("Error: no such port.");
    	    	JOptionPane.showMessageDialog(this, "Error: the selected serial port was not found.  " +
    	    			"Please select a serial port under Set Configuration.", "Error", JOptionPane.ERROR_MESSAGE);
    	    	throw e;
			}

//  		 *** Read the incoming data:
    	    //  portID, channels, numChannelsOn, binSize, saveFile
    	    int[] channels = getActiveChannels();
    	    lsnr = new Listener(portID, channels, channels == null ? 0 : Array.getLength(channels), binSize, saveFile);
      } // end readData
    
      /**
       * Create an array of the indices of the selected Channel JCheckBoxes,
       * or null if none is selected.  This information is passed to Listener.
       */
      public int[] getActiveChannels() {
    		// Returns the zero-based positions of the checked boxes in this order, or null when
    		// none is checked.
    		JCheckBox channelBoxes[] = {channel1, channel2, channel3, channel4};
    		
    		int numChannels  = 0;
    		for (int i = 0; i < Array.getLength(channelBoxes); ++i) {
    			if (channelBoxes[i].isSelected()) {
        			++numChannels;
    			}
    		}
    		if (numChannels > 0) {
    			int activeChannels[] = new int[numChannels];
    			int j = 0;
    			for (int i = 0; i < Array.getLength(channelBoxes); ++i) {
    				if (channelBoxes[i].isSelected()) {
    					activeChannels[j] = i;
    					++j;
    				}
    			}
    			return (activeChannels);
    		}
    		return null;
      } // end getActiveChannels
    
      /**
       * Create a new name for the save file when this method is called.
       * Format the name as {user.home}/yyyyMMddCosmicData{num}.txt
       */
      public void updateFileField() {
    		// Gives a name such as <home>/20031105CosmicData1.txt, where the number is the count
    		// of runs stopped in this session plus one.
    		fileField.setText(System.getProperty("user.home") + File.separator +
    				fileDate.format(new Date()) + "CosmicData" + fileNum + ".txt");
      } // end updateFileField
   
    }  // end class ControlPanel
    
}  //  end CranePlugin
