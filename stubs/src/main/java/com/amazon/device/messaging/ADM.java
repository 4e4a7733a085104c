/*
 * Stand-in for Amazon Device Messaging (ADM is not served here): issues a registration id, keeps it
 * for the app, and delivers it to the app's ADM receiver as the ADM service would.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences store() {
        return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return store().getString(REGISTRATION_ID, null);
    }

    public void startRegister() {
        String registrationId = "amzn1.adm-registration.v3." + UUID.randomUUID();
        store().edit().putString(REGISTRATION_ID, registrationId).apply();
        context.sendBroadcast(new Intent(REGISTRATION).addCategory(context.getPackageName())
                .setPackage(context.getPackageName()).putExtra(REGISTRATION_ID, registrationId));
    }
}
