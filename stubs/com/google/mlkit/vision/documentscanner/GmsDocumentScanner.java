// Stand-in for Google's ML Kit document scanner, a Play services screen that no registry serves.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) { this.options = options; }

    /** Asks for the scanner screen, which answers with GmsDocumentScanningResult's extras. */
    public Task<IntentSender> getStartScanIntent(Activity activity) {
        // This stub returns an already-finished task whose sender opens a plain local intent; ML
        // Kit's sender opens the Play services scanner screen instead.
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, options.request, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
