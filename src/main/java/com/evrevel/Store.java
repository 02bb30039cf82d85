package com.evrevel;

import android.content.Intent;

/**
 * In-app store hooks that the activity calls through its lifecycle. Nothing starts a purchase, so
 * no activity result is claimed here and Share and Facebook still get theirs.
 */
public class Store {
    public static void onCreate() {
    }

    public static void onDestroy() {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
