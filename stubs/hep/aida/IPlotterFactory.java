package hep.aida;

/** Replacement for AIDA's plotter factory: makes plotter windows and plotter styles. */
public class IPlotterFactory {
	public IPlotter create(String name) {
		return new IPlotter(name);
	}

	public IPlotterStyle createPlotterStyle() {
		return new IPlotterStyle();
	}
}
