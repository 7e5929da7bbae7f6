package hep.aida;

/**
 * Replacement for AIDA's analysis factory (no registry serves an AIDA implementation): makes the
 * tree, histogram and plotter factories.
 */
public class IAnalysisFactory {
	public static IAnalysisFactory create() {
		return new IAnalysisFactory();
	}

	public ITreeFactory createTreeFactory() {
		return new ITreeFactory();
	}

	public IHistogramFactory createHistogramFactory(ITree tree) {
		return new IHistogramFactory(tree);
	}

	public IPlotterFactory createPlotterFactory() {
		return new IPlotterFactory();
	}

	public static class ITreeFactory {
		public ITree create() {
			return new ITree();
		}
	}
}
