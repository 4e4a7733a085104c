/*
 * Checks push registration end to end: a launch must hand a GCM registration id to the game, GCM
 * must report a refused sender id to its delegate, and an ADM registration must reach the delegate
 * through the handler service. Each delegate callback appends a labelled line to heard, so one
 * list comparison checks both the order and the number of callbacks.
 */
package com.lanlanex.sng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.messaging.ADM;
import com.lanlanex.sng.push.PushHandler;
import com.lanlanex.sng.push.amazon.ADMPushHandler;
import com.lanlanex.sng.push.google.GCMPushHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {
    /**
     * The delegate can be called off the test thread while waitFor reads this list, so a
     * concurrent list is used.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private final PushHandler.Delegate delegate = new PushHandler.Delegate() {
        public void onRegistered(String registrationId) { heard.add("onRegistered: " + registrationId); }
        public void onUnregistered(String registrationId) { heard.add("onUnregistered: " + registrationId); }
        public void onRegistrationError(String error) { heard.add("onRegistrationError: " + error); }
    };

    @Test
    public void startPassesTheGcmRegistrationIdToTheGame() {
        start(launcherIntent());
        // The pattern needs the recorded call's argument to start with APA91 and have at least one
        // more character.
        waitFor(() -> calls.stream().anyMatch(call -> call.matches("PassTokenToJNI\\(APA91.+\\)")));
    }

    @Test
    public void gcmRefusesAnEmptySenderId() {
        GCMPushHandler.getInstance().setDelegate(delegate);
        GCMPushHandler.getInstance().register(Robolectric.buildActivity(Activity.class).get(), "");
        // The error arrives asynchronously, so the test waits for the first entry before comparing
        // the whole list.
        waitFor(() -> !heard.isEmpty());
        assertEquals(List.of("onRegistrationError: INVALID_SENDER"), heard);
    }

    @Test
    public void admRegistrationReachesTheDelegateThroughTheManifestsHandler() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADMPushHandler.getInstance().setDelegate(delegate);
        ADMPushHandler.getInstance().register(activity, null);
        // Robolectric only records a started service and does not run it, so the test takes the
        // intent and runs MessageHandler itself.
        waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        Intent registration = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(ADMPushHandler.MessageHandler.class, registration).create().handleIntent();

        // The ADM stub keeps the id it issued in shared preferences, so a new ADM object reads
        // back the same id.
        String issued = "onRegistered: " + new ADM(activity).getRegistrationId();
        assertEquals(List.of(issued), heard);
        // No waitFor here: with an id already stored, the second register must call the delegate
        // again before it returns.
        ADMPushHandler.getInstance().register(activity, null);
        assertEquals(List.of(issued, issued), heard);
    }
}
