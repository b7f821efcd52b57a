package com.fi.kulswami;

import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult;

import org.apache.cordova.CordovaActivity;

import cordova.plugin.scancamera.ScanCamera;

/**
 * The app's start: hosts the Cordova web view, whose config.xml registers the plugins, and hands
 * ScanCamera the launcher that starts the document scanner and routes its result back.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScanCamera.setScannerLauncher(registerForActivityResult(
                new StartIntentSenderForResult(), ScanCamera::handleActivityResult));
        loadUrl(launchUrl);
    }
}
