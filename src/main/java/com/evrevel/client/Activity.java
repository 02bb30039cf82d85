/*
 * Host activity that loads the native "server" library on creation and hands activity results to
 * the Facebook helper before its own handling.
 */
package com.evrevel.client;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.evrevel.ext.Facebook;

public class Activity extends FragmentActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("server");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Facebook.onActivityResult returns false for request codes its callback manager does not
        // handle; only those reach the superclass.
        if (!Facebook.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
    
}
