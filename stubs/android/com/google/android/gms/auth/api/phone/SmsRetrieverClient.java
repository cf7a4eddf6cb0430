// Stand-in for the Google Play services SMS retriever (not available on this host): starting to listen needs
// nothing here and succeeds; no message arrives by itself.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
