package hep.aida;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Stand-in for AIDA's plotter, which is a renderer: a plain Swing window titled with the
 * plotter's name, whose one region draws the bins of the histogram plotted in it (bars where the
 * style's showHistogramBars is "true", else points joined by lines) with the histogram's title
 * and the style's axis labels.
 */
public class IPlotter {
	JFrame frame;
	IPlotterRegion region = new IPlotterRegion();

	IPlotter(String name) {
		frame = new JFrame(name);
		frame.getContentPane().add(region);
		frame.setSize(600, 400);
	}

	public IPlotterRegion region(int index) {
		return region;
	}

	public void show() {
		frame.setVisible(true);
	}

	public void refresh() {
		region.repaint();
	}

	public static class IPlotterRegion extends JPanel {
		IHistogram1D histogram;
		IPlotterStyle style;

		public void plot(IHistogram1D histogram, IPlotterStyle style) {
			this.style = style;
			this.histogram = histogram;
			repaint();
		}

		public void clear() {
			histogram = null;
			repaint();
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			IHistogram1D h = histogram;
			if (h == null) {
				return;
			}
			int left = 70, top = 30, width = getWidth() - 90, height = getHeight() - 80;
			double max = 0;
			for (double y : h.heights) {
				max = Math.max(max, y);
			}
			max = max > 0 ? max : 1;
			g.drawString(h.title, left, 20);
			g.drawRect(left, top, width, height);
			g.drawString(String.valueOf(h.lowerEdge), left, top + height + 15);
			g.drawString(String.valueOf(h.upperEdge), left + width - 30, top + height + 15);
			g.drawString(style.xAxisStyle.label, left + width / 3, top + height + 35);
			g.drawString(String.format("%.3g", max), left - 50, top + 10);
			Graphics2D rotated = (Graphics2D) g.create();
			rotated.rotate(-Math.PI / 2);
			rotated.drawString(style.yAxisStyle.label, -(top + height), 15);
			boolean bars = "true".equals(style.dataStyle.parameters.get("showHistogramBars"));
			int n = h.heights.length, lastX = 0, lastY = 0;
			for (int i = 0; i < n; i++) {
				int x0 = left + i * width / n, x1 = left + (i + 1) * width / n;
				int y = top + height - (int) (h.heights[i] / max * height);
				if (bars) {
					g.fillRect(x0, y, x1 - x0 - 1, top + height - y);
				} else {
					int x = (x0 + x1) / 2;
					g.fillOval(x - 3, y - 3, 6, 6);
					if (i > 0) {
						g.drawLine(lastX, lastY, x, y);
					}
					lastX = x;
					lastY = y;
				}
			}
		}
	}
}
