package com.lanbelor.releaseinfo.sfsbuffer;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.lanbelor.releaseinfo.ReleaseInfo;

/**
 * Shows the values of a ReleaseInfo class, in a window or as text.
 */
public class JReleaseInfoViewer {

	private ReleaseInfo info = null;
	private String[][] rows = null;

	public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws Exception {
		this.info = releaseInfoClass.newInstance();
		this.rows = new String[][] {
			{"Project", info.getProject()},
			{"Version", info.getVersion()},
			{"Build number", info.getBuildNumber()},
			{"Build date", String.valueOf(info.getBuildDate())},
			{"Build time stamp", info.getBuildTimeStamp()},
			{"Build host", info.getBuildHost()},
			{"Company", info.getCompany()},
			{"Copyright", info.getCopyright()},
			{"Mail", info.getMail()},
			{"Home", info.getHome()}
		};
	}

	/**
	 * Opens a window listing the values; closing it ends the program.
	 */
	public void showInfo() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				JPanel panel = new JPanel(new GridLayout(rows.length, 2, 10, 4));
				panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				for (String[] row : rows) {
					panel.add(new JLabel(row[0] + ":"));
					panel.add(new JLabel(row[1]));
				}
				frame.getContentPane().add(panel);
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Prints the values to standard output, a label and a value a line.
	 */
	public void showText() {
		for (String[] row : rows) {
			System.out.println(row[0] + ": " + row[1]);
		}
	}
}
