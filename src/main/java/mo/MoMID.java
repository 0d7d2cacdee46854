/*
 * MIDlet shell: constructing it creates the AppContext, startApp starts it, and destroyApp drops
 * that reference and requests garbage collection.
 */
package mo;

import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;

/**
 * MIDlet的外壳，将所有构件捆绑到一起
 */
public class MoMID extends MIDlet {
    public void destroyApp(boolean unconditional) {
        controller = null;
        System.gc();
    }

    public void pauseApp() {
    }

    public void startApp() {
        AppContext.start();
    }

    // 整个程序的处理核心
    public AppContext controller = new AppContext(this);
}
