package com.melletor.jurtle;

import java.io.File;
import java.util.StringTokenizer;

public final class JavadocBuilder {
    /**
     * Regenerates the javadocs only when index.html is missing or older than any source file,
     * then opens it in a browser. Returns true when no regeneration was needed or when it
     * succeeded.
     */
    public static final boolean buildJavadocs(String sourceFiles,
					      String classPath,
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
		      = (new StringTokenizer(sourceFiles, File.pathSeparator,
					     false)))
		     .countTokens());
	for (int i = 0; i < count; i++) {
	    File sourceFile = new File(tokenizer.nextToken());
	    File indexFile;
	    if (!(indexFile = new File(destDir + File.separator + "index.html"))
		     .exists()
		|| (indexFile.lastModified()
		    < sourceFile.lastModified())) {
		recompileNeeded = true;
		break;
	    }
	}
	if (recompileNeeded) {
	    JavadocThread doc;
	    (doc = new JavadocThread(sourceFiles, classPath, destDir)).start();
	    ImageDialog.showImage("images/Javadocing.jpg");
	    // The thread's result is read after the image dialog returns.
	    success = doc.success;
	}
	// The browser is opened in exactly the cases where true is returned.
	if (!recompileNeeded || success) {
	    BrowserControl.openUrl("file:///" + destDir + File.separator + "index.html");
	}
	errorPanel.restoreOut();
	errorPanel.restoreErr();
	errorPanel.parseErrors();
	return !recompileNeeded || success;
    }
}
