package hep.aida;

import java.util.HashMap;
import java.util.Map;

/** Replacement for AIDA's plotter style: the data style's parameters and the two axis labels. */
public class IPlotterStyle {
	IDataStyle dataStyle = new IDataStyle();
	IAxisStyle xAxisStyle = new IAxisStyle();
	IAxisStyle yAxisStyle = new IAxisStyle();

	public IDataStyle dataStyle() {
		return dataStyle;
	}

	public IAxisStyle xAxisStyle() {
		return xAxisStyle;
	}

	public IAxisStyle yAxisStyle() {
		return yAxisStyle;
	}

	public static class IDataStyle {
		Map<String, String> parameters = new HashMap<String, String>();

		/**
		 * Accepts any name without checking and returns nothing, whereas AIDA's setParameter
		 * returns false for a parameter it does not support.
		 */
		public void setParameter(String name, String value) {
			parameters.put(name, value);
		}
	}

	public static class IAxisStyle {
		String label = "";

		public void setLabel(String label) {
			this.label = label;
		}
	}
}
