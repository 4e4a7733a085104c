/*
 * Stand-in for the Cocos2d-x plugin-x PluginWrapper: keeps the activity that the engine's plugins run in.
 */
package org.cocos2dx.plugin;

import android.app.Activity;

public class PluginWrapper {
    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
    }
}
