/*
 * Paints one of four fixed-size 22x18 playback symbols (play, pause, stop or next) in black at the
 * position Swing passes, with the shape picked by the enum value given to the constructor.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;

// Icon drawing the playback control symbols
public class playControlIcon implements javax.swing.Icon {

	public enum Icon {PAUSE, PLAY, NEXT, STOP};

	private int width=22;
	private int height=18;
	private int border=2;
	private BasicStroke stroke=new BasicStroke(5.0f);
	private Icon icon;

	public playControlIcon(Icon buttonIcon) {
		icon=buttonIcon;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Drawing on a copy keeps the stroke and colour changes away from the caller's Graphics.
		Graphics2D g2d=(Graphics2D)g.create();
		switch (icon) {
			case PLAY:
				g2d.setColor(Color.BLACK);
				Polygon p=new Polygon();
				p.addPoint(x+4,y+2);
				p.addPoint(x+4,y+height-2);
				p.addPoint(x+width-4,y+height/2);
				g2d.fillPolygon(p);
				break;
			case PAUSE:
				g2d.setColor(Color.BLACK);
				g2d.setStroke(stroke);
				g2d.drawLine(x+4,y+4,x+4,y+height-4);
				g2d.drawLine(x+width-4,y+4,x+width-4,y+height-4);
				break;
			case STOP:
				g2d.setColor(Color.BLACK);
				// The stop square is inset by border, giving an 18x14 box at (x+2,y+2).
				g2d.fillRect(x+border,y+border,width-2*border,height-2*border);
				break;
			case NEXT:
				g2d.setColor(Color.BLACK);
				Polygon p2=new Polygon();
				p2.addPoint(x+4,y+2);
				p2.addPoint(x+4,y+height-2);
				// Next is the play triangle ending one pixel earlier, followed by a thick bar at
				// the right edge.
				p2.addPoint(x+width-5,y+height/2);
				g2d.fillPolygon(p2);
				g2d.setStroke(stroke);
				g2d.drawLine(x+width-4,y+4,x+width-4,y+height-4);
				break;
		}
		g2d.dispose();
	}

	public int getIconWidth() {return width;}
	public int getIconHeight() {return height;}

}
