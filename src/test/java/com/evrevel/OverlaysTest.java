/*
 * Drives the app's overlays under Robolectric and checks the engine callbacks each one reports:
 * message boxes, blocking modal dialogs, the web overlay, video playback and share sheets. Each
 * test calls launch() from AppTest and opens an overlay through its static entry point. It then
 * advances the main looper with idle or idleFor so posted UI work and fades can run, and acts on
 * the shown view through Robolectric shadows. The helpers showModal and pressOnModal reach the
 * private Helper.showModal by reflection and run it on a separate thread, because it blocks until
 * a button is pressed while the test thread keeps the looper turning.
 */
package com.evrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.evrevel.client.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class OverlaysTest extends AppTest {
    @Test
    public void messageBoxes() {
        launch();
        // The id 5 given here comes back in the close callback, so the later check for onClose(5)
        // proves the id round-trips through the dialog.
        MessageView.show(5, "Title", "Text", "Close");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Text", shadowOf(dialog).getMessage());
        // The close label sits on the negative button, so clicking that button is what must report
        // onClose.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("MessageView.onClose(5)", last(1).get(0));
        // The out-of-space box takes its message and its negative button label from string
        // resources rather than from caller text.
        MessageView.showOutOfSpace();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.out_of_space_message), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.quit_button), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // ShadowProcess records the kill instead of ending the JVM, so the test can check that
        // pressing quit killed the app's own pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Helper.showModal, private, as the engine calls it. */
    static Object showModal(Object... args) {
        // Each argument becomes a typed parameter so reflection matches the exact signature: a
        // Boolean maps to primitive boolean, and anything else uses its runtime class, such as
        // String[] for the labels. Arguments must not be null, since getClass is called on each
        // one.
        ClassParameter<?>[] parameters = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++)
            parameters[i] = ClassParameter.from(args[i] instanceof Boolean ? boolean.class : args[i].getClass(), args[i]);
        return ReflectionHelpers.callStaticMethod(Helper.class, "showModal", parameters);
    }

    /** Runs showModal on an engine thread, presses the dialog's button, and returns its answer. */
    static Object pressOnModal(int button, Object... args) throws Exception {
        // The engine thread writes its answer here, and the test thread reads it after join.
        AtomicReference<Object> result = new AtomicReference<>();
        // Clearing the latest dialog first means the wait loop below sees only the dialog this
        // call opens, not one left from an earlier call.
        ShadowAlertDialog.reset();
        // showModal blocks its caller until a button is pressed, so it gets its own thread while
        // this thread drives the main looper.
        Thread engine = new Thread(() -> result.set(showModal(args)));
        engine.start();
        // The dialog is built on the main looper, so it only appears while the looper is idled
        // here; without this loop the click below would find no dialog.
        while (ShadowAlertDialog.getLatestAlertDialog() == null)
            idle();
        // The thread still being alive once the dialog shows proves the call waits for an answer
        // rather than returning at once.
        assertTrue(engine.isAlive());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever work the click posted; after that the engine thread must finish
        // within the five-second join.
        idle();
        engine.join(5000);
        assertFalse(engine.isAlive());
        return result.get();
    }

    @Test
    public void blockingModals() throws Exception {
        launch();
        // The answer is the pressed label's index in the array. With { No, Later, Yes } the
        // positive button returns 2 (Yes), with { No, Yes } it returns 1, and neutral on three
        // labels returns 1 (Later). So the last label goes on the positive button and the middle
        // one on neutral.
        assertEquals(2, pressOnModal(AlertDialog.BUTTON_POSITIVE, "Title", new String[] { "No", "Later", "Yes" }, "Text", "More"));
        assertEquals(1, pressOnModal(AlertDialog.BUTTON_POSITIVE, "Title", new String[] { "No", "Yes" }, "Text", "More"));
        assertEquals(1, pressOnModal(AlertDialog.BUTTON_NEUTRAL, "Title", new String[] { "No", "Later", "Yes" }, "Text", "More"));
        // The form that starts with a Boolean puts ABORT on the negative button, as the next
        // assertion checks; its return value is not checked.
        pressOnModal(AlertDialog.BUTTON_NEGATIVE, true, "Title", "Text");
        assertEquals("ABORT", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // On the test thread, which is the UI thread here, showModal returns 0 at once instead of
        // waiting for a click.
        assertEquals(0, showModal("Title", new String[] { "Ok" }, "on the UI thread", ""));
    }

    @Test
    public void webOverlay() {
        launch();
        Browser.show(4, "https://example.com/");
        idle();
        Browser browser = Browser.instance;
        // The overlay is added to the activity's main layout but stays invisible until its page
        // finishes loading.
        assertSame(activity.mainLayout, browser.layout.getParent());
        assertEquals(View.INVISIBLE, browser.layout.getVisibility());
        // A failing image of the page is no error of the page: isForMainFrame() answers false.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> false);
        // The proxy request answers false to every method, so this 404 belongs to a subresource;
        // the expected list has no onError(4) from it.
        shadowOf(browser.webView).getWebViewClient().onReceivedHttpError(browser.webView, image,
                new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        shadowOf(browser.webView).getWebViewClient().onPageFinished(browser.webView, "https://example.com/");
        // The 500 ms of looper time let the fade-in finish before visibility is checked; this is
        // when onShown is recorded.
        idleFor(500);
        assertEquals(View.VISIBLE, browser.layout.getVisibility());
        // The page closing its own window hides the overlay, which reports onHide and then
        // onHidden(4) once the fade ends.
        shadowOf(browser.webView).getWebChromeClient().onCloseWindow(browser.webView);
        idleFor(500);
        // Once the overlay is gone the back button is not taken, so onBackButton returns false.
        assertFalse(Browser.onBackButton());
        Browser.show(5, "https://example.com/missing");
        idle();
        // A main-page load error reports onHide and then onError(5, 404), and no onHidden(5)
        // follows it.
        shadowOf(Browser.instance.webView).getWebViewClient().onReceivedError(Browser.instance.webView, 404, "not found", "https://example.com/missing");
        Browser.show(6, "https://example.com/");
        idle();
        // Interrupting before the page finished still answers action 6 with onHide and
        // onHidden(6); there is no onShown, because the overlay never became visible.
        Browser.interrupt();
        idle();
        assertEquals(Arrays.asList("Browser.onShown()", "Browser.onHide()", "Browser.onHidden(4)", "Browser.onHide()",
                "Browser.onError(5, 404)", "Browser.onHide()", "Browser.onHidden(6)"), heard("Browser."));
    }

    /** Each action is answered once: a second close, a late error, a replaced overlay or an interrupt during the fade adds nothing more. */
    @Test
    public void webOverlayAnswersOncePerAction() {
        launch();
        Browser.show(1, "https://example.com/");
        idle();
        Browser first = Browser.instance;
        WebViewClient client = shadowOf(first.webView).getWebViewClient();
        client.onPageFinished(first.webView, "https://example.com/");
        idleFor(500);
        // With history available, the back button goes back inside the page instead of closing:
        // onBackButton returns true and goBack runs once.
        shadowOf(first.webView).setCanGoBack(true);
        assertTrue(Browser.onBackButton());
        assertEquals(1, shadowOf(first.webView).getGoBackInvocations());
        // An error arriving after the page finished adds nothing; the expected list holds no
        // onError(1).
        client.onReceivedError(first.webView, 500, "late", "https://example.com/");
        // Showing a new overlay over the first one answers the first with onHide and onHidden(1).
        Browser.show(2, "https://example.com/");
        idle();
        // Calling back() and then hide() on the same overlay closes it only once: a single onHide
        // and onHidden(2) appear.
        Browser.instance.back();
        Browser.instance.hide();
        idleFor(500);
        Browser.show(3, "https://example.com/");
        idle();
        shadowOf(Browser.instance.webView).getWebViewClient().onPageFinished(Browser.instance.webView, "https://example.com/");
        idleFor(500);
        // Without history the back button starts closing overlay 3; the interrupt during its fade
        // adds no second onHide or onHidden.
        Browser.onBackButton();
        Browser.interrupt();
        idleFor(500);
        assertEquals(Arrays.asList("Browser.onShown()", "Browser.onHide()", "Browser.onHidden(1)", "Browser.onHide()", "Browser.onHidden(2)",
                "Browser.onShown()", "Browser.onHide()", "Browser.onHidden(3)"), heard("Browser."));
    }

    /**
     * Registers media info with ShadowMediaPlayer so the file can be prepared and played for the
     * given number of milliseconds, with no preparation delay, even though no real file exists;
     * returns the absolute path the app is given.
     */
    static String playable(String name, int duration) {
        String path = new File(name).getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activityContext(), Uri.fromFile(new File(path))), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return path;
    }

    /**
     * The running activity's application context, used to build the data source that the media
     * info is registered under.
     */
    static android.content.Context activityContext() {
        return Activity.instance.getApplicationContext();
    }

    @Test
    public void video() {
        launch();
        // A 1000 ms clip without skip: after 1500 ms of looper time its completion has hidden the
        // video view.
        Video.showFromFilePath(6, playable("intro.mp4", 1000), false);
        assertTrue(activity.videoView.isVisible());
        assertTrue(activity.videoView.mediaPlayer.isPlaying());
        idleFor(1500);
        assertFalse(activity.videoView.isVisible());
        // With the skip flag set, a touch on the video layout ends playback and reports onHide for
        // 7.
        Video.showFromFilePath(7, playable("skip.mp4", 5000), true);
        activity.videoView.layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Without the skip flag the touch is ignored and the view stays visible, so only interrupt
        // ends clip 8.
        Video.showFromFilePath(8, playable("long.mp4", 5000), false);
        activity.videoView.layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(activity.videoView.isVisible());
        Video.interrupt();
        // A path with no registered media still reports onShow and then onHide, so a failed
        // playback still closes.
        Video.showFromFilePath(9, new File("missing.mp4").getAbsolutePath(), false);
        assertEquals(Arrays.asList("Video.onShow(6)", "Video.onHide()", "Video.onShow(7)", "Video.onHide()", "Video.onShow(8)", "Video.onHide()",
                "Video.onShow(9)", "Video.onHide()"), heard("Video."));
    }

    /** A completion after a skip, or a second completion, reports nothing more. */
    @Test
    public void videoCompletionReportedOnce() {
        launch();
        Video.showFromFilePath(1, playable("a.mp4", 1000), true);
        // Skipping clip 1 reports onHide; the completion that would follow at 1000 ms adds nothing
        // more.
        activity.videoView.layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idleFor(1500);
        Video.showFromFilePath(2, playable("b.mp4", 1000), false);
        android.media.MediaPlayer player = activity.videoView.mediaPlayer;
        idleFor(1100);
        // The player already completed at 1000 ms, so firing its completion listener again must
        // not add a second onHide for 2.
        shadowOf(player).invokeCompletionListener();
        idleFor(500);
        assertEquals(Arrays.asList("Video.onShow(1)", "Video.onHide()", "Video.onShow(2)", "Video.onHide()"), heard("Video."));
    }

    @Test
    public void share() {
        launch();
        Share.text(7, "hello");
        // The text goes out as a chooser; its wrapped EXTRA_INTENT carries the payload in
        // EXTRA_TEXT.
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // RESULT_OK fed back for this request is reported as onShared(7).
        answer(Activity.RESULT_OK, null);
        // A link carries its title as EXTRA_SUBJECT and its address as EXTRA_TEXT; the cancelled
        // result after it is reported as onCancelled(8).
        Share.link(8, "Look", "https://example.com/");
        Intent sent = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.com/", sent.getStringExtra(Intent.EXTRA_TEXT));
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Share.onShared(7)", "Share.onCancelled(8)"), last(2));
    }
}
