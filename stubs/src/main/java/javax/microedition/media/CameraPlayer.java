/*
 * Stand-in for the phone camera's player (see Manager): it only keeps its state and hands out
 * its VideoControl; focus, zoom and exposure controls are not there (null).
 */
package javax.microedition.media;

import javax.microedition.media.control.CameraVideoControl;

/**
 * Each state call only sets the state, with no check, unlike MMAPI, which throws
 * IllegalStateException once closed; listeners and loop counts are ignored.
 */
final class CameraPlayer implements Player {
    private int state = UNREALIZED;
    private final CameraVideoControl video = new CameraVideoControl();

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/raw";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {video};
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) ? video : null;
    }
}
