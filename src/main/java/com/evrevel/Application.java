/*
 * Keeps the running application object in a static field so the static path getters can reach
 * Android context services, starts the companion SDK and Firebase when the application is created,
 * and installs MultiDex when the base context is attached. init() copies three native build flags
 * into static fields. The path getters dereference instance, so they work only after onCreate has
 * run.
 */
package com.evrevel;

import android.content.Context;
import android.os.Environment;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.evrevel.ext.PrivolioSDK;

/**
 * Subclass of com.evrevel.client.Application that keeps a static instance for the static path
 * getters below.
 */
public class Application extends com.evrevel.client.Application {
    public static Application instance;
    public static boolean isFinal, isStaging, isQA;

    // Initialization
    public static void init() {
        isFinal = isFinal();
        isStaging = isStaging();
        isQA = isQA();
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate(), so code running inside the superclass's onCreate can
        // already use the static getters.
        instance = this;
        super.onCreate();
        PrivolioSDK.onApplicationCreate(this);
        FirebaseApp.initializeApp(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, because MultiDex needs the attached context.
        MultiDex.install(this);
    }

    static native boolean isFinal();
    static native boolean isStaging();
    static native boolean isQA();
    static native void onDialogCallback(int option);

    // Storage paths, each ending with a separator
    public static String getAPKPath() {
        // This is the installed APK file itself, so no separator is appended.
        return instance.getApplicationInfo().sourceDir;
    }
    public static String getFilesPath() {
        return instance.getDir("files", MODE_PRIVATE).getAbsolutePath() + "/";
    }
    public static String getExternalFilesPath() {
        // This is the shared external storage root, not an app-specific directory.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
    public static String getDocumentsPath() {
        return instance.getFilesDir().getAbsolutePath() + "/";
    }
    public static String getLibraryPath() {
        return instance.getDir("lib", MODE_PRIVATE).getAbsolutePath() + "/";
    }
    public static String getCachePath() {
        return instance.getCacheDir().getAbsolutePath() + "/";
    }
}
