/*
 * Provides a panel that can copy its painted contents to the system clipboard as an image and
 * print itself as a single page. copyToClipboard paints the panel into a new screen-compatible
 * image and offers it through a one-flavour Transferable. print draws a two-line header with the
 * class name from Jurtle.instance and the current date and time. Below that header it draws the
 * panel, shrunk when needed so it fits the imageable area.
 */
package com.melletor.jurtle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JPanel;

public final class DisplayPrinter extends JPanel implements Printable {
    /**
     * Copy the display to the clipboard.
     * 
     */
    public final void copyToClipboard() {
        Dimension size = this.getSize();
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        GraphicsConfiguration config = device.getDefaultConfiguration();
        // The image is filled with the background colour first, so areas that paint leaves
        // untouched show the background.
        BufferedImage image = config.createCompatibleImage(size.width, size.height, Transparency.OPAQUE);
        Graphics graphics = image.getGraphics();
        graphics.setColor(getBackground());
        graphics.fillRect(0, 0, size.width, size.height);
        this.paint(graphics);
        
        // Only imageFlavor is offered, and each request returns the image captured at copy time
        // rather than the panel's state at paste time.
        Transferable transferable = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.imageFlavor };
            }
            
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }
            
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                if (!DataFlavor.imageFlavor.equals(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return image;
            }
        };
        // A null owner means no ownership-lost notice is delivered.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    }
    
    /**
     * Prints this panel on a single page, below a header with the class name and date.
     * 
     * @param graphics
     * @param pageFormat
     * @param pageIndex
     * 
     * @return Printable.PAGE_EXISTS or Printable.NO_SUCH_PAGE
     */
    public final int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // The top 50 units of the imageable area are kept for the header, 5 units are kept on the
        // right, and only page 0 exists.
        final int HEADER_ADJUST = 50;
        final int RIGHT_MARGIN = 5;
        final int PRINT_DEPTH = 1;
        
        Graphics2D g2d = (Graphics2D) graphics;
        double footerAdjust = 0, leftHMargin = 0;
        double rightHMargin = RIGHT_MARGIN;
        double availableHeight = pageFormat.getImageableHeight() - HEADER_ADJUST - footerAdjust;
        double availableWidth = pageFormat.getImageableWidth() - leftHMargin - rightHMargin;
        Dimension size = this.getSize();
        // For example, an imageable area of 468 by 648 and a 926 by 300 panel give 463 and 598
        // available, so hRatio is 0.5, vRatio is about 1.99, and the panel is drawn at half size.
        // A 400 by 300 panel gives a ratio of about 1.16 and is drawn unscaled.
        double hRatio = availableWidth / size.width;
        double vRatio = availableHeight / size.height;
        double ratio = Math.min(hRatio, vRatio);
        // Any page index from 1 up returns NO_SUCH_PAGE, so the print job stops after one page.
        if (pageIndex >= PRINT_DEPTH) {
            return Printable.NO_SUCH_PAGE;
        }
        
        Font itsFont = this.getFont();
        g2d.setFont(itsFont.deriveFont(8F));
        FontMetrics metrics = g2d.getFontMetrics();
        int s_height = metrics.getHeight();
        g2d.setColor(Color.black);
        // The two header baselines sit one and two font line-heights below the top of the
        // imageable area.
        g2d.drawString("Output from: " + Jurtle.instance.getClassName() + ".java", (int) pageFormat.getImageableX(), (int) pageFormat.getImageableY() + s_height);
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        g2d.drawString("Printed: " + dateFormat.format(new Date()), (int) pageFormat.getImageableX(), (int) pageFormat.getImageableY() + 2 * s_height);
        g2d.setFont(itsFont);
        // The origin moves below the header, and scaling only ever shrinks the panel; it is never
        // enlarged.
        g2d.translate(pageFormat.getImageableX() + leftHMargin, pageFormat.getImageableY() + HEADER_ADJUST);
        
        if (ratio < 1) {
            g2d.scale(ratio, ratio);
        }
        // This calls Component.print(Graphics), a different overload, so it does not recurse into
        // this method.
        this.print(g2d);
        return Printable.PAGE_EXISTS;
    }
}
