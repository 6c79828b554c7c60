package com.melletor.jurtle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Line2D;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A turtle that draws on the display of the current run. User classes extend it and override
 * runTurtle, which start() runs in a thread of its own.
 * <P>
 * Coordinates are the display's pixels with y growing downward. The heading is in degrees: 0
 * points toward smaller y, 90 toward larger x, 180 toward larger y and 270 toward smaller x.
 */
public class Turtle {
    /**
     * The display this turtle draws on; it is the display of the run that made the turtle.
     */
    final Display display;
    /**
     * The thread running runTurtle, null until start() is called. Stop ends it with ThreadKiller.
     */
    Thread thread;
    private volatile boolean running;
    private double x;
    private double y;
    private double heading;
    private boolean penDown = true;
    private boolean erasing;
    private boolean visible = true;
    private boolean autoUpdate = true;
    private int autoUpdatePause = 10;
    private int penWidth = 1;
    private Color penColor = Color.black;

    public Turtle() {
        display = Jurtle.instance.displayPane.getDisplay();
        display.turtles.addElement(this);
        moveHome();
    }

    /**
     * Override this with what the turtle does. start() runs it in a thread of its own.
     */
    public void runTurtle() {
    }

    /**
     * Runs runTurtle in a new thread. When the last running turtle of the display ends, the run
     * is reported finished.
     */
    public final void start() {
        running = true;
        thread = new Thread(new Runnable() {
            public final void run() {
                runThread();
            }
        }, "Turtle " + getClass().getName());
        thread.start();
    }

    private void runThread() {
        try {
            runTurtle();
        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable t) {
            // Shown in the run's console, like any other output of the program.
            t.printStackTrace();
        } finally {
            boolean last;
            synchronized (display.turtles) {
                running = false;
                last = !display.isAnyRunning();
            }
            // A turtle of an earlier run does not end the current one.
            if (last && Jurtle.instance.displayPane.getDisplay() == display) {
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        Jurtle.instance.runFinished();
                    }
                });
            }
        }
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * Holds the calling turtle until the run is stopped.
     */
    public final void waitForStop() {
        synchronized (this) {
            while (true) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public final void pause(int ms) {
        JurtleUtils.sleep(ms);
    }

    // Moving and turning

    public final void forward(double distance) {
        double radians = Math.toRadians(heading);
        moveTo(x + distance * Math.sin(radians), y - distance * Math.cos(radians));
    }

    public final void backward(double distance) {
        forward(-distance);
    }

    public final void left(double degrees) {
        setHeading(heading - degrees);
    }

    public final void right(double degrees) {
        setHeading(heading + degrees);
    }

    public final void setHeading(double degrees) {
        heading = degrees;
        changed();
    }

    public final void setPosition(double newX, double newY) {
        moveTo(newX, newY);
    }

    public final Point getPosition() {
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /**
     * Back to the centre of the display, heading 0, without drawing.
     */
    public final void home() {
        moveHome();
        changed();
    }

    private void moveHome() {
        Dimension size = display.getSize();
        x = size.width / 2;
        y = size.height / 2;
        heading = 0;
    }

    /**
     * Moves to the point, drawing a line on the way while the pen is down.
     */
    private void moveTo(double newX, double newY) {
        if (penDown) {
            Graphics2D g2 = (Graphics2D) display.graphics;
            synchronized (g2) {
                g2.setColor(erasing ? display.getBackground() : penColor);
                g2.setStroke(new BasicStroke(penWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(new Line2D.Double(x, y, newX, newY));
            }
        }
        x = newX;
        y = newY;
        changed();
    }

    // The pen

    public final void penUp() {
        penDown = false;
    }

    public final void penDown() {
        penDown = true;
        erasing = false;
    }

    /**
     * Puts the pen down in the display's colour, so moves wipe out what they cross.
     */
    public final void penErase() {
        penDown = true;
        erasing = true;
    }

    public final void setPenColor(Color color) {
        penColor = color;
    }

    public final Color getPenColor() {
        return penColor;
    }

    public final void setPenWidth(int width) {
        penWidth = width;
    }

    // The display

    /**
     * Clears the display to the colour.
     */
    public final void setDisplayColor(Color color) {
        display.setBackground(color);
        changed();
    }

    public final Color getDisplayColor() {
        return display.getBackground();
    }

    public final Dimension getDisplaySize() {
        return display.getSize();
    }

    public final JPanel getDisplay() {
        return display;
    }

    // Showing the turtle

    public final void hideTurtle() {
        visible = false;
        changed();
    }

    public final void showTurtle() {
        visible = true;
        changed();
    }

    public final boolean isVisible() {
        return visible;
    }

    /**
     * Draws the turtle as a small triangle at its position pointing along its heading. The
     * display calls this for each visible turtle after drawing the picture.
     */
    public void paintTurtle(Graphics g) {
        Polygon shape = new Polygon();
        addCorner(shape, 0, 12);
        addCorner(shape, 140, 8);
        addCorner(shape, -140, 8);
        g.setColor(penColor);
        g.fillPolygon(shape);
        g.setColor(Color.black);
        g.drawPolygon(shape);
    }

    private void addCorner(Polygon shape, double turn, double distance) {
        double radians = Math.toRadians(heading + turn);
        shape.addPoint((int) Math.round(x + distance * Math.sin(radians)),
                (int) Math.round(y - distance * Math.cos(radians)));
    }

    // Updating the display

    public final void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public final void setAutoUpdatePause(int ms) {
        autoUpdatePause = ms;
    }

    /**
     * Repaints the display and waits until it has painted. A display that is not showing never
     * paints, so the wait is bounded.
     */
    public final void updateDisplay() {
        synchronized (display) {
            display.repaint();
            if (display.isShowing()) {
                try {
                    display.wait(500);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Called after each change that shows: with automatic update on, repaints and pauses.
     */
    private void changed() {
        if (autoUpdate) {
            display.repaint();
            pause(autoUpdatePause);
        }
    }
}
