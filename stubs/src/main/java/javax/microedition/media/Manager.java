/*
 * Stand-in for the phone camera (a device MicroEmulator lacks): MicroEmulator's own Manager
 * answers "capture://video" with null, so this one, put before it on the class path, gives a
 * camera player whose snapshots are the image file named by the system property camera.image.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("no player for " + locator);
        }
        return new CameraPlayer();
    }
}
