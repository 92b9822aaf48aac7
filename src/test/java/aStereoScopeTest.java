/*
 * Drives the real scope window through playFile with generated WAVs, a bundled MP3 and unreadable
 * files, and counts trace-coloured pixels on screen to see that sound is drawn. All tests share
 * one window and one temp directory, opened once, and clear the plot before they check the trace.
 * The return of playFile is checked as the index to go on with: one past the played file after its
 * end or after Next, the picked index after a list choice, and -1 after Stop. A last test pins
 * down how getWord builds signed samples from bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// The real window under a display (Xvfb), its playFile as main calls it, sound into stubs/asound.conf
public class aStereoScopeTest {
	private static aStereoScope app;
	private static JComponent plot;
	private static Container ctrl;
	private static File dir;

	@BeforeClass
	public static void open() throws Exception {
		app = new aStereoScope(1., 1.);
		// Content pane component 0 is taken as the plot and component 1 as the control panel;
		// press and the list pick in the tests depend on this order.
		plot = (JComponent) app.getContentPane().getComponent(0);
		ctrl = (Container) app.getContentPane().getComponent(1);
		dir = Files.createTempDirectory("scope").toFile();
	}

	// 16-bit 44.1 kHz WAV; stereo: left sine, right cosine, a circle on the scope
	private static File wav(String name, double seconds, int channels) throws Exception {
		// One second gives 44100 frames, and each frame holds two little-endian bytes per channel.
		// The step i/10 gives a period of about 63 frames, near 700 Hz, and the amplitude of 16000
		// stays inside the short range.
		int frames = (int) (44100 * seconds);
		ByteBuffer buf = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames; i++) {
			buf.putShort((short) (16000 * Math.sin(i / 10.)));
			if (channels == 2) buf.putShort((short) (16000 * Math.cos(i / 10.)));
		}
		return write(name, new AudioFormat(44100f, 16, channels, true, false), buf.array());
	}

	private static File write(String name, AudioFormat format, byte[] data) throws Exception {
		File f = new File(dir, name);
		// The stream length is counted in frames, so the byte count is divided by the frame size,
		// which is 4 for 16-bit stereo.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize()),
				AudioFileFormat.Type.WAVE, f);
		return f;
	}

	// pixels of the trace colour on the plot, as the screen shows them
	private static int traced() throws Exception {
		Toolkit.getDefaultToolkit().sync();
		BufferedImage img = new Robot().createScreenCapture(new Rectangle(plot.getLocationOnScreen(), plot.getSize()));
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if ((img.getRGB(x, y) & 0x808080) == 0x8080) n++;
		return n;
	}

	private static void clear() throws Exception {
		// Repaints the whole plot synchronously on the event thread, so a later count sees only
		// trace drawn after this point.
		SwingUtilities.invokeAndWait(() -> plot.paintImmediately(0, 0, plot.getWidth(), plot.getHeight()));
	}

	private static void awaitTrace() throws Exception {
		// Polls up to 250 times at 20 ms, about five seconds, before the assertion fails.
		for (int i = 0; i < 250 && traced() == 0; i++) Thread.sleep(20);
		assertTrue(traced() > 0);
	}

	// ctrl holds the track list, then Pause/Play, Next and Stop
	private static void press(int button) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) ctrl.getComponent(button)).doClick());
	}

	private static Future<Integer> playing(File[] files, int index) throws Exception {
		clear();
		// playFile blocks until its track ends or a control stops it, so it runs on its own thread
		// while the test presses buttons; the future carries its return value.
		Future<Integer> play = Executors.newSingleThreadExecutor().submit(() -> app.playFile(files, index));
		awaitTrace();
		return play;
	}

	@Test
	public void stereoWavPlaysToItsEndAndIsTraced() throws Exception {
		clear();
		assertEquals(1, app.playFile(new File[] {wav("stereo.wav", 2, 2)}, 0));
		assertTrue(traced() > 300);
	}

	@Test
	public void monoWavDrawsTheDiagonal() throws Exception {
		clear();
		assertEquals(1, app.playFile(new File[] {wav("mono.wav", 1, 1)}, 0));
		assertTrue(traced() > 300);
	}

	@Test
	public void mp3PlaysToItsEndAndIsTraced() throws Exception {
		clear();
		assertEquals(1, app.playFile(new File[] {new File(getClass().getResource("/stereo.mp3").toURI())}, 0));
		assertTrue(traced() > 300);
	}

	@Test
	public void unplayableFilesArePassedOver() throws Exception {
		File text = new File(dir, "text.wav");
		Files.write(text.toPath(), "not audio".getBytes());
		File ulaw = write("ulaw.wav", new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false), new byte[8000]);
		File[] files = {text, ulaw, wav("good.wav", 1, 2)};
		// Each unplayable file still returns the next index, so a caller moves on to the following
		// track.
		assertEquals(1, app.playFile(files, 0));
		assertEquals(2, app.playFile(files, 1));
		assertEquals(3, app.playFile(files, 2));
	}

	@Test
	public void controlsDuringPlay() throws Exception {
		File f = wav("long.wav", 30, 2);
		File[] files = {f, f, f};
		Future<Integer> play = playing(files, 0);
		press(2); // Next
		assertEquals(1, (int) play.get(10, TimeUnit.SECONDS));
		play = playing(files, 1);
		// Picking entry 0 in the list while file 1 plays ends that play, with 0 returned as the
		// next index.
		SwingUtilities.invokeAndWait(() -> ((JComboBox) ctrl.getComponent(0)).setSelectedIndex(0));
		assertEquals(0, (int) play.get(10, TimeUnit.SECONDS));
		play = playing(files, 0);
		press(1); // Pause
		// The waits on both sides of the clear let any frame from before the pause settle, then
		// check that nothing new is drawn while paused.
		Thread.sleep(600);
		clear();
		Thread.sleep(600);
		assertEquals(0, traced());
		press(1); // Play
		awaitTrace();
		press(3); // Stop
		assertEquals(-1, (int) play.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void getWordTakesTheSignFromTheTopByteOnly() {
		// Bytes are read low first. 0xff,0x00 gives 255 because lower bytes are unsigned, and
		// 0xff,0xff gives -1 because the top byte is signed. The three bytes 0x10,0x90,0x00 give
		// 0x009010, which is 36880.
		byte[] b = {(byte) 0xff, 0x00, (byte) 0x80, 0x01, (byte) 0xff, (byte) 0xff, 0x10, (byte) 0x90, 0x00, (byte) 0x80};
		assertEquals(255., aStereoScope.getWord(b, 0, 2, 1.), 0);
		assertEquals(384., aStereoScope.getWord(b, 2, 2, 1.), 0);
		assertEquals(-1., aStereoScope.getWord(b, 4, 2, 1.), 0);
		assertEquals(36880., aStereoScope.getWord(b, 6, 3, 1.), 0);
		assertEquals(-128., aStereoScope.getWord(b, 9, 1, 1.), 0);
	}
}
