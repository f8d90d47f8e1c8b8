/*
 * Posts runnables to the Android main thread, either at once or after a delay in milliseconds.
 */
package io.cylano.outbox;

import android.os.Handler;
import android.os.Looper;

class Dispatch {

    public static void invokeLater(long d, Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, d);
    }

    public static void runOnPreferedThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
