/*
 * Thread that copies an input stream to System.out line by line until the end of the stream, then
 * flushes System.out and closes the reader; if a read fails, it prints the exception instead.
 */
package com.melletor.jurtle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class StreamPrinter
    extends Thread
{
    InputStream stream;
    
    public StreamPrinter(InputStream stream) {
	this.stream = stream;
    }
    
    public final void run() {
	try {
	    BufferedReader reader;
	    String readLine = (reader
			       = new BufferedReader(new InputStreamReader
						    (this.stream))).readLine();
	    while ((readLine != null)) {
		System.out.println(readLine);
		readLine = reader.readLine();
	    }
	    System.out.flush();
	    reader.close();
	}
	catch (IOException ex) {
	    System.out.println("Jurtle caught exception\n" + ex);
	}
    }
}
