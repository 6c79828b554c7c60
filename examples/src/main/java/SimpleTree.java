import com.melletor.jurtle.Turtle;

import java.awt.Dimension;

public class SimpleTree extends Turtle
{
    public void runTurtle ()
    {
        setAutoUpdate (false);
        hideTurtle();

        Dimension size = getDisplaySize();
        penUp();
        setPosition (size.width/2, size.height-20);
        penDown();

        tree (80, .6, 50);
    }

    /**
     * Each level scales len by fracDown (80, 48, 28.8, ...) until it drops below 2. The turtle
     * ends at its starting position and heading.
     */
    private void tree( double len, double fracDown, int gamma )
    {
        // the length needs to reduce for termination
        if (len < 2)
            return;

        // Branch rotation angle (or opening angle), gamma:
        // this is the same angle as heading will be rotated

        // 1) move to end point
        forward(len);

        // 2) draw the left branch
        left (gamma);

        forward(len);
        tree( len * fracDown, fracDown, gamma );
        backward (len);

        // 3) draw the right branch
        right (2 * gamma);

        forward (len);
        tree( len * fracDown, fracDown, gamma );
        backward (len);

        // 4) at start position, reset left for other calls
        left (gamma);
        backward (len);

        // Only branches of length 80 and 48 refresh the display; with auto-update off, smaller
        // ones appear at the next refresh.
        if (len > 30)
            updateDisplay();
    }
}
