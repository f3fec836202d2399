package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the engine's JavaScript bridge, which can't be had here: the script it is given
 * is written to the log under the tag "JS" instead of being run.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static int evalString(String value) {
        return Log.i("JS", value);
    }
}
