/*
 * Stand-in for the JSR-234 camera exposure control (MicroEmulator has none): the member MoMID
 * calls. The stand-in camera has no such control.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface ExposureControl extends Control {
    void setISO(int iso) throws MediaException;
}
