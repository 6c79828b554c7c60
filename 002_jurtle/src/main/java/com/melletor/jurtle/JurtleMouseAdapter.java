package com.melletor.jurtle;

import java.awt.event.MouseAdapter;

/**
 * Overrides nothing, so every mouse event is ignored. The constructor argument is not kept.
 */
final class JurtleMouseAdapter extends MouseAdapter {
    JurtleMouseAdapter(Jurtle jurtle) {

    }
}
