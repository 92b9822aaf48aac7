/*
 * Opens an RTplot in a real window and feeds it twelve spokes at 30 degree steps under trigger
 * level 5. A screen capture then shows that only the four newest are drawn bright and the older
 * ones under half brightness. Triggering is then switched off and back on at level 3, and the
 * count must start again from the new lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.Test;

public class RTplotTest {
	@Test
	public void triggerModeKeepsTheNewestLinesAndSwitchesOffAndOn() throws Exception {
		RTplot plot = new RTplot(400, 400, 1, 1);
		JFrame frame = new JFrame();
		frame.add(plot);
		frame.pack();
		frame.setVisible(true);
		// Gives the window time to appear on screen before lines are added and pixels are read.
		Thread.sleep(500);
		plot.setTriggerLevel(5);
		for (int i = 0; i < 12; i++) {
			plot.addLine(0, 0, 30 * Math.cos(Math.PI * i / 6), 30 * Math.sin(Math.PI * i / 6));
			Thread.sleep(100);
		}
		assertEquals(4, plot.q.size());
		Toolkit.getDefaultToolkit().sync();
		Point p = plot.getLocationOnScreen();
		BufferedImage img = new Robot().createScreenCapture(new Rectangle(p, plot.getSize()));
		for (int i = 0; i < 12; i++) {
			// brightest green within a pixel of the line, 100 px out from the centre
			int x = 200 + (int) Math.round(100 * Math.cos(Math.PI * i / 6));
			int y = 200 - (int) Math.round(100 * Math.sin(Math.PI * i / 6));
			int green = 0;
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					green = Math.max(green, (img.getRGB(x + dx, y + dy) >> 8) & 0xff);
			assertTrue("line " + i + " green " + green, (i >= 8) ? (green > 200) : (green < 128));
		}
		plot.setTriggerLevel(0);
		Thread.sleep(200);
		plot.setTriggerLevel(3);
		plot.addLine(0, 0, 10, 10);
		plot.addLine(0, 0, -10, 10);
		Thread.sleep(200);
		assertEquals(2, plot.q.size());
		plot.setTriggerLevel(0);
		frame.dispose();
	}
}
