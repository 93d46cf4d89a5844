/*
 * Runs the release-info entry point once with -t and once without, then checks the printed text or
 * the shown window for every expected value. In the text test, System.out is swapped for a buffer
 * and restored in finally.
 */
package com.lanbelor.releaseinfo.sfsbuffer;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class AppReleaseInfoTest {

	private static final String[] VALUES = {"SFSBuffer", "4.0.0", "1646", "2018-09-23T23:15:51Z", "jenkins 10.10.8.68",
			"Example Vendor GmbH.", "office@example-vendor.example", "http://www.example-vendor.example"};

	@Test
	public void textPrintsTheValues() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			AppReleaseInfo.main(new String[] {"-t"});
		} finally {
			System.setOut(old);
		}
		String text = out.toString();
		// Ten lines are expected, one per label and value; \\R splits on any line break sequence.
		assertEquals(10, text.split("\\R").length);
		for (String value : VALUES) {
			assertTrue(value, text.contains(value));
		}
		// The build date is matched in its Date.toString form, taken from a fresh instance.
		assertTrue(text.contains(new AppReleaseInfo().getBuildDate().toString()));
	}

	private static void labels(Container c, List<String> texts) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel) texts.add(((JLabel) child).getText());
			if (child instanceof Container) labels((Container) child, texts);
		}
	}

	@Test
	public void windowListsTheValues() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		AppReleaseInfo.main(new String[0]);
		// An empty invokeAndWait returns only after the event tasks queued before it have run, so
		// the frame exists before the search.
		SwingUtilities.invokeAndWait(() -> {
		});
		JFrame frame = null;
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && "SFSBuffer 4.0.0".equals(f.getTitle())) frame = (JFrame) f;
		}
		assertNotNull(frame);
		assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
		List<String> texts = new ArrayList<String>();
		labels(frame.getContentPane(), texts);
		frame.dispose();
		// Twenty labels make ten rows of a label and a value.
		assertEquals(20, texts.size());
		for (String value : VALUES) {
			assertTrue(value, texts.contains(value));
		}
	}
}
