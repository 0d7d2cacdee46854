/*
 * Stand-in for the JSR-234 camera focus control (MicroEmulator has none): the members MoMID
 * calls. The stand-in camera has no such control.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface FocusControl extends Control {
    boolean isMacroSupported();

    void setMacro(boolean enable) throws MediaException;

    boolean isAutoFocusSupported();

    int setFocus(int distance) throws MediaException;
}
