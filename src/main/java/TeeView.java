/*
 * Draws a character skin, cut from a 256x128 sprite sheet, centred on a 256x256 white panel.
 * setImage slices the sheet into body, foot, shadow and six eye sprites, then starts the blink
 * timer. paint draws every shadow first, then the visible parts over them. Moving the mouse turns
 * a unit direction vector that shifts the eyes toward the cursor. Clicks and entering or leaving
 * the panel switch the eye sprite index, and Swing timers undo blinks and click expressions after
 * a delay.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.Timer;

public class TeeView extends JPanel implements MouseMotionListener, MouseListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed centre point of the character, matching the 256x256 area cleared in paint and the
	 * origin mouseMoved measures from.
	 */
	private static final Point2D.Float position = new Point2D.Float( 128, 128 );

	private static final float defaultSize = 96f;
	/**
	 * Drives both sprite size and the animscale offsets; setTeeScale(1.5f) gives 144.
	 */
	private float teeSize = defaultSize;

	private BufferedImage bodyShadow, footShadow, body, foot;
	private BufferedImage[] eye = new BufferedImage[6];
	/**
	 * eyeType indexes the eye array (0 to 5); oldType keeps the expression saved on mouse exit so
	 * it can be restored on entry.
	 */
	private int eyeType = 0, oldType = 0;
	private boolean bDynamicEyes = true;

	private boolean blink = false;

	private ActionListener unblinkTimer = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			blink = false;
			repaint();
			// A new random delay under 20 s is applied to the repeating blinkTimer for the next
			// blink.
			blinkTimer.setDelay((int)(20000 * Math.random()));
		}
	};

	private Timer blinkTimer = new Timer((int)(20000 * Math.random()), new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Blinks only with the normal eyes; other expressions skip this tick.
			if (eyeType == 0) {
				blink = true;
				repaint();
				Timer t = new Timer(200, unblinkTimer);
				t.setRepeats(false);
				t.start();
			}
		}
	});

	/**
	 * Unit vector from the panel centre toward the cursor, defaulting to (1,0).
	 */
	private Point2D.Float direction = new Point2D.Float( 1,0 );

	private ActionListener clickTimer = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// If the cursor left during the 2 s click face, eyeType holds 2 and the click face
			// sits in oldType, so the saved value is reset to 0 instead.
			if (eyeType == 2)
				oldType = 0;
			else
				eyeType = 0;

			repaint();
		}
	};

	public void setImage(BufferedImage im) {

		// Assumes at least 256x128; getSubimage throws RasterFormatException when a region falls
		// outside the image.
		body = im.getSubimage(0,0, 96, 96);
		bodyShadow = im.getSubimage(96,0, 96, 96);
		foot = im.getSubimage(192, 32, 64, 32);
		footShadow = im.getSubimage(192, 64, 64, 32);

		eye[0] = im.getSubimage(64, 96, 32, 32);
		eye[1] = im.getSubimage(96, 96, 32, 32);
		eye[2] = im.getSubimage(128, 96, 32, 32);
		eye[3] = im.getSubimage(160, 96, 32, 32);
		eye[4] = im.getSubimage(192, 96, 32, 32);
		eye[5] = im.getSubimage(224, 96, 32, 32);

		repaint();
		blinkTimer.restart();
	}

	private void gfx_draw(Graphics g, Image im, float x, float y, float w, float h) {
		g.drawImage(im, (int)(x-w/2.0f), (int)(y-h/2.0f), (int)w, (int)h, this);
	}

	@Override
	public void paint(Graphics g) {
		g.setColor(Color.white);
		g.fillRect(0,0,256,256);

		// All shadows are drawn before any normal sprite so no shadow covers a visible part.
		for (int p = 0 ; p < 2 ; p++) { // pass 0 : shadow ; pass1 : normal
			boolean outline = (p==0);

			/* draw player */

			for (int f = 0 ; f < 2 ; f++) { // f 0: left foot ; f 1: body and right foot
				// animscale is teeSize/64; at the default 96 it is 1.5, so the body rises 6 px and
				// the feet sit 10.5 px to each side and 15 px down.
				float animscale = teeSize*1/64f;
				float basesize = teeSize;

				// Pass f==0 draws only the left foot, so the body covers it; f==1 draws the body,
				// eyes, then the right foot on top.
				if(f == 1)
				{
					Point2D.Float body_pos = new Point2D.Float(position.x + 0f*animscale, position.y + -4f*animscale);
					Image sprite = (outline ? bodyShadow : body);
					gfx_draw(g, sprite, body_pos.x, body_pos.y, basesize, basesize);

					if (p==1) {
						// draw eyes
						sprite = eye[eyeType];
						float eyescale = basesize * 0.40f;
						// A blink keeps the width but squashes the height, from 38.4 to 14.4 at
						// size 96.
						float h = blink ? basesize * 0.15f : eyescale;
						// Eyes move closer as the gaze turns sideways: 7.2 px apart per side
						// looking straight up, 6.24 at direction.x of 1 (size 96).
						float eyeseparation = (0.075f - 0.010f*Math.abs(direction.x)) * basesize;
						// With direction (1,0) at size 96 both eyes shift 12 px right and 4.8 px
						// up.
						Point2D.Float offset = new Point2D.Float(direction.x*0.125f*basesize, (-0.05f+direction.y*0.10f)*basesize);
						gfx_draw(g, sprite, body_pos.x-eyeseparation+offset.x, body_pos.y+offset.y, eyescale, h);
						// The right eye gets a negated width, so gfx_draw places its left edge at
						// x+eyescale/2.
						gfx_draw(g, sprite, body_pos.x+eyeseparation+offset.x, body_pos.y+offset.y, -eyescale, h);
					}
				}

				// draw feet
				float w = basesize;
				float h = basesize/2f;

				Image sprite = outline ? footShadow : foot;
				gfx_draw(g, sprite, position.x + (f==0 ? -7:7) * animscale, position.y + 10 * animscale, w, h);
			}
		}
	}

	public void setTeeScale(float scale) {
		teeSize = defaultSize * scale;
		repaint();
	}

	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}

	public void mouseMoved(MouseEvent e) {
		// Gives the vector from the centre to the cursor with its sign flipped, undone below; a
		// cursor at (131,132) gives x=-3, y=-4 and direction (0.6,0.8).
		int x = 128 - e.getX(), y = 128 - e.getY();

		// Avoids dividing by zero when the cursor is exactly on the centre.
		if (x==0 && y==0) {
			direction.x = 1;
			direction.y = 0;
		} else {
			direction.x = (float)-x / (float)Math.sqrt(x*x+y*y);
			direction.y = (float)-y / (float)Math.sqrt(x*x+y*y);
		}

		repaint();
	}

	public void mouseClicked(MouseEvent e) {
		// In dynamic mode every click shows eye 3 and starts its own 2 s one-shot timer; otherwise
		// clicks cycle through 0 to 5.
		if (bDynamicEyes) {
			eyeType = 3;

			Timer t = new Timer(2000, clickTimer);
			t.setRepeats(false);
			t.start();
		} else {
			eyeType++;
			eyeType %= 6;
		}

		repaint();
	}

	public void mouseEntered(MouseEvent e) {
		if (bDynamicEyes) {
			eyeType = oldType;
			repaint();
		}
	}

	public void mouseExited(MouseEvent e) {
		if (bDynamicEyes) {
			// Saves the current face and shows eye 2 while the cursor is outside.
			oldType = eyeType;
			eyeType = 2;
			repaint();
		}
	}

	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}

	public void setDynamicEyes(boolean b) {
		// Turning the mode off keeps whatever eyeType is current.
		bDynamicEyes = b;
	}

}
