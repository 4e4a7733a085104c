package com.lanlanex.sng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class MainActivityTest extends AppTest {
    private MainActivity activity;

    @Before
    public void startApp() {
        activity = start(launcherIntent().setData(Uri.parse("sng://puzzle/7")));
    }

    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private ResolveInfo activityOf(String packageName) {
        // Gives a resolve result for an activity in the given package, so a query for an intent
        // lists that package as a handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void startPassesVersionSetupAndDeepLinkToTheGame() {
        assertEquals("SNG", MainActivity.LOG_TAG);
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertTrue(content.findViewById(1000) instanceof RelativeLayout);
        await("PassInstanceToJNI(1.0)");
        await("returnSetupResponse(error, false)");
        await("receivedDeepLink(sng://puzzle/7)");
    }

    @Test
    public void appVersionIsTheManifestsAndStoreIsGoogle() {
        assertEquals("1.0", activity.getAppVersion());
        assertEquals(MainActivity.StoreType.GOOGLE.ordinal(), activity.getStoreType());
    }

    @Test
    public void newViewIntentPassesItsLinkToTheGameOnlyWithData() {
        // Startup already recorded a deep link, so calls is cleared first; a VIEW intent without
        // data must pass nothing.
        calls.clear();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW));
        assertFalse(calls.toString().contains("receivedDeepLink"));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sng://daily")));
        assertTrue(calls.contains("receivedDeepLink(sng://daily)"));
    }

    @Test
    public void promptDialogAnswersOneForYesAndZeroForNo() {
        // Each pair is a button and the value the callback must receive: positive gives 1 and
        // negative gives 0.
        int[][] answers = {{AlertDialog.BUTTON_POSITIVE, 1}, {AlertDialog.BUTTON_NEGATIVE, 0}};
        for (int[] answer : answers) {
            activity.displayPromptDialog("Rate us", "Enjoying the game?", "Yes", "No");
            // Idling before reading and again after the click lets the work the activity posts to
            // the main thread run.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(answer[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(calls.contains("promptDialogCallback(" + answer[1] + ")"));
        }
    }

    @Test
    public void allowScreenToBlankClearsKeepScreenOn() {
        // The argument means allow: false keeps FLAG_KEEP_SCREEN_ON set and true clears it, each
        // taking effect after the looper runs.
        activity.allowScreenToBlank(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        activity.allowScreenToBlank(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void openUrlStartsAViewerOrSaysThatNoneIsFound() {
        activity.openURL("https://example.com/help");
        Intent view = nextStarted();
        assertEquals(List.of(Intent.ACTION_VIEW, "https://example.com/help"), List.of(view.getAction(), view.getDataString()));

        shadowOf(activity.getApplication()).checkActivities(true);
        activity.openURL("https://example.com/help");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_activity_found_title), shadowOf(alert).getTitle());
        assertEquals(activity.getString(R.string.no_activity_found_msg), shadowOf(alert).getMessage());
    }

    @Test
    public void openAppLaunchesAnInstalledAppOrItsStorePage() {
        // Installs a package whose activity has a MAIN/LAUNCHER filter, so a launch intent for
        // that package resolves to main.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo crosswords = new PackageInfo();
        crosswords.packageName = "com.lanlanex.sng.crosswords";
        packages.installPackage(crosswords);
        ComponentName main = new ComponentName(crosswords.packageName, crosswords.packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(main, launcher);

        assertTrue(activity.canOpenApplicationForPackagename("com.lanlanex.sng.crosswords"));
        activity.openApp("sng-crosswords");
        assertEquals(main, nextStarted().getComponent());

        assertFalse(activity.canOpenApplicationForPackagename("com.lanlanex.sng.sudoku"));
        activity.openApp("sng-sudoku");
        assertEquals("market://details?id=com.lanlanex.sng.sudoku", nextStarted().getDataString());
    }

    @Test
    public void shareGoesToAWhitelistedClientOrTheTweetPage() {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        packages.addResolveInfoForIntent(send, activityOf("com.example.mail"));
        activity.shareToTwitter("I solved it", "https://sng.example/7");
        assertEquals("https://twitter.com/intent/tweet?text=I+solved+it+https%3A%2F%2Fsng.example%2F7", nextStarted().getDataString());

        packages.addResolveInfoForIntent(send, activityOf("com.twitter.android"));
        activity.shareToSocial("Puzzle", "I solved it");
        Intent chooser = nextStarted();
        Intent tweet = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of(Intent.ACTION_CHOOSER, "com.twitter.android", "I solved it"),
                List.of(chooser.getAction(), tweet.getPackage(), tweet.getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void copyBundledResourcesStoresPuzzlesAndCopiesFilesOnce() throws Exception {
        // Copying the bundle stores its puzzle through sqliteSetItem under puzzle_puzzle1 with its
        // JSON, and writes other files under download/starter. A second copy of the same bundle
        // stores nothing.
        activity.copyBundledResources("bundles/starter");
        assertTrue(calls.contains("sqliteSetItem(puzzle_puzzle1, {\"id\":1,\"grid\":\"ABCD\"})"));
        File intro = new File(activity.getFilesDir(), "download/starter/intro.txt");
        assertEquals("Welcome", new String(Files.readAllBytes(intro.toPath())));

        calls.clear();
        activity.copyBundledResources("bundles/starter");
        assertFalse(calls.toString().contains("sqliteSetItem"));
    }
}
