/*
 * Stand-in for the jEdit syntax document under the shortened name that the editor was built
 * against: org.syntax.jedit.SyntaxDocument from the jedit-syntax package.
 */
package org.syntax.jedit;

public class T extends SyntaxDocument {
}
