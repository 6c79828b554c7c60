/*
 * Starter applet whose paint draws its own class name on screen.
 */
import java.applet.Applet;
import java.awt.Graphics;

/** $ClassName$ */
public class $ClassName$ extends Applet
{
    public void paint (Graphics g)
    {
        g.drawString ("$ClassName$", 20, 20);
    }
}
