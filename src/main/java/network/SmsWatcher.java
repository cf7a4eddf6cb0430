/*
 * Constructing an instance is the whole API. The first call with a non-null context registers one
 * receiver for the SMS retriever broadcast on the application context, and every later call
 * returns at once. Received texts go to RxBus, so listeners subscribe there rather than to this
 * class.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import bus.RxBus;

/** Hands each text the SMS retriever delivers to RxBus's SMS stream; the receiver is registered once per process. */
public class SmsWatcher {

    private static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    private static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    /**
     * Process-wide, so it survives screens being recreated and is never reset.
     */
    private static boolean registered;

    public SmsWatcher(Context context) {
        synchronized (SmsWatcher.class) {
            // The flag is set inside the lock, so concurrent first calls register only one
            // receiver. A null context leaves it unset, so a later call can still register.
            if (registered || context == null) return;
            registered = true;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String message = intent.getStringExtra(EXTRA_SMS_MESSAGE);
                // Broadcasts without the message extra are ignored.
                if (message != null) RxBus.getInstance().publishSms(message);
            }
        };
        IntentFilter filter = new IntentFilter(SMS_RETRIEVED_ACTION);
        // Registered on the application context, so the receiver is not tied to the screen that
        // created it.
        Context app = context.getApplicationContext();
        // From API 33 a receiver must declare its export flag. RECEIVER_EXPORTED lets the Play
        // services broadcast, sent from another app, reach it.
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else app.registerReceiver(receiver, filter);
    }
}
