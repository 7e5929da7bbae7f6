package hep.aida;

import java.util.ArrayList;
import java.util.List;

/** Replacement for AIDA's one-dimensional cloud: keeps every value filled, to fill histograms with. */
public class ICloud1D {
	List<Double> values = new ArrayList<Double>();

	public synchronized void fill(double x) {
		values.add(x);
	}

	public synchronized void fillHistogram(IHistogram1D histogram) {
		for (double x : values) {
			histogram.fill(x);
		}
	}
}
