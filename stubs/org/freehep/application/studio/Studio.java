package org.freehep.application.studio;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * Stand-in for the desktop analysis studio that hosts the plug-ins (the host program is served
 * by no registry): a plain main window whose pages are tabs, and a main that loads the
 * plug-in classes named on the command line.
 */
public class Studio extends JFrame {
	JTabbedPane pages = new JTabbedPane();
	PageManager pageManager = new PageManager();

	Studio() {
		super("Studio");
		getContentPane().add(pages);
		setSize(800, 600);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

	public PageManager getPageManager() {
		return pageManager;
	}

	public class PageManager {
		// Shows the component as a page of the main window, with the title and icon given.
		public void openPage(Component page, String title, Icon icon) {
			pages.addTab(title, icon, page);
			pages.setSelectedComponent(page);
		}
	}

	// The host's part: create each plug-in named, hand it the application, start it, show the window.
	public static void main(String[] args) throws Throwable {
		Studio studio = new Studio();
		for (String name : args) {
			Plugin plugin = (Plugin) Class.forName(name).getDeclaredConstructor().newInstance();
			plugin.application = studio;
			plugin.init();
		}
		studio.setVisible(true);
	}
}
