/*
 * Stand-in for a printer, a device this machine lacks: a print service lookup, registered in
 * META-INF/services/javax.print.PrintServiceLookup, that offers one print service, "Jurtle Page
 * Printer", taking the program's pages (the SERVICE_FORMATTED PAGEABLE and PRINTABLE flavours).
 * With this jar on the class path, the JDK's print dialog lists it and PrinterJob.print() hands it
 * the pages. Each page is drawn with its PageFormat into a white image of the page's size and
 * written as a PNG file, print-TIME-page-N.png, into the folder named by the system property
 * printFolder (the system's temporary folder when unset). Only the members that the JDK's print
 * path calls do work; the rest give the plainest answers the interfaces allow.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public final class Printer extends PrintServiceLookup implements PrintService {
    private static final DocFlavor[] FLAVORS = {
        DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE };
    private static final Printer SERVICE = new Printer();

    // The lookup

    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return flavor == null || SERVICE.isDocFlavorSupported(flavor)
            ? new PrintService[] { SERVICE } : new PrintService[0];
    }

    public PrintService[] getPrintServices() {
        return new PrintService[] { SERVICE };
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    public PrintService getDefaultPrintService() {
        return SERVICE;
    }

    // The service

    public String getName() {
        return "Jurtle Page Printer";
    }

    public DocPrintJob createPrintJob() {
        return new Job();
    }

    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return FLAVORS[0].equals(flavor) || FLAVORS[1].equals(flavor);
    }

    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public PrintServiceAttributeSet getAttributes() {
        return new HashPrintServiceAttributeSet();
    }

    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return null;
    }

    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[0];
    }

    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return false;
    }

    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return null;
    }

    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor,
            AttributeSet attributes) {
        return null;
    }

    public boolean isAttributeValueSupported(Attribute value, DocFlavor flavor, AttributeSet attributes) {
        return false;
    }

    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }

    public String toString() {
        return getName();
    }

    /** Draws each page it is handed into an image and writes the image to a PNG file. */
    private final class Job implements DocPrintJob {
        public PrintService getPrintService() {
            return SERVICE;
        }

        public PrintJobAttributeSet getAttributes() {
            return new HashPrintJobAttributeSet();
        }

        public void addPrintJobListener(PrintJobListener listener) {
        }

        public void removePrintJobListener(PrintJobListener listener) {
        }

        public void addPrintJobAttributeListener(PrintJobAttributeListener listener,
                PrintJobAttributeSet attributes) {
        }

        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }

        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
            try {
                Object data = doc.getPrintData();
                Pageable pageable = data instanceof Pageable ? (Pageable) data : null;
                int pages = pageable == null ? Pageable.UNKNOWN_NUMBER_OF_PAGES : pageable.getNumberOfPages();
                File folder = new File(System.getProperty("printFolder", System.getProperty("java.io.tmpdir")));
                String name = "print-" + System.currentTimeMillis() + "-page-";
                for (int page = 0; pages == Pageable.UNKNOWN_NUMBER_OF_PAGES || page < pages; page++) {
                    PageFormat format = pageable == null ? new PageFormat() : pageable.getPageFormat(page);
                    Printable printable = pageable == null ? (Printable) data : pageable.getPrintable(page);
                    BufferedImage image = new BufferedImage((int) Math.ceil(format.getWidth()),
                        (int) Math.ceil(format.getHeight()), BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics = image.createGraphics();
                    graphics.setColor(Color.white);
                    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                    // As the JDK's printer jobs do, the page's graphics start clipped to the
                    // page format's imageable area, in black.
                    graphics.setClip(new Rectangle2D.Double(format.getImageableX(),
                        format.getImageableY(), format.getImageableWidth(), format.getImageableHeight()));
                    graphics.setColor(Color.black);
                    int answer = printable.print(graphics, format, page);
                    graphics.dispose();
                    if (answer == Printable.NO_SUCH_PAGE) {
                        break;
                    }
                    ImageIO.write(image, "png", new File(folder, name + (page + 1) + ".png"));
                }
            } catch (Exception e) {
                throw new PrintException(e);
            }
        }
    }
}
