/*
 * Drops out-of-range values; AIDA keeps them in underflow and overflow bins.
 */
package hep.aida;

/**
 * Replacement for AIDA's one-dimensional histogram: fixed-width bins over [lowerEdge, upperEdge);
 * values outside are dropped.
 */
public class IHistogram1D {
	String title;
	double lowerEdge;
	double upperEdge;
	double[] heights;

	IHistogram1D(String title, int nBins, double lowerEdge, double upperEdge) {
		this.title = title;
		this.lowerEdge = lowerEdge;
		this.upperEdge = upperEdge;
		heights = new double[nBins];
	}

	public void fill(double x) {
		if (x >= lowerEdge && x < upperEdge) {
			int bin = (int) ((x - lowerEdge) / (upperEdge - lowerEdge) * heights.length);
			heights[Math.min(bin, heights.length - 1)]++;
		}
	}

	public void scale(double factor) {
		for (int i = 0; i < heights.length; i++) {
			heights[i] *= factor;
		}
	}

	public double binHeight(int index) {
		return heights[index];
	}
}
