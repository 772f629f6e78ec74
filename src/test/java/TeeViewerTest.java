/*
 * Drives the viewer frame end to end: it writes PNG skins whose cells each hold one colour coded
 * by cell index and seed, opens them, paints the view into a 256 by 256 image and reads pixels
 * back to tell which cell of which skin is drawn. Dialogs are answered by polling the open windows
 * for a showing dialog that holds a file chooser or message pane. Each test keeps its frame in a
 * field so teardown can dispose it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class TeeViewerTest {

	// skin cells, and where the eyes and the body show while the tee looks right at normal size
	private static final int BODY = 0, EYE = 4, EYE_X = 140, EYE_Y = 108, BODY_X = 128, BODY_Y = 85;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(60);
	/**
	 * Set by each test, directly or by finding the shown window; left null, teardown has nothing
	 * to dispose.
	 */
	private TeeViewer frame;
	private TeeView view;

	@After
	public void dispose() {
		if (frame != null)
			frame.dispose();
	}

	@Test
	public void startShowsTheChosenSkin() throws Exception {
		File f = skin("a.png", 256, 128, 1);
		SwingUtilities.invokeLater(() -> TeeViewer.main(new String[0]));
		choose(f);
		// Polls up to 100 times, 50 ms apart, for a showing viewer window; if none appears, frame
		// stays null and the search below fails on it.
		for (int i = 0; i < 100 && frame == null; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof TeeViewer && w.isShowing())
					frame = (TeeViewer) w;
		view = find(frame, TeeView.class);
		assertEquals(colour(BODY, 1), paint().getRGB(BODY_X, BODY_Y));
	}

	@Test
	public void loadWarnsOfWrongSizeAndReportsUnreadableFile() throws Exception {
		open(skin("a.png", 256, 128, 1));
		SwingUtilities.invokeLater(() -> item("Load").doClick());
		choose(skin("small.png", 128, 128, 2));
		// A 128 by 128 image must bring a warning, and dismissing it must lead to a second
		// chooser, where the correct size file is picked.
		assertTrue(ok().contains("doesn't match the Tee skin format"));
		choose(skin("b.png", 256, 128, 3));
		assertEquals(colour(BODY, 3), paint().getRGB(BODY_X, BODY_Y));

		SwingUtilities.invokeLater(() -> item("Load").doClick());
		choose(new File(tmp.getRoot(), "missing.png"));
		assertEquals("Error while reading file", ok());
		// A failed read must keep the skin already shown, seed 3.
		assertEquals(colour(BODY, 3), paint().getRGB(BODY_X, BODY_Y));
	}

	@Test
	public void reloadReadsTheFileAgain() throws Exception {
		File f = skin("a.png", 256, 128, 1);
		open(f);
		// Overwrites the same file with seed 2, so only a fresh read can show the new colour.
		skin("a.png", 256, 128, 2);
		SwingUtilities.invokeAndWait(() -> item("Reload").doClick());
		assertEquals(colour(BODY, 2), paint().getRGB(BODY_X, BODY_Y));
	}

	@Test
	public void clicksAndPointerChangeTheEyes() throws Exception {
		open(skin("a.png", 256, 128, 1));
		SwingUtilities.invokeAndWait(() -> item("Dynamic eyes").doClick());
		for (int i = 1; i <= 6; i++) {
			mouse(MouseEvent.MOUSE_CLICKED, 128);
			// With dynamic eyes on, click i expects eye cell EYE + i % 6: clicks 1 to 5 step
			// through cells 5 to 9 and the sixth returns to cell 4.
			assertEquals(colour(EYE + i % 6, 1), paint().getRGB(EYE_X, EYE_Y));
		}
		// Dynamic eyes off again: leaving then expects cell 6, entering cell 4 and a click cell 7.
		SwingUtilities.invokeAndWait(() -> item("Dynamic eyes").doClick());
		mouse(MouseEvent.MOUSE_EXITED, 128);
		assertEquals(colour(EYE + 2, 1), paint().getRGB(EYE_X, EYE_Y));
		mouse(MouseEvent.MOUSE_ENTERED, 128);
		assertEquals(colour(EYE, 1), paint().getRGB(EYE_X, EYE_Y));
		mouse(MouseEvent.MOUSE_CLICKED, 128);
		assertEquals(colour(EYE + 3, 1), paint().getRGB(EYE_X, EYE_Y));
	}

	@Test
	public void eyesFollowThePointer() throws Exception {
		open(skin("a.png", 256, 128, 1));
		// Leftmost column holding the first eye colour; moving the pointer to x = 0 must shift it
		// left by more than 8 pixels.
		int before = leftmost(paint(), colour(EYE, 1));
		mouse(MouseEvent.MOUSE_MOVED, 0);
		assertTrue(leftmost(paint(), colour(EYE, 1)) < before - 8);
	}

	@Test
	public void eyesBlink() throws Exception {
		open(skin("a.png", 256, 128, 1));
		long start = System.currentTimeMillis();
		// 21 rows of the eye stand above the foot, 9 while it blinks
		for (; eyeHeight() > 15; Thread.sleep(10))
			assertTrue("no blink", System.currentTimeMillis() - start < 25000);
		// The first loop waits up to 25 s for the blink to start; this one waits for the eye to
		// reopen, one second more allowed.
		for (; eyeHeight() < 15; Thread.sleep(10))
			assertTrue("blink never ends", System.currentTimeMillis() - start < 26000);
	}

	@Test
	public void sliderScalesFromHalfToTwice() throws Exception {
		open(skin("a.png", 256, 128, 1));
		JSlider slider = find(frame, JSlider.class);
		// Drawn width at the slider's starting value; the two extremes must give about twice and
		// half of it, within 3 pixels.
		int middle = width(paint());
		SwingUtilities.invokeAndWait(() -> slider.setValue(slider.getMaximum()));
		assertEquals(2 * middle, width(paint()), 3);
		SwingUtilities.invokeAndWait(() -> slider.setValue(slider.getMinimum()));
		assertEquals(middle / 2, width(paint()), 3);
	}

	@Test
	public void aboutNamesTheVersion() throws Exception {
		open(skin("a.png", 256, 128, 1));
		SwingUtilities.invokeLater(() -> item("About").doClick());
		assertTrue(ok().startsWith("TeeViewer v0.8"));
	}

	/** A skin whose cells each hold one colour: body, body shadow, foot, foot shadow, then the six eyes. */
	private File skin(String name, int w, int h, int seed) throws Exception {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = im.getGraphics();
		// Body, shadow and feet sit at fixed rectangles sized for a 256 by 128 skin; the six eyes
		// are 32 pixel squares along y = 96, eye k starting at x = 64 + 32 * (k - 4), so 64 for
		// cell 4 up to 224 for cell 9, and on a smaller image whatever falls past its edge is
		// clipped.
		int[][] cells = { {0, 0, 96, 96}, {96, 0, 96, 96}, {192, 32, 64, 32}, {192, 64, 64, 32} };
		for (int k = 0; k < 10; k++) {
			g.setColor(new Color(colour(k, seed)));
			if (k < 4)
				g.fillRect(cells[k][0], cells[k][1], cells[k][2], cells[k][3]);
			else
				g.fillRect(64 + 32 * (k - EYE), 96, 32, 32);
		}
		File f = new File(tmp.getRoot(), name);
		ImageIO.write(im, "png", f);
		return f;
	}

	private static int colour(int cell, int seed) {
		// Red codes the cell and green the seed, so every cell of every skin differs: cell 0 of
		// seed 1 is (10, 1, 128) and cell 9 reaches red 190, within range.
		return new Color(10 + 20 * cell, seed, 128).getRGB();
	}

	private void open(File f) {
		// Builds the frame straight from the file, with no start-up chooser.
		frame = new TeeViewer(f);
		view = find(frame, TeeView.class);
	}

	private BufferedImage paint() {
		BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics g = im.getGraphics();
		// Paints the view into a fresh image instead of reading the screen; whatever the view
		// leaves unpainted keeps the image's initial black.
		view.paint(g);
		g.dispose();
		return im;
	}

	private void mouse(int id, int x) throws Exception {
		// A click count of 1 at (x, 128); waiting on the event thread makes the next paint see the
		// event's effect.
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, id, 0, 0, x, 128, 1, false)));
	}

	private JMenuItem item(String text) {
		// Matches entry text exactly, casting each entry of each menu to JMenuItem; null when
		// nothing matches.
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
			for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents())
				if (((JMenuItem) c).getText().equals(text))
					return (JMenuItem) c;
		return null;
	}

	private int eyeHeight() {
		BufferedImage im = paint();
		int n = 0;
		// Counts seed 1 first-eye pixels down column EYE_X, the eye's visible height there.
		for (int y = 0; y < 256; y++)
			if (im.getRGB(EYE_X, y) == colour(EYE, 1))
				n++;
		return n;
	}

	private static int leftmost(BufferedImage im, int rgb) {
		// Scans column by column, so the first hit is the smallest x; -1 when the colour is
		// absent.
		for (int x = 0; x < 256; x++)
			for (int y = 0; y < 256; y++)
				if (im.getRGB(x, y) == rgb)
					return x;
		return -1;
	}

	/** Width of all that is drawn, the tee with its feet and shadow. */
	private static int width(BufferedImage im) {
		int min = 256, max = -1;
		// Counts any pixel that is not white, so it relies on the view filling its background
		// white; with nothing drawn, min stays 256 and max -1, giving -256.
		for (int x = 0; x < 256; x++)
			for (int y = 0; y < 256; y++)
				if (im.getRGB(x, y) != Color.white.getRGB()) {
					min = Math.min(min, x);
					max = x;
				}
		return max - min + 1;
	}

	/** Selects the file in the file chooser that is open and approves it. */
	private static void choose(File f) throws Exception {
		// Selection and approval run on the event thread, as Swing requires of component calls.
		JFileChooser chooser = await(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> {}); // the load that follows the chooser ends first
	}

	/** Presses OK on the message that is open and returns its text. */
	private static String ok() throws Exception {
		JOptionPane pane = await(JOptionPane.class);
		// Setting the pane's value closes its dialog as pressing OK would; the message is read
		// afterwards.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		return pane.getMessage().toString();
	}

	private static <T> T await(Class<T> type) throws Exception {
		// Checks every showing dialog up to 200 times, 50 ms apart, about 10 seconds, before
		// failing.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows()) {
				T found = w instanceof Dialog && w.isShowing() ? find(w, type) : null;
				if (found != null)
					return found;
			}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			// Depth first: a matching component returns at once, otherwise its children are
			// searched, so the first match in component order wins.
			T found = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container) k, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
