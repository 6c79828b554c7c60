import com.melletor.jurtle.Console;
import com.melletor.jurtle.Turtle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Random;

import javax.swing.JPanel;

public class Swarm extends Turtle
{
    public void runTurtle()
    {
        hideTurtle();
        Console.print("How many Turtle objects would you like to create? ");
        int n = Console.readInt();
        Console.println("Click mouse to double width, Shift-Click to halve width, Control-Click to toggle Pen/Erase Mode.");
        // create and run the Turtle objects
        for (int i=0; i < n; i++)
        {
            // Each chaser runs on its own via start(); an entered n of zero or less creates none.
            new MouseChaser().start();
        }
        waitForStop();
    }

    private class MouseChaser extends Turtle
    {
        /**
         * Each chaser has its own Random, so chasers wander independently.
         */
        private Random rnd = new Random();

        public void runTurtle()
        {
            // locate a starting position
            Dimension dim = getDisplaySize();
            int xStart = rnd.nextInt(dim.width),
                    yStart = rnd.nextInt(dim.height),
                    hueStep = 0;
            penUp();
            setPosition(xStart, yStart);
            penDown();
            setPenColor(Color.blue);
            // this listener will keep our currentMouse info up-to-date
            // during runTurtle.
            JPanel disp = getDisplay();
            // These callbacks run as mouse events arrive and only set fields; the loop below reads
            // them on each chaseMouse call.
            disp.addMouseMotionListener
                    (new MouseMotionAdapter()
            {
                public void mouseMoved(MouseEvent e)
                {
                    currentMouse = e.getPoint();
                    return;
                }
            });
            disp.addMouseListener
                    (new MouseAdapter()
            {
                public void mousePressed(MouseEvent e)
                {
                    // The click flags are set and read under the chaser's lock, so a click is
                    // handled whole and only once.
                    synchronized (MouseChaser.this)
                    {
                        MousePressOccured = true;
                        shiftKeyDown = e.isShiftDown();
                        controlKeyDown = e.isControlDown();
                    }
                }
            });

            while (true)
            {
                pause(50);
                chaseMouse();
                if (penMode == PEN_PAINT_MODE)
                    setPenColor(Color.getHSBColor((float) ((hueStep++) % 50) / 50, 1f, 1f));
                else
                    setPenColor(getDisplayColor());
            }
        }

        /** Chase the mouse cursor.
         *
         *  Constraints:
         *
         *  1. The turtle is heading generally toward the mouse's position, at any
         *  given point in time.
         *
         *  2. The turtle doesn't move except in small increments,
         *  to give the impression of a more 'organic' kind of movement.
         *
         *  3. Every few steps the turtle picks a new random offset and step fraction.
         */
        public void chaseMouse()
        {
            // don't do anything till the users moves the mouse into our window.
            if (currentMouse == null)
                return;

            // if the mouse was clicked, process it
            synchronized (this)
            {
                if (MousePressOccured)
                {
                    // Plain click doubles the width, shift halves it, control toggles pen mode;
                    // shift plus control does both.
                    if (!shiftKeyDown && !controlKeyDown)
                        processNoKeys();
                    else if (shiftKeyDown && !controlKeyDown)
                    {
                        processShiftKey();
                        shiftKeyDown = false;
                    }
                    else if (controlKeyDown && !shiftKeyDown)
                    {
                        processControlKey();
                        controlKeyDown = false;
                    }
                    else if (controlKeyDown && shiftKeyDown)
                    {
                        processShiftKey();
                        shiftKeyDown = false;
                        processControlKey();
                        controlKeyDown = false;
                    }
                    // penWidth stays a power of two from 1 to 512.
                    setPenWidth((int) penWidth);
                    // Cleared so each click is handled only once.
                    MousePressOccured = false;
                }
            }

            // accumulate the vector from start to goal (the mouse cursor)

            Point turtlepos = getPosition();

            // once the hover count runs out, choose new random variations
            if (hoverCnt-- <= 0)
            {
                // hoverCnt starts at 0, so the first call picks values, then new ones every 11
                // calls. With HOVER_DIAMETER 1, nextInt(1) is 0 and 1/2 is 0, so both offsets stay
                // 0.
                offX = rnd.nextInt(HOVER_DIAMETER) - HOVER_DIAMETER / 2;
                offY = rnd.nextInt(HOVER_DIAMETER) - HOVER_DIAMETER / 2;
                // fwdFrac falls in [0.1, 0.5).
                fwdFrac = MIN_FORWARD_FRAC + rnd.nextFloat() * (MAX_FORWARD_FRAC - MIN_FORWARD_FRAC);
                hoverCnt = HOVER_CNT_INIT;
            }

            // dx and dy form the vector from the turtle to the mouse plus the random offset.
            double
                dx = (currentMouse.x - turtlepos.x) + offX,
                dy = (currentMouse.y - turtlepos.y) + offY,
                ffrac,len,ang;  // the off- and fwd- fractional values
            // are intended to allow the turtle to behave randomly.

            if ((dx == 0) && (dy == 0))
                return;

            // figure out the angle (in radians) for use in setHeading(d)
            // first, get arctan(dy/dx) -- special treatment for dx == 0
            if (dx == 0)
                ang = (dy < 0) ? 0 : Math.PI;
            else
                ang = Math.atan(dy / dx) + Math.PI / 2;  // shift by a quarter turn to get a turtle heading
            // now set-up for obtuse angles, too.
            if (dx < 0)  // if dx < 0, the user wants us to go (generally) left, not right
                ang += Math.PI;
            // The mapping gives heading 0 toward smaller y, 90 toward larger x, 180 toward larger
            // y and 270 toward smaller x; dx 10, dy 10 gives atan(1) + pi/2 = 3pi/4, i.e. 135
            // degrees.
            setHeading(radiansToDegrees(ang));
            ffrac = fwdFrac;  // 1. computing movement
            // With dx 30, dy 40 and fwdFrac 0.5, the distance is 50 and the step is 25.
            len = ffrac * Math.sqrt(dx * dx + dy * dy);
            // Moves of half a pixel or less are skipped, so the turtle settles near the goal.
            if (len > 0.5)
                forward(len);
        }

