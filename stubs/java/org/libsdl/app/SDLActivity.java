/*
 * Stand-in for SDL's Java layer (org.libsdl.app), which no registry serves: only the members that
 * GameActivity calls. It loads the game's libraries, shows the game's surface and runs the native
 * main loop on a thread of its own, as SDL does.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {

    /** The layout that holds the game's surface; null when the libraries did not load. */
    protected static ViewGroup mLayout;

    private Thread mainLoop;

    /** Native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[]{"main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = null;
        try {
            for (String lib : getLibraries()) System.loadLibrary(lib);
        } catch (Throwable t) {
            Log.e("SDL", "could not load the game's libraries", t);
            finish();
            return;
        }
        mLayout = new RelativeLayout(this);
        mLayout.addView(new SurfaceView(this));
        setContentView(mLayout);
        mainLoop = new Thread(SDLActivity::nativeRunMain, "SDLThread");
        mainLoop.start();
    }

    @Override
    protected void onDestroy() {
        if (mainLoop != null) {
            nativeQuit();
            try { mainLoop.join(); } catch (InterruptedException ignored) {}
        }
        super.onDestroy();
    }

    private static native void nativeRunMain();
    private static native void nativeQuit();

    /** Stands in for play: queues an unlock notice as the game does when an achievement unlocks. */
    public static native void nativeUnlockAchievement(String id, String name, int gamerscore, String icon);
}
