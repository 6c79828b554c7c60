/*
 * Stand-in for the jEdit Java token marker under the shortened name that the editor was built
 * against: org.syntax.jedit.tokenmarker.JavaTokenMarker from the jedit-syntax package.
 */
package org.syntax.jedit.tokenmarker;

public class b extends JavaTokenMarker {
}
