/*
 * Stand-in for the phone camera's video control: nothing is previewed, and each snapshot is the
 * image file named by the system property camera.image, read afresh so that a tester can
 * photograph one code after another.
 */
package javax.microedition.media.control;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public final class CameraVideoControl implements VideoControl {
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }

    /**
     * imageType is ignored; MMAPI encodes the snapshot as asked, this returns the file as stored.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String file = System.getProperty("camera.image");
        if (file == null) {
            throw new MediaException("camera.image is not set");
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }
}
