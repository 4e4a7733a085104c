/*
 * Stand-in for Google Cloud Messaging's client (Google Play services is not served here):
 * issues a registration id for the app and the sender ids, and refuses a missing sender as GCM does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        String senders = TextUtils.join(",", senderIds);
        if (senders.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return "APA91" + UUID.nameUUIDFromBytes((context.getPackageName() + ":" + senders).getBytes());
    }
}
