/*
 * Stand-in for the JSR-234 camera zoom control (MicroEmulator has none): the member MoMID
 * calls. The stand-in camera has no such control.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

public interface ZoomControl extends Control {
    int setDigitalZoom(int level);
}
