package com.melletor.jurtle;

import java.io.File;
import java.util.StringTokenizer;

public final class JavadocBuilder {
    /**
     * Regenerates the javadocs only when index.html is missing or older than any class path entry,
     * then opens it in a browser. Returns true when no regeneration was needed or when it
     * succeeded.
     */
    public static final boolean buildJavadocs(String classPath,
					      String packages,
					      String destDir) {
	boolean recompileNeeded = false;
	boolean success = false;
	ErrorPanel errorPanel;
	(errorPanel = Jurtle.instance.errorPanel)
	    .clearErrors();
	errorPanel.redirectOut();
	errorPanel.redirectErr();
	StringTokenizer tokenizer;
	// The count is taken before the loop, and each pass consumes one token.
	int count = ((tokenizer
		      = (new StringTokenizer(classPath, File.pathSeparator,
					     false)))
		     .countTokens());
	for (int i = 0; i < count; i++) {
	    String pathEntry = tokenizer.nextToken();
	    File sessionFile = new File(pathEntry);
	    File indexFile;
	    if (!(indexFile = new File(new StringBuffer().append(destDir).append
				       (File.separator)
				       .append("index.html").toString()))
		     .exists()
		|| (indexFile.lastModified()
		    < sessionFile.lastModified())) {
		recompileNeeded = true;
		break;
	    }
	}
	if (recompileNeeded) {
	    JavadocThread doc;
	    (doc = new JavadocThread(classPath, packages, destDir)).start();
	    ImageDialog.showImage("images/Javadocing.jpg");
	    // The thread's result is read after the image dialog returns.
	    success = doc.success;
	}
	// The browser is opened in exactly the cases where true is returned.
	if (!recompileNeeded || success) {
	    BrowserControl.openUrl(new StringBuffer("file:///").append(destDir)
				 .append(File.separator)
				 .append("index.html").toString());
	}
	errorPanel.restoreOut();
	errorPanel.restoreErr();
	errorPanel.parseErrors();
	return !recompileNeeded || success;
    }
}
