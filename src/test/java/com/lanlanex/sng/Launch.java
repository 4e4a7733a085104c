package com.lanlanex.sng;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: MainActivity launched by Robolectric through its launcher intent, on a device with
 * the Play billing stand-in, then prints each call that the game's native side received.
 * Run it with the README's start command; it is no test, and the test run leaves it out.
 */
public class Launch extends AppTest {
    @Test
    public void launch() {
        PlayBillingService.install(RuntimeEnvironment.getApplication());
        start(launcherIntent());
        // setup and push registration answer later, on other threads
        waitFor(() -> calls.toString().contains("returnSetupResponse") && calls.toString().contains("PassTokenToJNI"));
        System.out.println("The game's native side received:");
        for (String call : calls) {
            System.out.println("  " + call);
        }
    }
}
