/*
 * Opens Android's share chooser for plain text or a link and reports the outcome to native code.
 * The static action field holds the handle of the one share in progress: text() and link() set it
 * on the UI thread, and onActivityResult, which must receive the activity's results, clears it and
 * calls onShared or onCancelled.
 */
package com.evrevel;

import android.content.Intent;

public class Share {
    static final int REQUEST_CODE = 1001;
    static long action;

    static void text(final long _action, final String text) {
        Activity.executeOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one share may be pending; starting another before its result arrives
                // throws.
                if (action != 0)
                    throw new IllegalArgumentException();
                action = _action;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                Activity.instance.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
            }
        });
    }

    static void link(final long _action, final String title, final String url) {
        Activity.executeOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action != 0)
                    throw new IllegalArgumentException();
                action = _action;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.setType("text/plain");
                Activity.instance.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
            }
        });
    }

    static public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE: {
                // The handle is copied and cleared before the native callback, so that callback
                // may start a new share without tripping the pending check.
                long currentAction = action;
                action = 0;
                // Any result other than RESULT_OK, including backing out of the chooser, is
                // reported as cancelled.
                if (resultCode == Activity.RESULT_OK)
                    onShared(currentAction);
                else
                    onCancelled(currentAction);
                return true;
            }
            default:
                // False tells the caller the result belongs to another request.
                return false;
        }
    }

    static native void onShared(long action);
    static native void onCancelled(long action);
}
