/*
 * Tests MainActivity's Facebook login, logout, sharing, request dialog and profile-picture
 * download under Robolectric. It reads what reached the game's native side through calls, along
 * with the dialogs shown and the intents started. Whether the Facebook app is installed chooses
 * between paths, so installFacebookApp registers its package partway through some tests.
 * screenCloses and latestDialog first run the main looper, so work the activity posts has happened
 * before anything is read. The picture test serves real images from a local HTTP server on a free
 * port.
 */
package com.lanlanex.sng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.lanlanex.sng.util.FacebookDisplayPicTask;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends AppTest {
    private MainActivity activity;

    @Before
    public void startApp() {
        activity = start(launcherIntent());
    }

    private void installFacebookApp() {
        // The share tests show that with this package present, the activity starts an activity for
        // a result instead of showing the web feed dialog.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
    }

    // The screen that the app started for a result closes with this result
    private Intent screenCloses(int resultCode, Intent data) {
        // Idling first lets a start that was posted to the main thread happen, so the
        // started-for-result intent has been recorded before it is taken.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Passing back the same intent routes the result to the request the activity made for that
        // screen.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        return screen.intent;
    }

    private AlertDialog latestDialog() {
        // ShadowAlertDialog keeps only the most recently shown dialog, so it is read after the
        // looper has run the call that shows it.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loginPassesTheTokenOrFailsAndLogoutDropsTheSession() {
        activity.loginToFacebook();
        screenCloses(Activity.RESULT_OK, new Intent().putExtra("access_token", "EAAB-token"));
        assertTrue(calls.contains("PassFacebookAccessTokenToJNI(EAAB-token)"));

        activity.loginToFacebook();
        screenCloses(Activity.RESULT_CANCELED, null);
        assertTrue(calls.contains("facebookSessionFailed()"));

        activity.logoutFromFacebook();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Session.getActiveSession());
    }

    @Test
    public void shareDefaultShowsTheFeedDialogOrTheFacebookAppsShareScreen() {
        activity.shareToFacebookDefault("https://example.com/puzzle");
        AlertDialog feed = latestDialog();
        assertTrue(feed instanceof WebDialog);
        assertTrue(shadowOf(feed).getMessage().toString().contains("link: https://example.com/puzzle"));

        installFacebookApp();
        activity.shareToFacebookDefault("https://example.com/puzzle");
        Intent share = screenCloses(Activity.RESULT_OK, new Intent());
        assertEquals("https://example.com/puzzle", share.getStringExtra("com.facebook.platform.extra.LINK"));
        assertTrue(ShadowLog.getLogsForTag(MainActivity.LOG_TAG).stream().anyMatch(log -> log.msg.equals("Success")));
    }

    @Test
    public void shareGraphNeedsTheFacebookApp() {
        activity.shareToFacebookGraph("puzzle", "https://example.com/puzzle", "sng:solve");
        AlertDialog alert = latestDialog();
        assertEquals("Error", shadowOf(alert).getTitle());
        assertEquals("Facebook Open Graph sharing currently requires the Facebook app.", shadowOf(alert).getMessage());

        installFacebookApp();
        activity.shareToFacebookGraph("puzzle", "https://example.com/puzzle", "sng:solve");
        Intent share = screenCloses(Activity.RESULT_OK, new Intent());
        assertEquals("{\"puzzle\":\"https:\\/\\/example.com\\/puzzle\"}", share.getStringExtra("com.facebook.platform.extra.ACTION"));
    }

    @Test
    public void requestDialogSentCallsBackAndCancelledToasts() {
        activity.displayFacebookRequestDialog("1234", "Play with me");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("facebookSuccessCallback()"));

        activity.displayFacebookRequestDialog("1234", "Play with me");
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Request cancelled", ShadowToast.getTextOfLatestToast());
    }

    // Real decoding, so that a page that is no picture gives none
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void displayPicTaskWritesTheResizedPictureOrReportsNone() throws Exception {
        // The source image is 200 by 100 and the task is asked for 64 by 48, so the size of the
        // output file proves that it was resized.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which is read back below. The handler answers
        // every path with status 200, but only /picture gets the PNG, so the second download
        // succeeds over HTTP yet yields no image.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/picture") ? png.toByteArray() : "not found".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        List<String> fbids = new CopyOnWriteArrayList<>();
        File path = new File(activity.getFilesDir(), "pic.png");
        try {
            // Each task gets an fbid, the output path, the target width and height, and a
            // callback. The final assertion expects the callback to receive the fbid when a
            // picture was written and null when none was.
            new FacebookDisplayPicTask(new FacebookDisplayPicTask.DisplayPicParams("42", path.getPath(), 64, 48, fbids::add)).execute(url + "/picture");
            waitFor(() -> fbids.size() == 1);
            new FacebookDisplayPicTask(new FacebookDisplayPicTask.DisplayPicParams("43", path.getPath(), 64, 48, fbids::add)).execute(url + "/none");
            waitFor(() -> fbids.size() == 2);
        } finally {
            // Stopping in finally frees the port even when a waitFor assertion fails.
            server.stop(0);
        }
        // String.valueOf turns the second, null entry into the text null, because List.of rejects
        // null elements.
        assertEquals(List.of("42", "null"), List.of(fbids.get(0), String.valueOf(fbids.get(1))));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds makes the decode fill in only the PNG's width and height, without
        // building a bitmap.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.getPath(), size);
        assertEquals(List.of(64, 48), List.of(size.outWidth, size.outHeight));
    }
}
