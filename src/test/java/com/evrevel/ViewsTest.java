/*
 * Checks the app's own views under Robolectric: the extraction overlay and its progress, the
 * loading indicator, touch forwarding from the GL view, and the hidden text field the engine uses
 * for keyboard input. Each test launches the app through AppTest. It drives the view directly or
 * through the static entry points the engine calls, advances the looper, and compares the recorded
 * engine calls from heard and last. The acquire helper opens the text field and returns it, so the
 * text tests can edit it and read its input type and IME action.
 */
package com.evrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.evrevel.client.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class ViewsTest extends AppTest {
    @Test
    public void extractionOverlay() {
        launch();
        Extracting extracting = activity.extractingView;
        // The GL view is given a 320 by 470 surface before the loop starts watching the overlay's
        // progress.
        activity.glSurfaceView.surfaceCreated(activity.glSurfaceView.getHolder());
        activity.glSurfaceView.surfaceChanged(activity.glSurfaceView.getHolder(), 0, 320, 470);
        int shown = 0;
        // Polls every 50 ms for at most 100 ticks (5 s) and stops once the activity drops
        // extractingView; the local reference keeps the removed overlay readable.
        for (int tick = 0; tick < 100 && activity.extractingView != null; tick++) {
            idleFor(50);
            String text = extracting.progressAsPercentage.getText().toString();
            // An empty label counts as 0; otherwise the number is read from text such as "42%".
            int percent = text.isEmpty() ? 0 : Integer.parseInt(text.replace("%", ""));
            assertTrue(percent >= shown);
            shown = percent;
            // The bar must be at or ahead of the label. For example, progress 450 of max 1000
            // gives 45 by integer division, so a label of 45% or less passes. The long product
            // guards against int overflow.
            assertTrue(extracting.progressBar.getProgress() * 100L / extracting.progressBar.getMax() >= percent);
        }
        // The label must have reached at least 90% before the overlay went away.
        assertTrue(shown >= 90);
        idleFor(1000);
        assertNull(activity.extractingView);
        assertNull(activity.mainView.findViewById(R.id.extractingView));
        // extracted(1000000) must be recorded, and recorded before becomeActive.
        int extracted = heard().indexOf("GLSurfaceView.extracted(1000000)");
        assertTrue(extracted >= 0 && extracted < heard().indexOf("GLSurfaceView.becomeActive()"));
    }

    /** The shown percent never moves back, whatever the engine reports. */
    @Test
    public void extractionPercentNeverMovesBack() {
        launch();
        Extracting extracting = activity.extractingView;
        // The percent and the label are both set to 50, and then refresh must return true and
        // leave the label at 50%.
        extracting.percent = 50;
        extracting.progressAsPercentage.setText("50%");
        assertTrue(extracting.refresh());
        assertEquals("50%", extracting.progressAsPercentage.getText().toString());
    }

    @Test
    public void loadingIndicator() {
        launch();
        // 100 ms after launch the spinner shows and its frame animation runs; start() from AppTest
        // then hides it.
        idleFor(100);
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        assertTrue(((AnimationDrawable) activity.loadingView.getDrawable()).isRunning());
        start();
        assertEquals(View.INVISIBLE, activity.loadingView.getVisibility());
    }

    @Test
    public void touch() {
        launch();
        // Content scale 2 doubles each coordinate, so the down at (10, 20) arrives as (20.0, 40.0)
        // and the move at (11, 21) as (22.0, 42.0). The single pointer has id 0, and moves and
        // cancels are sent as arrays.
        GLSurfaceView.setContentScale(2);
        GLSurfaceView view = activity.glSurfaceView;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 21, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 13, 23, 0));
        assertEquals(Arrays.asList("GLSurfaceView.beginTouch(0, 20.0, 40.0)", "GLSurfaceView.moveTouches([0], [22.0], [42.0])",
                "GLSurfaceView.endTouch(0, 24.0, 44.0)", "GLSurfaceView.cancelTouches([0], [26.0], [46.0])"), last(4));
    }

    /** A second pointer is reported by the index in the action's upper bits. */
    @Test
    public void touchSecondPointer() {
        launch();
        GLSurfaceView.setContentScale(1);
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        // Pointer ids 4 and 7 differ from indices 0 and 1, so the expected id 7 shows that the id
        // found at the action's index is reported, together with that pointer's coordinates (5,
        // 6).
        properties[0].id = 4;
        properties[1].id = 7;
        coords[1].x = 5;
        coords[1].y = 6;
        // Index 1 is packed into the action's upper bits for both POINTER_DOWN and POINTER_UP;
        // scale 1 leaves the coordinates as given.
        for (int action : new int[] { MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP })
            activity.glSurfaceView.onTouchEvent(MotionEvent.obtain(0, 0, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(Arrays.asList("GLSurfaceView.beginTouch(7, 5.0, 6.0)", "GLSurfaceView.endTouch(7, 5.0, 6.0)"), last(2));
    }

    /** The hidden field that TextView.acquire puts up, as the engine calls it. */
    static TextView.EditText acquire(int id, int keyboard, int capitalize, int returnKey, String text, String regex) {
        // Idling runs the posted setup so that m_keyboardText exists before it is returned.
        TextView.acquire(id, keyboard, capitalize, returnKey, 100, text, regex);
        idle();
        return TextView.s_textView.m_keyboardText;
    }

    @Test
    public void textInput() {
        launch();
        // Keyboard 7, capitalize 1 and return key 1 give an email text field with word caps and a
        // Go action, as the assertions below check.
        TextView.EditText field = acquire(3, 7, 1, 1, "ab", "[a-z]*");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS, field.getInputType());
        assertEquals(EditorInfo.IME_ACTION_GO, field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        ShadowLog.clear();
        // Appending "c" keeps "abc" within [a-z]*. Appending "1" breaks the pattern, and the field
        // reverts to "abc". Both edits report changed(3, abc).
        field.append("c");
        field.append("1");
        assertEquals("abc", field.getText().toString());
        // The Go action reports enterKey(3); release then removes the field from its parent.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(Arrays.asList("TextView.changed(3, abc)", "TextView.changed(3, abc)", "TextView.enterKey(3)"), heard());
        TextView.release();
        idle();
        assertNull(field.getParent());
    }

    /** Keyboard, caps and return-key values map to input types; unknown ones fall back. */
    @Test
    public void textInputMapping() {
        launch();
        // Each row holds keyboard, capitalize, return key, expected input type and expected IME
        // action; the last row's unknown values fall back to plain text and Done.
        int[][] cases = {
            { 4, 3, 2, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, EditorInfo.IME_ACTION_SEARCH },
            { 5, 2, 3, InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_SEND },
            { 3, 0, 4, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_NEXT },
            { 6, 0, 0, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, EditorInfo.IME_ACTION_DONE },
            { 99, 9, 99, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE },
        };
        for (int[] c : cases) {
            TextView.EditText field = acquire(1, c[0], c[1], c[2], "", ".*");
            assertEquals(c[3], field.getInputType());
            assertEquals(c[4], field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        }
        // After five acquires the keyboard layout holds one child, so each acquire replaces the
        // earlier field instead of stacking it.
        assertEquals(1, TextView.s_textView.m_keyboardLayout.getChildCount());
    }

    /** An edit from a text that already broke the pattern clears the field; other actions don't enter. */
    @Test
    public void textInputPatternUndo() {
        launch();
        // The starting text "12" already fails [a-z]*, so appending "x" clears the field and
        // reports changed(2, ) rather than restoring "12".
        TextView.EditText field = acquire(2, 0, 0, 0, "12", "[a-z]*");
        ShadowLog.clear();
        field.append("x");
        assertEquals("", field.getText().toString());
        // Return key 0 maps to Done, as the mapping test's row with 0 shows, so a Go action here
        // reports no enterKey.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(Arrays.asList("TextView.changed(2, )"), heard());
    }
}
