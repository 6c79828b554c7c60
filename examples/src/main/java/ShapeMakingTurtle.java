import com.melletor.jurtle.Turtle;

import java.awt.Color;

/** Demonstrate a turtle that turns to draw complex shapes. */
public class ShapeMakingTurtle extends Turtle
{
    /** Draw three figures - a square, an equilateral triangle and a circle, with some intermediate processing
     * to move to the correct location.
     *
     * The local methods drawSquare(...), drawTriangle(...) and drawCircle(...) each invoke drawPolygon(...) with
     * arguments typical for the polygon.
     *
     * */
    public void runTurtle ()
    {
        setAutoUpdate (false);  // for better performance and minimize flickers
        penUp();
        backward(200);
        left(90);
        forward(100);
        penDown();

        setPenWidth (2);
        setPenColor (Color.red);
        drawSquare (200);

        penUp();
        setHeading (0);
        forward(200);
        left(90);
        forward(100);
        penDown();

        setPenColor (Color.blue);
        drawTriangle (200);

        setAutoUpdatePause (0);
        setPenColor (Color.green);
        // A side length of 1 with 360 one-degree turns traces a near-circle about 360 pixels
        // round.
        drawCircle (1);
        hideTurtle();
    }

    /**
     * Draw a regular polygon with the given side length and number of sides,
     * updating the display periodically while drawing.
     *
     * Afterwards the pen is lifted and the turtle moves forward by half a side.
     */
    private void drawPolygon(int length,int sides){
        // Integer division is exact for 3, 4 and 360 sides; a count that does not divide 360 would
        // leave the shape unclosed.
        int turnAngle = 360/sides;
        // Every polygon starts at heading 90 whatever the caller's heading was.
        setHeading(90);
        penDown();
        int numberDrawnSides=0,drawUpdate = 0;

        while(numberDrawnSides<sides)
        {
            forward(length);
            left(turnAngle);
            numberDrawnSides++;
            drawUpdate++;

            // sides/36 is 0 for the square and triangle, so they refresh after every side; the
            // circle's threshold of 10 refreshes every 11 sides.
            if(drawUpdate>(sides/36)){
                updateDisplay();
                pause(200);
                drawUpdate=0;
            }
        }
        penUp();
        forward(length/2);
    }
    private void drawSquare(int length){
        drawPolygon(length,4);
    }
    private void drawTriangle(int length){
        drawPolygon(length,3);
    }
    private void drawCircle(int length){
        drawPolygon(length,360);
    }
}
