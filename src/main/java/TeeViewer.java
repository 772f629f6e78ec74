/*
 * Hosts a TeeView in a fixed-size frame with File, Options and Help menus and a scale slider below
 * it. main asks for a PNG first and only builds the frame if one is chosen. The constructor builds
 * the UI and then calls loadFile, which accepts only 256x128 images and keeps prompting until it
 * gets a match or the user cancels. actionPerformed dispatches menu events by source, and
 * stateChanged turns the slider value into a scale factor.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TeeViewer extends JFrame implements ActionListener, ChangeListener {

	private static final long serialVersionUID = 1L;
	private JMenuItem miLoad, miReload, miQuit, miAbout;
	private JCheckBoxMenuItem cbmiDynamicEyes;
	private JSlider sldScale;
	private TeeView view;
	/**
	 * Set only after a successful load; while null, Reload does nothing.
	 */
	private String filepath;

	public TeeViewer(File file) {
		super();

		setTitle("TeeViewer");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(false);
		setLayout(new BorderLayout());

		miLoad = new JMenuItem("Load");
		miReload = new JMenuItem("Reload");
		miQuit = new JMenuItem("Quit");
		miAbout = new JMenuItem("About");
		cbmiDynamicEyes = new JCheckBoxMenuItem("Dynamic eyes");

		miLoad.addActionListener(this);
		miReload.addActionListener(this);
		miQuit.addActionListener(this);
		miAbout.addActionListener(this);
		cbmiDynamicEyes.addActionListener(this);
		// Starts checked to match TeeView's default of dynamic eyes on.
		cbmiDynamicEyes.setSelected(true);

		JMenuBar mb = new JMenuBar();
		JMenu m = new JMenu("File");
		m.add(miLoad);
		m.add(miReload);
		m.add(miQuit);
		mb.add(m);
		m = new JMenu("Options");
		m.add(cbmiDynamicEyes);
		mb.add(m);
		m = new JMenu("Help");
		m.add(miAbout);
		mb.add(m);

		setJMenuBar(mb);

		view = new TeeView();
		// Matches the 256x256 area TeeView paints; setResizable(false) keeps the frame from
		// exposing more.
		view.setPreferredSize(new Dimension(256,256));

		// The view handles its own mouse events.
		view.addMouseMotionListener(view);
		view.addMouseListener(view);
		add(view, BorderLayout.CENTER);

		// A default JSlider spans 0 to 100 starting at 50, which stateChanged maps to scale 1.0,
		// the view's starting size.
		sldScale = new JSlider();
		sldScale.addChangeListener(this);
		add(sldScale, BorderLayout.SOUTH);

		pack();

		loadFile(file);
	}

	private void loadFile(File f) {
		BufferedImage im;

		try {
			im = ImageIO.read(f);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Error while reading file", "Error", JOptionPane.ERROR_MESSAGE);
			im = null;
		}

		// A wrong-sized image triggers a warning and a new chooser; cancelling or a read error
		// ends the loop with null, keeping the previous skin and filepath. ImageIO.read also
		// returns null for an unreadable format, which ends it silently.
		while (im != null && (im.getWidth(view) != 256 || im.getHeight(view) != 128)) {
			JOptionPane.showMessageDialog(this, "This file doesn't match the Tee skin format", "Warinng", JOptionPane.WARNING_MESSAGE);
			f = getPNGFile();

			if (f == null) {
				im = null;
			} else {
				try {
					im = ImageIO.read(f);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(this, "Error while reading file", "Error", JOptionPane.ERROR_MESSAGE);
					im = null;
				}
			}
		}

		if (im != null) {
			// Records f, which may be a file chosen inside the loop rather than the argument.
			filepath = f.getAbsolutePath();
			view.setImage(im);
		}
	}

	private static File getPNGFile() {
		JFileChooser chooser = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter("PNG Images", "png");
		chooser.setFileFilter(filter);

		// Cancelling returns null; a null parent centres the dialog on screen.
		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
			return chooser.getSelectedFile();
		else
			return null;
	}

	public static void main(String[] args) {
		File file = getPNGFile();

		if (file != null) {
			TeeViewer tv = new TeeViewer(file);
			tv.setVisible(true);
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == miLoad) {
			File f = getPNGFile();
			if (f != null)
				loadFile(f);
		} else if (e.getSource() == miReload) {
			// Reads the file from disk again, so edits made to the skin since it was loaded are
			// shown.
			if (filepath != null)
				loadFile(new File(filepath));
		} else if (e.getSource() == miQuit) {
			System.exit(0);
		} else if (e.getSource() == cbmiDynamicEyes) {
			view.setDynamicEyes(cbmiDynamicEyes.isSelected());
		} else if (e.getSource() == miAbout) {
			JOptionPane.showMessageDialog(this,
				"TeeViewer v0.8\n\nBy Jane Doe\n\n Copyright ©2008\nAll rights reserved\n\nhttp://author.example/\nauthor@author.example",
				"About...", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void stateChanged(ChangeEvent e) {
		int val = ((JSlider)e.getSource()).getValue();

		// Two linear pieces meet at 50: 0 gives 0.5, 49 gives 0.99, 50 gives 1.0 and 100 gives
		// 2.0.
		if (val < 50)
			view.setTeeScale(0.01f*val+0.5f);
		else
			view.setTeeScale(0.02f*val);
	}
}
