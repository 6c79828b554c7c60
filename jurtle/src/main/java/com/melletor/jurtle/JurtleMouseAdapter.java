package com.melletor.jurtle;

import java.awt.event.MouseAdapter;

/**
 * Overrides nothing, so every mouse event is ignored.
 */
final class JurtleMouseAdapter extends MouseAdapter {
}
