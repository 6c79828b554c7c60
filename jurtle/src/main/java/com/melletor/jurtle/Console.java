package com.melletor.jurtle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Console input and output for user programs. While a program runs, the standard streams are
 * the run's console, so output appears there and typed lines are read from it.
 */
public final class Console {

    public static final void print(String text) {
        System.out.print(text);
    }

    public static final void println(String text) {
        System.out.println(text);
    }

    /**
     * Reads the next line typed into the console as a whole number. A line that is not one is
     * answered with a short message and the next line is read.
     */
    public static final int readInt() {
        while (true) {
            String line = readLine().trim();
            try {
                return Integer.parseInt(line);
            } catch (NumberFormatException e) {
                print("\"" + line + "\" is not a whole number. Please try again: ");
            }
        }
    }

    /**
     * Reads System.in byte by byte up to the end of the line, so nothing after it is taken from
     * the stream, and decodes it with the platform default charset, as the console encodes it.
     */
    private static String readLine() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int c = System.in.read();
            while (c != -1 && c != '\n') {
                line.write(c);
                c = System.in.read();
            }
        } catch (IOException e) {
            System.out.println("Jurtle caught exception:\n" + e);
        }
        return line.toString();
    }
}
