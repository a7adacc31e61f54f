package com.cyvivia.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

/** Keeps the signed-in session (token, user, expires) in the app's private preferences. */
final class SecureSession {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("secure_session", Context.MODE_PRIVATE);
    }

    /** Returns the saved session, or null when there is none or it cannot be read. */
    static JSONObject load(Context context) {
        try {
            String saved = prefs(context).getString("session", null);
            return saved == null ? null : new JSONObject(saved);
        } catch (Exception unreadable) { return null; }
    }

    /** Throws when the write fails, so callers can roll back. */
    static void save(Context context, JSONObject session) throws IOException {
        if (!prefs(context).edit().putString("session", session.toString()).commit()) throw new IOException("Session could not be saved");
    }

    static void clear(Context context) { prefs(context).edit().clear().commit(); }
}
