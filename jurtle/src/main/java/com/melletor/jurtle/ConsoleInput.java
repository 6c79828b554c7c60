package com.melletor.jurtle;

import java.io.ByteArrayInputStream;

/**
 * A specialized input stream that can be manually filled up with new input
 * bytes, most likely as they're pressed from a text area's keyboard.
 */
final class ConsoleInput extends ByteArrayInputStream {
    
    /**
     * Starts with a 20-byte buffer and nothing to read.
     */
    public ConsoleInput() {
        super(new byte[20], 0, 0);
    }
    
    public final synchronized void feedByte(byte b) {
        // Doubles when full, e.g. 20 to 40 to 80. Bytes already read are kept, so the buffer holds
        // all input so far.
        if (count == buf.length) {
            byte[] larger = new byte[buf.length * 2];
            System.arraycopy(buf, 0, larger, 0, buf.length);
            buf = larger;
        }
        buf[count++] = b;
    }
    
    public final synchronized void wakeReaders() {
        notifyAll();
    }
    
    // Reads block until input is available.
    public final synchronized int read() {
        // Interrupts are ignored and the wait resumes. Data only arrives after wakeReaders, and
        // read never reports end of stream.
        while (pos == count) {
            try {
                wait();
            }
            catch (InterruptedException ie) {
            }
        }
        return super.read();
    }
    
    public final synchronized int read(byte[] bytes, int offset, int length) {
        while (pos == count) {
            try {
                wait();
            }
            catch (InterruptedException ie) {
            }
        }
        return super.read(bytes, offset, length);
    }
}
