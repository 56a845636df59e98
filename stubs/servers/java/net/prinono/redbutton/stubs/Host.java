/*
 * Plays the part of the Android host that Robolectric leaves out: Robolectric records the
 * services the app starts but runs none, so this runs each one as the platform would, then lets
 * the main looper deliver the results, until no service is pending.
 */
package net.prinono.redbutton.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Host {

    public static void runServices() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null)
                return;
            try {
                Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class);
                // A fresh instance handles each intent on this thread and is never destroyed,
                // unlike Android's single worker thread and onDestroy.
                Robolectric.buildIntentService(service, intent).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
