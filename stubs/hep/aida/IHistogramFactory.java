package hep.aida;

/** Replacement for AIDA's histogram factory: makes clouds and histograms in its tree. */
public class IHistogramFactory {
	ITree tree;

	IHistogramFactory(ITree tree) {
		this.tree = tree;
	}

	public ICloud1D createCloud1D(String name) {
		ICloud1D cloud = new ICloud1D();
		tree.objects.add(cloud);
		return cloud;
	}

	public IHistogram1D createHistogram1D(String title, int nBins, double lowerEdge, double upperEdge) {
		IHistogram1D histogram = new IHistogram1D(title, nBins, lowerEdge, upperEdge);
		tree.objects.add(histogram);
		return histogram;
	}

	public void destroy(IHistogram1D histogram) {
		tree.objects.remove(histogram);
	}
}
