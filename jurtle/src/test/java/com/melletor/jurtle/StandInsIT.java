/*
 * Exercises the window's jobs that hand work to outside programs or a network server: javadoc, an
 * applet page, the lejosc and lejos tools under LEJOS_HOME, the update check, dropped files and
 * links, printing and the license dialog. Network jobs reach a local HttpServer started by serve,
 * and the JVM-wide proxy properties route plain HTTP through it; the @After method stops any
 * server still held in the server field. Printing goes to the stubs Printer, which writes each
 * page as a PNG into the folder named by the printFolder property, so darkInBand checks page
 * contents by scanning those images.
 */
package com.melletor.jurtle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.UpdateServer;

/**
 * The jobs that end in another program or a server, run on the stand-ins in stubs/.
 */
public class StandInsIT {
    /**
     * Set by serve. A test that stops the server itself sets this to null, so stopServer does not
     * stop it a second time.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Wraps Gui.read so that its checked exceptions surface as unchecked ones.
     */
    private static String read(File file) {
        try {
            return Gui.read(file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Serves the folder through the proxy settings, as for www.updates.example. */
    private void serve(File folder) throws Exception {
        // Port 0 lets the server bind any free port, and the actual port is read back from its
        // address for the proxy setting. The proxy properties are JVM-wide and stay set after the
        // test, so later HTTP connections made through the JDK's URL classes are sent to this port
        // whatever host they name.
        server = UpdateServer.start(0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Test
    public void makeJavadocWritesTheIndexAndShowsIt() throws Exception {
        // Noisy's warnings fill more than a pipe's buffer on javadoc's error output.
        StringBuilder noisy = new StringBuilder("public class Noisy {\n");
        // Each of the 150 methods carries a trailing line comment of 1000 x's, which makes
        // Noisy.java roughly 150 kilobytes.
        for (int i = 0; i < 150; i++) {
            noisy.append("    public void m").append(i).append("() {} // ").append("x".repeat(1000)).append('\n');
        }
        File dir = Gui.folder("Doc.java", "/** A documented class. */\npublic class Doc {\n"
            + "    /** Does it. */\n    public void it() {}\n}\n", "Noisy.java", noisy.append("}\n").toString());
        Gui.open(dir, "Doc");
        Gui.menu("Make Javadoc");
        // Success shows as the browser being pointed at javadoc/index.html inside the source
        // folder; after that, Doc.html must contain the class comment.
        Gui.waitForBrowser("file:///" + dir.getPath() + "/javadoc/index.html");
        assertTrue(read(new File(dir, "javadoc/Doc.html")).contains("A documented class."));
    }

    @Test
    public void appletRunWritesItsPageAndShowsIt() throws Exception {
        File dir = Gui.folder("Hello.java", "public class Hello extends java.applet.Applet {}\n");
        Gui.open(dir, "Hello");
        Gui.run();
        Window dialog = Gui.dialog("Applet Parameters");
        Gui.edt(() -> {
            // The two fields take the width and the height, and the text area takes one name=value
            // parameter per line.
            Gui.all(dialog, JTextField.class).get(0).setText("200");
            Gui.all(dialog, JTextField.class).get(1).setText("100");
            Gui.all(dialog, JTextArea.class).get(0).setText("speed=5\ncolour=red");
        });
        Gui.click(dialog, "Browser");
        Gui.click(dialog, "Run Applet");
        Gui.waitForBrowser("file:///" + dir.getPath() + "/Hello.html");
        String page = read(new File(dir, "Hello.html"));
        // Width 200 and height 100 appear in the APPLET tag. Each parameter line becomes a PARAM
        // tag, with the name and value split at the equals sign, in the order typed.
        assertTrue(page, page.contains("<APPLET CODE=\"Hello.class\" width=200 height=100 >"));
        assertTrue(page, page.contains("<PARAM NAME = speed  VALUE = 5>\n<PARAM NAME = colour  VALUE = red>"));
        Gui.waitForFinish();
        // The next run offers the saved size and writes it again.
        Gui.run();
        // The dialog is accepted untouched, so the size in the rewritten page can only come from
        // the values saved on the first run.
        Gui.click(Gui.dialog("Applet Parameters"), "Run Applet");
        Gui.waitForFinish();
        page = read(new File(dir, "Hello.html"));
        assertTrue(page, page.contains("width=200 height=100 >"));
    }

    @Test
    public void lejosCompilesWithLejoscAndRunsWithLejos() throws Exception {
        File dir = Gui.folder("Robot.java", "public class Robot {\n    public static void main(String[] args) {}\n}\n");
        // These are the shared user preferences, which is why the finally block puts them back for
        // later tests.
        Preferences prefs = Preferences.getUserPreferences();
        prefs.putBoolean("enableLejos", true);
        // LEJOS_HOME points at the stubs/lejos folder beside the project.
        prefs.putString("LEJOS_HOME", new File("../stubs/lejos").getCanonicalPath());
        // Only lejosc, which finds javac itself, can compile with this compiler path.
        prefs.putString("compilerPath", "/nonexistent/javac");
        Jurtle jurtle = Gui.window();
        try {
            Gui.edt(jurtle::updateMenus);
            Gui.open(dir, "Robot");
            Gui.menu("Use LeJOS");
            // The toggle is checked through the menu item and also through the stored useLejos
            // flag.
            Gui.waitFor("LeJOS in use", () -> jurtle.lejosToggle.isSelected());
            assertTrue(prefs.getBoolean("useLejos"));
            Gui.run();
            Gui.waitForFinish();
            assertTrue(new File(dir, "Robot.class").exists());
            // Robot.class must exist, and the console must carry the lejos tool's message naming
            // the class and the port, so both the compile and the run went through the LeJOS path.
            assertTrue(Gui.console(), Gui.console().contains("lejos: would download Robot to the RCX on port usb"));
        } finally {
            // This runs even when an assertion fails: the compiler path is removed, LeJOS is
            // disabled and the toggle is cleared, then the menus are rebuilt from those settings.
            prefs.remove("compilerPath");
            prefs.putBoolean("enableLejos", false);
            Gui.edt(() -> {
                jurtle.lejosToggle.setSelected(false);
                jurtle.updateMenus();
            });
        }
    }

    @Test
    public void checkForNewerVersionFindsTheReleaseOrSaysTheConnectionFailed() throws Exception {
        Gui.window();
        serve(new File("../stubs/web"));
        Gui.menu("Check for Newer Version");
        // With the server up, the answer lists the release file found on it, and No declines it.
        Gui.answer("[Jurtle_1.9.0.zip]", "No");
        // Stopping the server and nulling the field makes the next check fail to connect, and
        // keeps stopServer from stopping it again.
        server.stop(0);
        server = null;
        Gui.menu("Check for Newer Version");
        Gui.answer("Unable to establish a connection", "OK");
    }

    private static Transferable files(File file) {
        // Offers only the Java file-list flavour, holding just the one file; getTransferData
        // ignores the flavour it is asked for.
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(file);
            }
        };
    }

    private static void drop(Transferable transferable) throws Exception {
        Jurtle jurtle = Gui.window();
        // invokeLater returns at once, so the test thread is free to answer the dialogs that the
        // drop opens.
        SwingUtilities.invokeLater(() ->
            jurtle.fileList.getTransferHandler().importData(jurtle.fileList, transferable));
    }

    @Test
    public void droppedFoldersFilesAndLinksAreCopiedLoadedOrDownloaded() throws Exception {
        File current = Gui.folder("Main.java", "class Main {}\n");
        Jurtle jurtle = Gui.window();
        Gui.edt(() -> jurtle.loadDirectory(current.getPath()));

        // Dropping a folder offers to copy it; after Copy, the folder lands inside the current
        // directory under its own name.
        File shapes = Gui.folder("Square.java", "class Square {}\n");
        drop(files(shapes));
        Gui.answer("copy the directory", "Copy");
        assertEquals("class Square {}\n", Gui.read(new File(current, shapes.getName() + "/Square.java")));

        File other = Gui.folder("Circle.java", "class Circle {}\n");
        drop(files(new File(other, "Circle.java")));
        // Select File loads the file where it lies instead of copying it: the current directory
        // becomes the file's folder and the class opens. Later downloads therefore land in other.
        Gui.answer("copy the file", "Select File");
        assertEquals(other.getPath(), jurtle.currentDirectory);
        assertEquals("Circle", Gui.call(jurtle::getSourceBaseName));

        File web = Gui.folder("Web.java", "class Web {}\n");
        // The archive holds one entry, shapes/Star.java, and no entry for the shapes folder
        // itself.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(web, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("shapes/Star.java"));
            zip.write("class Star {}\n".getBytes());
        }
        serve(web);
        // The dropped link is fetched through the proxy server, saved into the current directory
        // and opened.
        drop(new StringSelection("http://www.updates.example/Web.java"));
        Gui.waitFor("the download", () -> "Web".equals(jurtle.getSourceBaseName()));
        assertEquals("class Web {}\n", Gui.read(new File(other, "Web.java")));
        // A file in a folder that the archive lists no entry for is unzipped into that folder.
        drop(new StringSelection("http://www.updates.example/pack.zip"));
        Gui.answer("Unzip the file", "Yes");
        Gui.waitFor("the unzipped file", () -> new File(other, "shapes/Star.java").exists());
        // A link the server doesn't have is reported and leaves no file.
        drop(new StringSelection("http://www.updates.example/Missing.java"));
        Gui.answer("Unable to download", "OK");
        assertFalse(new File(other, "Missing.java").exists());
    }

    @Test
    public void aDroppedPageOffersOnlyItsOwnFiles() throws Exception {
        File current = Gui.folder();
        Jurtle jurtle = Gui.window();
        Gui.edt(() -> jurtle.loadDirectory(current.getPath()));
        // one.html links A.java and B.java; two.html links only C.java.
        serve(Gui.folder("one.html", "<A HREF=\"A.java\">A</A> <A HREF=\"B.java\">B</A>",
            "two.html", "<A HREF=\"C.java\">C</A>", "A.java", "class A {}\n", "B.java", "class B {}\n",
            "C.java", "class C {}\n"));
        drop(new StringSelection("http://www.updates.example/one.html"));
        // The dialog for one.html is recognised by B.java in its text and is closed with OK.
        Gui.answer("B.java", "OK");
        drop(new StringSelection("http://www.updates.example/two.html"));
        Window dialog = Gui.dialog("C.java");
        // The dialog for two.html must not list A.java, so the offers from the first page do not
        // carry over.
        assertFalse(Gui.call(() -> Gui.text(dialog)).contains("A.java"));
        Gui.click(dialog, "OK");
        // OK downloads C.java into the current directory.
        Gui.waitFor("the download", () -> new File(current, "C.java").exists());
        assertEquals("class C {}\n", Gui.read(new File(current, "C.java")));
    }

    @Test
    public void printSourceWritesEachPageWithItsText() throws Exception {
        // The 150 one-line fields push the source past one printed page, which the count check
        // below confirms.
        StringBuilder source = new StringBuilder("public class Long {\n");
        for (int i = 0; i < 150; i++) {
            source.append("    int field").append(i).append(" = ").append(i).append(";\n");
        }
        source.append("    public static void main(String[] args) {\n")
            .append("        for (int i = 1; i <= 80; i++) System.out.println(\"counting line \" + i);\n    }\n");
        File dir = Gui.folder("Long.java", source.append("}\n").toString());
        File pages = Gui.folder();
        // The stubs Printer writes its PNG pages into the folder named by printFolder, so each
        // group of print jobs is sent to a fresh folder.
        System.setProperty("printFolder", pages.getPath());
        Gui.open(dir, "Long");
        PageFormat format = PrinterJob.getPrinterJob().defaultPage();
        // The expected page count comes from SourcePrinter with the default page format, computed
        // through Gui.call. The printed files are then awaited until they number exactly that
        // count.
        int count = Gui.call(() -> new SourcePrinter(Gui.window().getSourceEditor()).getPageCount(format));
        assertTrue(count > 1);
        Gui.menu("Print Source...");
        Gui.answer("Print", "Print");
        Gui.waitFor("the pages", () -> pages.list().length == count);
        for (File page : pages.listFiles()) {
            // Every source page must have ink within the first 20 points of its imageable area, so
            // no page starts blank at the top.
            assertTrue(page.getName(), darkInBand(page, format, 0, 20));
        }
        // The error list prints through the console's printable, which draws within the page's clip.
        Gui.menu("Print Errors...");
        Gui.answer("Print", "Print");
        // Printing the errors adds exactly one more file to the same folder.
        Gui.waitFor("the page of errors", () -> pages.list().length == count + 1);
        // A console of two pages prints page 2's lines below its header, as within the imageable area.
        File consolePages = Gui.folder();
        System.setProperty("printFolder", consolePages.getPath());
        // Running Long prints its 80 counting lines to the console, which is printed next.
        Gui.run();
        Gui.waitForFinish();
        Gui.menu("Print...");
        Gui.answer("Which part of the Display", "Console");
        Gui.answer("Print", "Print");
        Gui.edt(() -> { }); // the print runs on the event thread once its dialog has closed
        assertTrue(consolePages.list().length >= 2);
        // The second page's file is picked by its -page-2.png suffix. The band from 28 to 48
        // points under the imageable top must be blank there.
        File second = consolePages.listFiles((folder, name) -> name.endsWith("-page-2.png"))[0];
        assertFalse(darkInBand(second, format, 28, 48));
    }

    /** Whether the printed page has a dark pixel across the imageable width, top to bottom points below its top. */
    private static boolean darkInBand(File page, PageFormat format, int top, int bottom) throws IOException {
        // The printer draws black on white at one pixel per point, so a blue byte under 128 marks
        // a dark pixel. Rows run from imageableY + top up to, but not including, imageableY +
        // bottom: with an imageable Y of 72, top 28 and bottom 48, rows 100 to 119 are scanned.
        BufferedImage image = ImageIO.read(page);
        boolean dark = false;
        for (int x = (int) format.getImageableX(); x < format.getImageableX() + format.getImageableWidth(); x++) {
            for (int y = (int) format.getImageableY() + top; y < format.getImageableY() + bottom; y++) {
                // OR-ing keeps the result true once any scanned pixel has been dark; the loops
                // still visit every pixel in the band.
                dark |= (image.getRGB(x, y) & 0xff) < 128;
            }
        }
        return dark;
    }

    @Test
    public void invalidLicenseStringIsRefused() throws Exception {
        Gui.window();
        // The license dialog is built through invokeLater, which leaves the test thread free to
        // drive it.
        SwingUtilities.invokeLater(LicenseManager::new);
        Window dialog = Gui.dialog("Jurtle License Information");
        // The third text field takes the license string.
        Gui.edt(() -> Gui.all(dialog, JTextField.class).get(2).setText("1234-5678-9abc"));
        Gui.click(dialog, "License");
        Gui.answer("Invalid license string.", "OK");
        // The license window is then answered with Not Yet.
        Gui.answer("Jurtle License Information", "Not Yet");
    }
}
