import com.melletor.jurtle.Turtle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/** This class shows how to override paintTurtle(Graphics)
 */
public class SineWave extends Turtle
{
    private static int TURTLE_RADIUS = 10;

    public void runTurtle ()
    {
        setAutoUpdate (false);  // for speed and to avoid flashing lines

        setPenColor (new Color (34, 200, 128));
        Dimension dim = getDisplaySize();
        int amplitude = 150;
        int yStart = dim.height / 2;
        // Loops without exit, restarting the wave at the left edge on each pass.
        for (;;)
        {
            // computing y-coordinate any faster is pretty useless if we
            // are updating the display when the pen position changes
            hideTurtle();
            penUp();
            setPosition (0.0, yStart);
            penDown();
            showTurtle();
            for (int x=1; x <= dim.width; x++)
            {
                // Each pixel column x is used as x degrees, so one period spans 360 pixels,
                // swinging 150 pixels either side of mid-height.
                plotPoint (x, yStart + (int)(Math.sin (Math.toRadians (x)) * amplitude));
                if ((x % 5) == 0)
                    updateDisplay();
            }
        }
    }

    private void plotPoint (int x, int y)
    {
        setPosition (x, y);
        forward(1);  // draw a one-pixel segment at the point
    }

    /**
     * Draws the turtle as a filled circle of radius TURTLE_RADIUS in the pen colour, centred on
     * its position.
     */
    public void paintTurtle(Graphics g)
    {
        Point ptTurtle = getPosition();

        g.setColor (getPenColor());
        g.fillOval (ptTurtle.x - TURTLE_RADIUS, ptTurtle.y - TURTLE_RADIUS, 2 * TURTLE_RADIUS, 2 * TURTLE_RADIUS);
    }
}
