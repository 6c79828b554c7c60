import com.melletor.jurtle.Turtle;

import java.awt.Dimension;

public class Tunnel extends Turtle
{
    public void runTurtle ()
    {
        hideTurtle();
        Dimension dim = getDisplaySize();
        // Each line joins a top-edge point to its mirror on the bottom
        // edge, every 10 pixels.
        for (int x=0; x <= dim.width; x += 10)
        {
            moveTo(x, 0);
            setPosition (dim.width - x, dim.height);
        }
        // Then each left-edge point to its mirror on the right edge.
        for (int y=0; y < dim.height; y += 10)
        {
            moveTo(0, y);
            setPosition (dim.width, dim.height - y);
        }
    }

    private void moveTo (int x, int y)
    {
        penUp();
        setPosition (x, y);
        penDown();
    }
}
