/*
 * Lets tests call the Cordova plugin as the page would. exec finds the plugin registered on the
 * activity's web view and calls execute with the arguments as a JSON array and a fresh instance as
 * the callback. Every result sent back is kept in order, and answer and ok then read the first
 * real answer.
 */
package com.valberel.mterp.tracedrawbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.Renvovia.CustomPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Plays the page's part: calls the plugin that Cordova created and records what reaches the callback. */
class PageCalls extends CallbackContext {
    final List<PluginResult> results = new ArrayList<PluginResult>();

    PageCalls() {
        // No web view is given; sendPluginResult is overridden, so results never go past this
        // object.
        super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }

    static SystemWebView webView(Activity activity) {
        return activity.findViewById(100);
    }

    static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static CustomPlugin plugin(Activity activity) {
        // A plugin of another class under that name makes the cast throw.
        return (CustomPlugin) webView(activity).getCordovaWebView().getPluginManager().getPlugin("CustomPlugin");
    }

    /** Calls the plugin as cordova.exec(ok, fail, "CustomPlugin", action, args) does. */
    static PageCalls exec(Activity activity, String action, String... args) throws JSONException {
        PageCalls calls = new PageCalls();
        plugin(activity).execute(action, new JSONArray(args), calls);
        return calls;
    }

    /** The first answer that is not NO_RESULT: Cordova drops what a finished callback is sent after it. */
    PluginResult answer() {
        for (PluginResult result : results) {
            if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                return result;
            }
        }
        return null;
    }

    String ok() {
        PluginResult result = answer();
        // Fails the test when nothing came back or the answer is not OK, showing the message if
        // there is one.
        if (result == null || result.getStatus() != PluginResult.Status.OK.ordinal()) {
            throw new AssertionError("no OK answer: " + (result == null ? "none" : result.getMessage()));
        }
        return result.getStrMessage();
    }
}
