/*
 * Prints one trace line for each call to sum, then the total, which is 55.
 */
import com.melletor.jurtle.Console;
import com.melletor.jurtle.Turtle;

/** This class illustrates recursion.  It displays 10 + 9 + 8 + ... + 1 + 0 to Console. */
public class Recurse extends Turtle
{
    public void runTurtle ()
    {
        Console.println("The sum is " + sum(10));
    }

    private int sum( int n )
    {
        Console.println("sum (" + n + ") called");
        // This base case ends the recursion, so sum(2) = 2 + 1 + 0 = 3.
        if (n == 0)
            return n;
        else
            return n + sum(n-1);
    }

}
