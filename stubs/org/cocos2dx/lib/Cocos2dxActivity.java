package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the Cocos2d-x engine's activity, which can't be had here. Its content is a plain
 * black view standing for the game's GL view, and the main looper stands for the GL thread.
 */
public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View glView = new View(this);
        glView.setBackgroundColor(Color.BLACK);
        setContentView(glView);
    }

    public void runOnGLThread(Runnable pRunnable) {
        new Handler(Looper.getMainLooper()).post(pRunnable);
    }
}
