/*
 * Runs small turtle programs through the window and checks what they draw pixel by pixel, what
 * they print to the console and the window's state afterwards. startTurtle writes a folder with
 * one class whose runTurtle holds the given body, opens it and runs it; runTurtle also waits for
 * the run to end and returns the display whose image the checks read. In the checks, coordinates
 * are display pixels with y growing downwards, so a smaller y is higher up.
 */
package com.melletor.jurtle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

/**
 * Turtle programs run through the window's Run command, which compiles them and starts them in
 * Display.runClass; what they draw is read back from the display's image.
 */
public class TurtleIT {

    /** Writes a turtle class whose runTurtle has the body, opens it and chooses Run. */
    private static void startTurtle(String name, String body) throws Exception {
        // The body is pasted inside runTurtle, so it can call Turtle's methods unqualified and use
        // Color through the import.
        File dir = Gui.folder(name + ".java",
            "import com.melletor.jurtle.*;\nimport java.awt.Color;\n"
            + "public class " + name + " extends Turtle {\n"
            + "    public void runTurtle() {\n" + body + "\n    }\n}\n");
        Gui.open(dir, name);
        Gui.run();
    }

    private static Display runTurtle(String name, String body) throws Exception {
        startTurtle(name, body);
        // The display is fetched only after the run has finished, so its image holds the complete
        // drawing.
        Gui.waitForFinish();
        return Gui.window().displayPane.getDisplay();
    }

    private static int pixel(Display display, int x, int y) {
        // The mask drops the alpha byte, leaving 0xRRGGBB for comparison with values such as
        // 0xff0000.
        return display.image.getRGB(x, y) & 0xffffff;
    }

    @Test
    public void drawsWithThePenDownOnly() throws Exception {
        // Trace: heading 90 moves along x, so forward(100) from (20,20) draws red to (120,20),
        // covering (70,20) and (119,20). The pen-up move along y=50 leaves (70,50) white. With the
        // pen down, setPosition draws from (120,50) to (20,80) and then along y=80. right(90)
        // gives heading 180, and backward(40) draws from (120,80) to (120,40), passing through
        // (120,60).
        Display display = runTurtle("Lines",
            "setAutoUpdatePause(0); setPenColor(Color.red); setPenWidth(3);\n"
            + "penUp(); setPosition(20, 20); penDown(); setHeading(90); forward(100);\n"
            + "penUp(); setPosition(20, 50); forward(100);\n"
            + "penDown(); setPosition(20, 80); setPosition(120, 80); right(90); backward(40);");
        assertEquals(0xff0000, pixel(display, 70, 20));
        assertEquals(0xff0000, pixel(display, 119, 20));
        assertEquals(0xffffff, pixel(display, 70, 50));
        // setPosition draws too while the pen is down; heading 180 backward goes up.
        assertEquals(0xff0000, pixel(display, 70, 80));
        assertEquals(0xff0000, pixel(display, 120, 60));
        // The point (70,30) lies on none of those lines.
        assertEquals(0xffffff, pixel(display, 70, 30));
    }

    @Test
    public void penEraseWipesALine() throws Exception {
        // The blue line runs from (20,20) to (120,20), then down to (120,60). Erasing back up to
        // (120,20) paints the yellow display colour over the vertical part, so (120,40) is yellow
        // while (70,20) stays blue.
        Display display = runTurtle("Eraser",
            "setAutoUpdatePause(0); setDisplayColor(Color.yellow); setPenColor(Color.blue);\n"
            + "penUp(); setPosition(20, 20); penDown(); setPosition(120, 20);\n"
            + "setPosition(120, 60); penErase(); setPosition(120, 20);");
        assertEquals(0x0000ff, pixel(display, 70, 20));
        assertEquals(0xffff00, pixel(display, 120, 40));
    }

