package com.lanlanex.sng;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts MainActivity as the launcher does and reads what the game's native side received. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Calls that the game's native side received. The list is static, so tests that count new
     * calls clear it first.
     */
    protected static final List<String> calls = ShadowMainActivity.calls;

    protected static MainActivity start(Intent launch) {
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    protected static Intent launcherIntent() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Runs the main thread, as the app's work on other threads goes on, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Tries up to 500 times, 10 ms apart, so about 5 seconds pass before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
            // Runs what other threads posted to the main thread, so their callbacks can change the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void await(String call) {
        waitFor(() -> calls.contains(call));
    }
}
