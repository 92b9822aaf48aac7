/*
 * Draws line segments straight onto a panel in data coordinates, with (0,0) at the panel centre
 * and y pointing up. Segments are painted at once through getGraphics and are not stored, so a
 * repaint clears them back to the background and the optional image. With triggerLevel above zero
 * each segment is queued, and a background thread repaints the oldest one in the background colour
 * once the queue holds that many, which leaves a trail of fixed length. Otherwise each new segment
 * first blanks a triangle reaching from the origin toward the panel edge along the rays through
 * its two ends.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.util.LinkedList;
import java.util.Queue;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class RTplot extends JPanel {
	/**
	 * Pixel position of the data origin; the constructor replaces these with half the panel size.
	 */
	private int zeroX=275, zeroY=275;
	private double scaleX=5, scaleY=5;
	private Color fgColor= Color.cyan;
	private Color bgColor= Color.black;
	private Graphics2D g2D=null;
	private String bgImage=null;
	private double triggerLevel=-1;
	/**
	 * Pixel endpoints {x1,y1,x2,y2} shared between addLine and the eraser thread, oldest first.
	 */
	Queue<int[]> q = new LinkedList<int[]>();

	// redraws queued lines in the background colour once the queue holds triggerLevel entries
	private class eraserThread implements Runnable {
		public void run() {
	       // The thread ends once triggerLevel is set to zero or less, and setTriggerLevel starts
	       // a new one when needed.
	       while (triggerLevel>0) {
				// Busy-waits for the trail to fill, so with a level of 200 the oldest segment is
				// erased each time 200 are queued.
				while (q.size() < triggerLevel)
					Thread.yield();
				int[] val=q.remove();
				Graphics2D g2D=(Graphics2D) getGraphics();
				if (g2D != null) {
					g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
               						RenderingHints.VALUE_ANTIALIAS_ON);
					g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
               						RenderingHints.VALUE_RENDER_QUALITY);
					g2D.scale(1,1);
					g2D.setPaint(bgColor);
					g2D.drawLine(val[0], val[1], val[2], val[3]);
					g2D.dispose();
				}
			}
		}
	}
	
	private Thread t=null;
	
	/**
	 * Centres the origin, so 580x580 gives zeroX=zeroY=290.
	 */
	public RTplot(int width, int height, double scaleX, double scaleY) {
		setPreferredSize(new Dimension(width, height));
		this.zeroX=width/2;
		this.zeroY=height/2;
		setBackground(bgColor);
	}

	@Override
	public void paintComponent(Graphics g) {
		// The super call fills the background, which wipes every segment drawn through addLine
		// because none are kept.
		super.paintComponent(g);
		Image bgI;
		if ((this.bgImage != null) && 
			((bgI = new ImageIcon(this.bgImage).getImage()) != null)){
			g.drawImage(bgI, 0, 0, null);
		}
	}

	private int scaleXpt(double x) {
		// With scaleX 5 and zeroX 290, x=10 maps to pixel 340.
		return (int) (x*scaleX)+zeroX;
	}

	private int scaleYpt(double y) {
		// y is negated so positive values go up, and with scaleY 5 and zeroY 290, y=10 maps to
		// pixel 240.
		return (int) (-y*scaleY)+zeroY;
	}

	public void addLine(double x1, double y1, double x2, double y2, Color color) {
		g2D = (Graphics2D) this.getGraphics();
		if (g2D != null) {
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
               						RenderingHints.VALUE_ANTIALIAS_ON);
			g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
               						RenderingHints.VALUE_RENDER_QUALITY);
			g2D.scale(1,1);
			if (triggerLevel>0) {
				// queue the line for the eraser thread
				int[] val = {scaleXpt(x1), scaleYpt(y1), 
							 scaleXpt(x2), scaleYpt(y2)};
				q.add(val);
			} else {
				// Without a trail, blank the triangle from the origin out along the rays through
				// both endpoints; the slope is y/x, taken as 0 on the y axis. With scale 5 and
				// zero at 290, the point (10,5) has slope 0.5 and maxX1=58, so the far vertex is
				// pixel (580,145).
				Double slope1 = x1 == 0 ? 0 : y1/x1;
				Double slope2 = x2 == 0 ? 0 : y2/x2;
				Double maxX1 = ((x1 < 0) ? -zeroX/scaleX:zeroX/scaleX);
				Double maxX2 = ((x2 < 0) ? -zeroX/scaleX:zeroX/scaleX);
				int maxY1s = scaleYpt(maxX1*slope1);
				int maxY2s = scaleYpt(maxX2*slope2);
				Polygon p = new Polygon();
				// When the extended point falls outside -zeroY..zeroY in pixels, the vertex is
				// moved to the limit ±zeroY/scaleY and its x is taken back through the slope.
				if ((maxY1s < -zeroY) || (maxY1s > zeroY)) {
					Double maxY1 = ((y1 < 0) ? -zeroY/scaleY:zeroY/scaleY);
					maxY1s = scaleYpt(maxY1);
					maxX1 = slope1 != 0 ? maxY1/slope1 : 0;
				} 
				if ((maxY2s < -zeroY) || (maxY2s > zeroY)) {
					Double maxY2 = ((y2 < 0) ? -zeroY/scaleY:zeroY/scaleY);
					maxY2s = scaleYpt(maxY2);
					maxX2 = slope2 != 0 ? maxY2/slope2 : 0;
				}
				p.addPoint(scaleXpt(0), scaleYpt(0));
				p.addPoint(scaleXpt(maxX1), maxY1s);
				p.addPoint(scaleXpt(maxX2), maxY2s);
				g2D.setColor(this.bgColor);
				g2D.fillPolygon(p);
			}
			// The segment is drawn after the blanking so the triangle does not cover it.
			g2D.setPaint(color);
			g2D.drawLine(scaleXpt(x1), scaleYpt(y1), scaleXpt(x2), scaleYpt(y2));
			g2D.dispose();
		}
	}

	public void addLine(double x1, double y1, double x2, double y2) {
		addLine(x1, y1, x2, y2, this.fgColor);
	}

	/**
	 * Erasing goes through the same path as drawing, including the queueing or the triangle
	 * blanking.
	 */
	public void removeLine(double x1, double y1, double x2, double y2) {
		addLine(x1, y1, x2, y2, this.bgColor);
	}

	public void setFgColor(Color color) {this.fgColor=color;}
	/**
	 * Also set as the component background so that repaints use it.
	 */
	public void setBgColor(Color color) {
		this.bgColor=color;
		setBackground(this.bgColor);
		}

	public void setTriggerLevel(double tLevel) {
		this.triggerLevel=tLevel;
		// A new eraser thread is made only when none is running. A running one picks up the new
		// level, and one started with a level of zero or less exits at once.
		if ((t == null) || (! t.isAlive()))
			t = new Thread(new eraserThread());
		if (! t.isAlive())
			t.start();
	}
}
