/*
 * Draws a blue five-point star on a pink display, returns home, then retraces the same path with a
 * wider erasing pen.
 */
import com.melletor.jurtle.Turtle;

import java.awt.Color;

/** Draw a five point star
 */
public class Star extends Turtle
{
    public void runTurtle ()
    {
        setAutoUpdatePause (200);
        setDisplayColor (Color.pink);
        setPenColor (Color.blue);

        int angle = 36;
        right (angle/2);
        for (int i=0; i < 5; i++)
        {
            forward(100);
            right (180 - angle);
            forward(100);
            // Each pass turns right 144 and then left 72, a net 72 degrees, so five passes turn
            // 360.
            left ((180 - angle)/2);
        }
        home();
        pause (1000);
        setPenWidth (3);
        penErase();
        right (angle/2);
        for (int i=0; i < 5; i++)
        {
            forward(100);
            right (180 - angle);
            forward(100);
            left ((180 - angle)/2);
        }
        hideTurtle();
    }
}
