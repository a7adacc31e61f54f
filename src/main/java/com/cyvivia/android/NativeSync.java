/*
 * Keeps a per-account queue of offline inventory additions in SharedPreferences and uploads it
 * from a JobScheduler job. enqueue() stamps each entry with a fresh operation id, appends it (up
 * to 500) and schedules the job. sync() posts entries oldest first, at most ten per call, and
 * removes each one only after the server accepts it. Queue edits synchronize on the NativeSync
 * class, which PendingActivity also locks, while SYNC_LOCK keeps two uploads from overlapping. A
 * 400, 409 or 422 response halts the run and records a status for review; any other error
 * propagates.
 */
package com.cyvivia.android;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeSync extends JobService {
    static final Object SYNC_LOCK = new Object();
    private volatile boolean stopped;

    /**
     * Each user id gets its own preferences file, so queue, status and conflict keys never mix
     * between accounts.
     */
    static SharedPreferences store(Context context, long userId) {
        return context.getSharedPreferences("native_work_" + userId, MODE_PRIVATE);
    }

    static synchronized JSONArray pending(Context context, long userId) {
        // Corrupt stored JSON raises an exception instead of yielding an empty list. Callers that
        // write back therefore stop rather than overwrite the queue with nothing.
        try { return new JSONArray(store(context, userId).getString("queue", "[]")); }
        catch (Exception caused) { throw new IllegalStateException("Pending entries need recovery", caused); }
    }

    static synchronized void enqueue(Context context, JSONObject item) throws Exception {
        long userId = ApiClient.userId();
        if (userId == 0) throw new Exception("Sign in first");
        JSONArray queue = pending(context, userId);
        if (queue.length() >= 500) throw new Exception("Sync or export pending entries before adding more");
        // The operation_id is what sync() later uses to find and remove this exact entry. A 409
        // conflict is also recorded against it.
        item.put("operation_id", UUID.randomUUID().toString()); queue.put(item);
        // commit() writes synchronously and reports failure, so the job is scheduled only once the
        // entry is actually stored.
        if (!store(context, userId).edit().putString("queue", queue.toString()).commit()) throw new Exception("Device storage unavailable");
        schedule(context);
    }

    static void schedule(Context context) {
        if (ApiClient.userId() == 0 || pending(context, ApiClient.userId()).length() == 0) return;
        // Nothing is scheduled when signed out or when the queue is empty. The job is persisted
        // and runs on any network, with exponential backoff starting at 30 seconds.
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(701, new ComponentName(context, NativeSync.class)).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }

    static void cancel(Context context) { context.getSystemService(JobScheduler.class).cancel(701); }

    static String sync(Context context) throws Exception {
        synchronized (SYNC_LOCK) { return syncLocked(context); }
    }

    private static String syncLocked(Context context) throws Exception {
        long userId = ApiClient.userId(); if (userId == 0) return "Sign in before synchronizing.";
        JSONArray queue = pending(context, userId); int sent = 0;
        // Sends at most ten entries per call. For example, with 25 queued the first run sends 10
        // and leaves 15, so onStartJob asks to be retried.
        while (queue.length() > 0 && sent < 10) {
            JSONObject item = queue.getJSONObject(0);
            try { ApiClient.request("/api/inventory/offline-intake", item); }
            catch (ApiClient.ApiError rejected) {
                // On 409 the entry's id and the server's current_quantity are saved for the review
                // screen. The returned text starts with "Needs review", which onStartJob checks to
                // stop retrying.
                if (rejected.status != 409 && rejected.status != 400 && rejected.status != 422) throw rejected;
                SharedPreferences.Editor editor = store(context, userId).edit().putString("sync_status", rejected.getMessage());
                if (rejected.status == 409) editor.putString("conflict_id", item.getString("operation_id")).putInt("conflict_quantity", rejected.details.getInt("current_quantity"));
                editor.commit(); return "Needs review: " + rejected.getMessage();
            }
            // If the account switched during the request, the run stops here and the sent entry
            // stays in the old account's queue.
            if (ApiClient.userId() != userId) throw new Exception("Account changed; synchronization stopped");
            synchronized (NativeSync.class) {
                // The queue is reread under the class lock because enqueue or a review may have
                // changed it during the network call. Removing by id rather than by position keeps
                // those changes intact.
                queue = pending(context, userId);
                for (int index = 0; index < queue.length(); index++) if (queue.getJSONObject(index).getString("operation_id").equals(item.getString("operation_id"))) { queue.remove(index); break; }
                if (!store(context, userId).edit().putString("queue", queue.toString()).remove("conflict_id").commit()) throw new Exception("Could not record sync; safe to retry");
                sent++;
            }
        }
        String status = "Synchronized " + sent + " pending additions."; store(context, userId).edit().putString("sync_status", status).commit(); return status;
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        new Thread(() -> {
            boolean retry = true;
            // Retry is turned off only when review is needed, no one is signed in, or the queue is
            // empty. Any exception forces a retry.
            try { ApiClient.initialize(this); String result = sync(this); retry = !(result.startsWith("Needs review") || ApiClient.userId() == 0 || pending(this, ApiClient.userId()).length() <= 0); }
            catch (Exception ignored) { retry = true; }
            // After onStopJob has run, jobFinished is skipped; that method itself returns true to
            // ask for a reschedule.
            if (!stopped) jobFinished(parameters, retry);
        }, "mtgcc-sync").start();
        // Returning true tells the scheduler the work continues on the thread until jobFinished is
        // called.
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) { stopped = true; return true; }
}
