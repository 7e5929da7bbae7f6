/*
 * Rebuilds the counts-per-minute histogram on each timer tick from every hit time, in seconds,
 * gathered in the shared cloud, adding one bin per tick. Listener schedules it every binSize
 * minutes while its serial reader fills the cloud.
 */
package crane;

import hep.aida.ICloud1D;
import hep.aida.IHistogram1D;
import hep.aida.IHistogramFactory;
import hep.aida.IPlotter;
import hep.aida.IPlotterStyle;

import java.util.TimerTask;

public class TimePlotTask extends TimerTask {
	IHistogram1D timeHist;
	ICloud1D dataCloud;
	IPlotter timePlot;
	IPlotterStyle timePlotStyle;
	IHistogramFactory hf;
	int binSize;								// Bin length in minutes
	int numBins;

	// Listener passes references to needed components at construction
	public TimePlotTask(IHistogram1D timeHist, ICloud1D dataCloud, IPlotter timePlot, 
			IPlotterStyle timePlotStyle, IHistogramFactory hf, int binSize) {
		this.timeHist = timeHist;
		this.dataCloud = dataCloud;
		this.timePlot = timePlot;
		this.timePlotStyle = timePlotStyle;
		this.hf = hf;
		this.binSize = binSize;
		numBins = 0;
	}

	// Draws plots when called
	public void run() {
		numBins++;
		timePlot.region(0).clear();
		hf.destroy(timeHist);
		// After the third tick with binSize 2, three bins span 0 to 360 seconds, 120 seconds each,
		// and scaling by 1/2 turns each bin's count into counts per minute.
		timeHist = hf.createHistogram1D("Average cosmic ray counts per minute detected " +
				"in " + binSize + "-minute intervals", numBins, 0, binSize * numBins * 60);
		dataCloud.fillHistogram(timeHist);
		// Normalize bins
		timeHist.scale(1 / (double) binSize);
		// Draw Plot
		timePlot.region(0).plot(timeHist, timePlotStyle);
		timePlot.refresh();
	}
}
