/*
 * Gives each screen the same title-less and, optionally, full-screen window.
 */
package com.cyleto.basic.maxsonic.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window setup shared by the screens; call it before setContentView.
 */
public class WindowHelper {

    /**
     * Removes the window title and, when fullScreen is true, hides the status bar as well.
     */
    public static void apply(Activity activity, boolean fullScreen) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (fullScreen) {
            // The mask equals the flag, so only FLAG_FULLSCREEN is set and the other window flags
            // keep their values.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
