// Stand-in for Google's ML Kit document scanner, a Play services screen that no registry serves.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;

/**
 * Each builder setter stores its value as an extra on the one scan Intent that the built options
 * carry.
 */
public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101, RESULT_FORMAT_PDF = 102, SCANNER_MODE_FULL = 1;
    final Intent request = new Intent("com.google.mlkit.vision.documentscanner.SCAN");

    public static class Builder {
        private final GmsDocumentScannerOptions o = new GmsDocumentScannerOptions();

        public Builder setGalleryImportAllowed(boolean allowed) { o.request.putExtra("galleryImportAllowed", allowed); return this; }
        public Builder setPageLimit(int limit) { o.request.putExtra("pageLimit", limit); return this; }
        public Builder setResultFormats(int format, int... more) { o.request.putExtra("resultFormat", format).putExtra("moreResultFormats", more); return this; }
        public Builder setScannerMode(int mode) { o.request.putExtra("scannerMode", mode); return this; }
        public GmsDocumentScannerOptions build() { return o; }
    }
}
