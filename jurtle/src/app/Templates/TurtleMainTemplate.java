/*
 * Starter turtle class that moves forward 100; main makes one and calls start.
 */
import com.melletor.jurtle.Turtle;

/** $ClassName$ */
public class $ClassName$ extends Turtle
{
    public void runTurtle ()
    {
        forward (100);
    }

    public static void main (String[] args)
    {
        new $ClassName$().start();
    }
}
