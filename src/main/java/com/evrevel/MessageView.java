/*
 * Shows modal alert dialogs on the UI thread for native code. show() takes plain strings and, when
 * its one button is pressed, hands the caller's action handle back through the native onClose.
 * showError() takes string resource ids and ends the process when its button is pressed, and the
 * two wrappers pick fixed texts for it.
 */
package com.evrevel;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evrevel.client.R;

public class MessageView {
    static native void onClose(long action);

    public static void show(final long action, final String title, final String message, final String button) {
        // The dialog is built on the UI thread, so the caller returns at once, before the dialog
        // appears.
        Activity.instance.runOnUiThread(new Runnable() { public void run() {
            // The activity is read again here because the runnable runs later, when the activity
            // may be gone; then no dialog is shown.
            if (Activity.instance != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Activity.instance ,R.style.material_dialog);

                builder.setTitle(title);
                builder.setMessage(message);

                // Back presses and outside touches do not dismiss the dialog, so the button is the
                // only way to close it.
                builder.setCancelable(false);
                builder.setNegativeButton(button, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    // The handle passed to show is returned unchanged, so native code can tell
                    // which pending request finished.
                    MessageView.onClose(action);
                }});

                builder.show();
            }
        }});
    }

    public static void showError(final int title, final int message, final int button) {
        Activity.instance.runOnUiThread(new Runnable() { public void run() {
            if (Activity.instance != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Activity.instance, R.style.material_dialog);

                builder.setTitle(title);
                builder.setMessage(message);

                builder.setCancelable(false);
                builder.setNegativeButton(button, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {

                    // An error dialog has no way back into the app; its only button ends the
                    // process.
                    Helper.terminateProcess();
                }
                });

                builder.show();
            }
        }});
    }

    public static void showOutOfSpace() {
        showError(R.string.error_title, R.string.out_of_space_message, R.string.quit_button);
    }

    public static void showGpuUnsupported() {
        showError(R.string.error_title, R.string.gpu_unsupported_message, R.string.quit_button);
    }
}
