/*
 * Hosts the Cordova app: the superclass sets up the web view and reads launchUrl during onCreate,
 * so loadUrl must come after it.
 */
package com.valberel.mterp.tracedrawbook;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Launcher activity: loads the start page named in config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
