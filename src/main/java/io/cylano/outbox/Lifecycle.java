/*
 * Counts started activities through the application's lifecycle callbacks and switches Outbox
 * between resigned and resumed as that count reaches zero or leaves it. The static fields hold a
 * single registration, and stop only undoes one that start made.
 */
package io.cylano.outbox;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Resigns Outbox when the application's last started activity stops, and resumes it when an
 * activity starts again. The API passes no Context, so the application is taken from the
 * ActivityThread. A second start registers nothing more; stop undoes start.
 */
class Lifecycle {

    protected static Application application = null;
    protected static Application.ActivityLifecycleCallbacks callbacks = null;
    /**
     * Counts activities started and not yet stopped since registration; activities started before
     * start() are not counted.
     */
    protected static int started = 0;
    /**
     * Set only by a resign, so the first activity start after registration does not call resume.
     */
    protected static boolean resigned = false;

    public static void start() {
        if (callbacks != null)
            return;
        try {
            application = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // Any reflection failure leaves application null; callbacks stays null as well, so a
            // later start tries again.
            application = null;
        }
        if (application == null) {
            PPLog.log(PPLog.LOG_LEVEL_WARN, PPLog.LOG_CONTEXT_LOCAL, "No application, lifecycle not followed.");
            return;
        }
        callbacks = new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                if (started++ == 0 && resigned) {
                    resigned = false;
                    Outbox.resume();
                }
            }

            public void onActivityStopped(Activity activity) {
                // The 0 < started guard keeps the count from going negative when an activity that
                // started before registration stops; such a stop does not resign.
                if (0 < started && --started == 0) {
                    resigned = true;
                    Outbox.resign();
                }
            }

            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        };
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    public static void stop() {
        if (callbacks != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
            callbacks = null;
            // resigned is kept, so after a later start the next activity start can still call
            // resume.
            started = 0;
        }
    }
}