    @Test
    public void aTurtleRunAfterAMainRunDrawsInTheDisplayShowingAgain() throws Exception {
        Gui.open(Gui.folder("Plain.java", "public class Plain {\n"
            + "    public static void main(String[] args) {}\n}\n"), "Plain");
        Gui.run();
        Gui.waitForFinish();
        // A run with only a main method leaves the display at zero height.
        assertEquals(0, Gui.window().displayPane.getDisplay().getHeight());
        Display display = runTurtle("Dot", "setAutoUpdatePause(0); setPenColor(Color.red); forward(20);");
        assertTrue(display.getHeight() > 0);
        // The turtle starts at the display's centre and forward(20) goes up, so the point 10
        // pixels above the centre lies on its line.
        assertEquals(0xff0000, pixel(display, display.getWidth() / 2, display.getHeight() / 2 - 10));
    }

    @Test
    public void setDisplayColorClearsTheDrawing() throws Exception {
        // A line is drawn first and setDisplayColor(Color.green) is called afterwards. Sampling
        // every seventh pixel in each direction, the whole image must be green, and the display's
        // background must be green too.
        Display display = runTurtle("Green",
            "setAutoUpdatePause(0); penUp(); setPosition(10, 10); penDown(); setPosition(100, 10);\n"
            + "setDisplayColor(Color.green);");
        BufferedImage image = display.image;
        for (int x = 0; x < image.getWidth(); x += 7) {
            for (int y = 0; y < image.getHeight(); y += 7) {
                assertEquals(0x00ff00, image.getRGB(x, y) & 0xffffff);
            }
        }
        assertEquals(Color.green, display.getBackground());
    }

    @Test
    public void runIsFinishedWhenItsLastTurtleEnds() throws Exception {
        // The Pair that the window runs has 1 step and starts a second Pair of 20 steps, so the
        // first turtle has far less to do than the one it started.
        File dir = Gui.folder("Pair.java",
            "import com.melletor.jurtle.*;\n"
            + "public class Pair extends Turtle {\n"
            + "    private final int steps;\n"
            + "    public Pair() { this(1); }\n"
            + "    Pair(int steps) { this.steps = steps; }\n"
            + "    public void runTurtle() {\n"
            + "        if (steps == 1) { new Pair(20).start(); }\n"
            + "        for (int i = 0; i < steps; i++) { forward(1); }\n"
            + "        Console.println(\"done \" + steps);\n"
            + "    }\n}\n");
        Gui.open(dir, "Pair");
        Gui.run();
        Gui.waitForFinish();
        String console = Gui.console();
        // Reported once, after both turtles have ended.
        assertTrue(console, console.indexOf("done 20") < console.indexOf("Execution finished."));
        assertEquals(console.indexOf("Execution finished."), console.lastIndexOf("Execution finished."));
        // Afterwards the window reports no run in progress.
        assertFalse(Gui.call(() -> Gui.window().isRunning()));
    }

    @Test
    public void stopEndsATurtleThatNeverReturns() throws Exception {
        startTurtle("Forever",
            "try { while (true) { right(1); } } finally { Console.println(\"ending\"); forward(1); }");
        Jurtle jurtle = Gui.window();
        Gui.waitFor("the turtle to run", () -> jurtle.displayPane.getDisplay().isAnyRunning());
        Gui.menu("Stop");
        Gui.waitForFinish();
        // waitForFinish alone is not enough here: the test also waits for isRunning to turn false,
        // then checks that the editor is editable again.
        Gui.waitFor("the turtle to end", () -> !jurtle.isRunning());
        assertTrue(Gui.call(() -> jurtle.getSourceEditor().isEditable()));
        // The menus show the run as over once the stopped turtle has ended.
        assertTrue(Gui.call(Gui.item("Run")::isEnabled));
    }

    @Test
    public void readIntAsksAgainUntilAWholeNumberIsTyped() throws Exception {
        // readInt's result is doubled, so the answer 21 prints "twice 42".
        startTurtle("Doubler", "Console.println(\"twice \" + 2 * Console.readInt());");
        Jurtle jurtle = Gui.window();
        Gui.waitFor("the turtle to run", () -> jurtle.displayPane.getDisplay().isAnyRunning());
        // "many" is not a whole number, so it must bring the complaint instead of ending the read.
        Gui.typeIntoConsole("many");
        Gui.waitFor("the question again", () -> jurtle.displayPane.console.getText().contains("not a whole number"));
        // A leading space before the digits is accepted.
        Gui.typeIntoConsole(" 21");
        Gui.waitForFinish();
        assertTrue(Gui.console().contains("twice 42"));
    }
}
