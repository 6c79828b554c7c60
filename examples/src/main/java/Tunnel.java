import com.melletor.jurtle.Turtle;

import java.awt.Dimension;

public class Tunnel extends Turtle
{
    public void runTurtle ()
    {
        hideTurtle();
        Dimension dim = getDisplaySize();
        // Here y is an x-coordinate: each line joins a top-edge point to its mirror on the bottom
        // edge, every 10 pixels.
        for (int y=0; y <= dim.width; y += 10)
        {
            moveTo(y, 0);
            setPosition (dim.width - y, dim.height);
        }
        // Here x is a y-coordinate on the left edge.
        for (int x=0; x < dim.height; x += 10)
        {
            moveTo(0, x);
            setPosition (dim.width, dim.height - x);
        }
    }

    private void moveTo (int x, int y)
    {
        penUp();
        setPosition (x, y);
        penDown();
    }
}
