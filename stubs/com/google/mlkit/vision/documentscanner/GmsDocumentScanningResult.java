// Stand-in for Google's ML Kit document scanner, a Play services screen that no registry serves.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    /** The scanner screen's result extras: the page images (a list of Uri) and the PDF (a Uri). */
    public static final String EXTRA_PAGES = "pages", EXTRA_PDF = "pdf";
    private final List<Page> pages = new ArrayList<>();
    private Pdf pdf;

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        GmsDocumentScanningResult r = new GmsDocumentScanningResult();
        ArrayList<Uri> uris = data.getParcelableArrayListExtra(EXTRA_PAGES);
        if (uris != null) for (Uri u : uris) r.pages.add(new Page(u));
        Uri pdf = data.getParcelableExtra(EXTRA_PDF);
        if (pdf != null) r.pdf = new Pdf(pdf);
        return r;
    }

    public List<Page> getPages() { return pages; }
    public Pdf getPdf() { return pdf; }

    public static class Page {
        final Uri uri;
        Page(Uri uri) { this.uri = uri; }
        public Uri getImageUri() { return uri; }
    }

    public static class Pdf {
        final Uri uri;
        Pdf(Uri uri) { this.uri = uri; }
        public Uri getUri() { return uri; }
    }
}