        private double radiansToDegrees(double a)
        {
            // Degrees are a * 360 / (2 * pi); pi/2 gives 90.
            return 360/* d/circle*/ * a/* r */ / (/* pi r/180 d */ 2 * Math.PI);
        }

        private boolean isPenPaint()
        {
            return penMode == PEN_PAINT_MODE;
        }

        private void updateStatus()
        {
            String s = isPenPaint() ?
                    ("Paint") : ("Erase");
        }

        private void togglePaintMode()
        {
            if (isPenPaint())
            {
                penMode = PEN_ERASE_MODE;
                updateStatus();
                return;
            }
            penMode = PEN_PAINT_MODE;
            updateStatus();
        }

        private void processNoKeys()
        {
            // From 256 the width doubles to 512; at 512 further doubling is refused.
            if (penWidth < 512)
            {
                penWidth *= 2;
                updateStatus();
            }
            else
                Console.println("Pen width cannot exceed 512 pixels. Use shift-click to reduce width.");

        }

        private void processControlKey()
        {
            togglePaintMode();
        }

        private void processShiftKey()
        {
            // Integer halving from 512 reaches 1 and stops there.
            if (penWidth > 1)
            {
                penWidth /= 2;
                updateStatus();
            }
            else
                Console.println("Pen width cannot be made less than 1 pixel. Click mouse to double pen width.");

            shiftKeyDown = false;
        }

        int hoverCnt,offX,offY;
        double fwdFrac;
        private boolean
            MousePressOccured = false;
        private int
            penWidth = 1;
        private boolean
            shiftKeyDown,
            controlKeyDown = false;
        private int
            penMode = PEN_PAINT_MODE;

        /**
         * Stays null until the first mouse move, and chaseMouse does nothing until then.
         */
        private Point currentMouse;
        private static final int /* penMode mode = */ PEN_ERASE_MODE = 0,
                PEN_PAINT_MODE = 1,
                HOVER_CNT_INIT = 10,// max # steps before a turtle hop
                HOVER_DIAMETER = 1;  // the turtle may wander up this far on
        // an axis per "hover" interval
        // (and down this far as well).

        // offX is the +/- random x-coord variation for walking toward mouse
        // offY is the +/- random y-coord variation (etc)
        private static final double
            MIN_FORWARD_FRAC = 0.1,  // % of distance to goal travelled in 1 step
            MAX_FORWARD_FRAC = 0.5;  // (these above fracs make the
        // animation more 'organic' and lifelike)
        private static final boolean
            debug = false;
    }
}
