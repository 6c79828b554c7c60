/*
 * Starter turtle class whose runTurtle moves forward 100; it has no main.
 */
import com.melletor.jurtle.Turtle;

/** $ClassName$ */
public class $ClassName$ extends Turtle
{
    public void runTurtle ()
    {
        forward (100);
    }
}
