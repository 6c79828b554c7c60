import com.melletor.jurtle.Turtle;

import java.awt.Color;

/** Fill the screen with colors */
public class ScreenFill extends Turtle
{
    public void runTurtle ()
    {
        hideTurtle();  // for performance (and clarity), turtle is not shown in this example
        setAutoUpdatePause (1);  // minimum possible pause = (maximum) fast as possible
        // Steps the hue in 360 one-degree increments; h/360f keeps the HSB hue argument in [0, 1).
        for (int h = 0; h < 360; h++)
        {
            setDisplayColor (Color.getHSBColor (h/360f, 1f, 1f));
        }
    }
}
