// Stand-in for Google's ML Kit document scanner, a Play services screen that no registry serves.
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScanning {
    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) { return new GmsDocumentScanner(options); }
}
