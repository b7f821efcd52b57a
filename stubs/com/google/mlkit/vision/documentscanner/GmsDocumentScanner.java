// Stand-in for ML Kit's document scanner (not served; on a device a camera screen of Google Play
// services): gives the IntentSender that starts the scanner screen with the options as extras, or
// fails when no scanner screen is installed.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    private static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent intent = options.toExtras().setAction(ACTION_SCAN);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return Tasks.forException(new IllegalStateException("The document scanner is unavailable."));
        }
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
    }
}
