/*
 * Robolectric tests that launch MainActivity with various intents, take the object it registers on
 * its bridge's WebView under the name KronosNativo, call its methods and check three outputs: the
 * last JavaScript the page was told to evaluate, the activities started, and what reached the
 * shadowed PrintManager. Every test must call start first, because it sets controller, activity
 * and web, which page, scan and the assertions read.
 */
package pe.com.melnerel.rendiciones;

import static android.app.Activity.*;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.print.*;
import android.webkit.*;
import androidx.core.content.FileProvider;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowServiceWorkerController.class, MainActivityTest.ShadowPrintManager.class})
public class MainActivityTest {
    // The device's WebView provider and print service, missing in Robolectric.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Each call returns a new controller whose settings getter gives null and whose client
         * setter keeps nothing, so the activity can set up service workers without a real
         * provider.
         */
        @Implementation public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * The fields are static so tests can read the last print call's arguments without a shadow
         * instance. They keep their values across tests until the next print call overwrites them.
         */
        static String name; static PrintDocumentAdapter adapter; static PrintAttributes attributes;
        /**
         * No print job runs and null is returned, so tests drive the captured adapter themselves.
         */
        @Implementation protected PrintJob print(String n, PrintDocumentAdapter a, PrintAttributes at) { name = n; adapter = a; attributes = at; return null; }
    }

    // The FileProvider authority. The expected URI in sharesToWhatsAppElseChooser shows that files
    // in the cache dir map to its /cache/ path.
    static final String FP = "pe.com.melnerel.rendiciones.fileprovider";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    // Reports an installed WebView package (versionName 140) before the activity is built, then
    // returns the interface object the activity added under KronosNativo, or null if it added
    // none.
    MainActivity.Nativo start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // FileProvider keeps its path mapping per authority in this static map. Robolectric gives
        // each test a new cache dir, so a stale entry would resolve URIs against an earlier test's
        // directory.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // an earlier test's cache dir
        // setClass retargets any intent, including the launcher one, at MainActivity while keeping
        // its action, data and extras. setup() takes the activity through create, start and
        // resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(getApplication(), MainActivity.class)).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
        return (MainActivity.Nativo) shadowOf(web).getJavascriptInterface("KronosNativo");
    }

    // Advances the main looper by millis, running every task due by then, and returns the last
    // evaluated script, or null if none was evaluated yet. Calls add up: page(1400) then page(100)
    // reaches 1500 ms.
    String page(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    File cache(String name, String text) throws Exception {
        return Files.write(new File(getApplication().getCacheDir(), name).toPath(), text.getBytes()).toFile();
    }

    @Test public void launcherStartsBridgeWithNativo() {
        assertTrue(start(getApplication().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName())).disponible());
        assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void sharedAndViewedFilesReachThePage() throws Exception {
        start(new Intent(ACTION_SEND).putExtra(EXTRA_STREAM, FileProvider.getUriForFile(getApplication(), FP, cache("boleta.pdf", "pdf"))));
        // Nothing reaches the page within 1400 ms; the file arrives between 1400 and 1500 ms.
        assertNull(page(1400));
        // The arguments are the file's base64 content ("pdf" encodes to cGRm), its name and its
        // MIME type.
        assertTrue(page(100).endsWith("recibirNativo('cGRm','boleta.pdf','application/pdf')"));
        // newIntent hands the VIEW intent to the already running activity rather than starting a
        // new one.
        controller.newIntent(new Intent(ACTION_VIEW, FileProvider.getUriForFile(activity, FP, cache("foto.jpg", "jpg"))));
        assertTrue(page(1500).endsWith("recibirNativo('anBn','foto.jpg','image/jpeg')"));
    }

    // The first page(0) runs queued tasks so the scanner's IntentSender request is issued.
    // dispatchResult then answers under that request's code, and the second page(0) lets the reply
    // reach the page.
    String scan(MainActivity.Nativo n, int result, Intent data) {
        n.escanear();
        page(0);
        activity.getActivityResultRegistry().dispatchResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, result, data);
        return page(0);
    }

    @Test public void scanResultReachesThePage() throws Exception {
        MainActivity.Nativo n = start(new Intent());
        Intent ok = new Intent().putExtra(GmsDocumentScanningResult.EXTRA_PDF, Uri.fromFile(cache("p.pdf", "pdf")))
            .putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES, new ArrayList<>(List.of(Uri.fromFile(cache("p.jpg", "jpg")))));
        // Page images come first, then the PDF, each as base64 ("jpg" encodes to anBn).
        assertTrue(scan(n, RESULT_OK, ok).endsWith("recibirEscaneo('anBn','cGRm')"));
        assertTrue(scan(n, RESULT_CANCELED, null).endsWith("escaneoCancelado()"));
        // The PDF extra stays valid; only the page list now points at a missing file, which must
        // make the whole scan report failure.
        ok.putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES, new ArrayList<>(List.of(Uri.parse("file:///nada.jpg"))));
        assertTrue(scan(n, RESULT_OK, ok).contains("escaneoFallo('"));
    }

    @Test public void printsFileFromCacheOnly() throws Exception {
        MainActivity.Nativo n = start(new Intent());
        // The content is base64 of "%PDF". It is written to a cache file with the given name
        // before printing.
        n.imprimir("JVBERg==", "recibo.pdf");
        assertEquals("%PDF", Files.readString(new File(activity.getCacheDir(), "recibo.pdf").toPath()));
        assertEquals("recibo.pdf", ShadowPrintManager.name);
        File out = new File(activity.getFilesDir(), "out");
        // Calls the captured adapter directly, with null ranges and cancellation signal and a
        // callback that does nothing, to check that it copies the cached file into the descriptor.
        ShadowPrintManager.adapter.onWrite(null, ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY), null,
            new PrintDocumentAdapter.WriteResultCallback() {});
        assertEquals("%PDF", Files.readString(out.toPath()));
        // A name that climbs out of the cache dir must be refused with a toast, and no file may
        // appear one level up.
        n.imprimir("JVBERg==", "../x.pdf");
        assertTrue(page(0).endsWith("toast('No se pudo imprimir')"));
        assertFalse(new File(activity.getCacheDir().getParentFile(), "x.pdf").exists());
    }

    @Test public void printsHtmlOnA4() {
        start(new Intent()).imprimirHTML("<p>Recibo</p>", "informe");
        // imprW is read by reflection: a separate WebView that holds the HTML to print.
        WebView w = ReflectionHelpers.getField(activity, "imprW");
        assertEquals("<p>Recibo</p>", shadowOf(w).getLastLoadDataWithBaseURL().data);
        // Printing starts only once this WebView reports its page as finished.
        shadowOf(w).getWebViewClient().onPageFinished(w, "about:blank");
        assertEquals("informe", ShadowPrintManager.name);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ShadowPrintManager.attributes.getMediaSize());
    }

    @Test public void sharesToWhatsAppElseChooser() throws Exception {
        MainActivity.Nativo n = start(new Intent());
        String f = Uri.fromFile(cache("s.pdf", "pdf")).toString();
        n.compartirWA(f, "application/pdf");
        // Robolectric does not check activities by default, so the WhatsApp intent starts even
        // though no app resolves it.
        Intent s = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", s.getPackage());
        assertEquals("application/pdf", s.getType());
        assertEquals("content://" + FP + "/cache/s.pdf", s.getParcelableExtra(EXTRA_STREAM).toString());
        // The flags must be exactly read-grant, with nothing else set.
        assertEquals(FLAG_GRANT_READ_URI_PERMISSION, s.getFlags());
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_CHOOSER), chooser);
        // With checks on, the WhatsApp intent has no resolver and fails to start. Only the chooser
        // registered above resolves, so the fallback chooser titled Enviar is started.
        shadowOf(getApplication()).checkActivities(true);
        n.compartirWA(f, "application/pdf");
        assertEquals("Enviar", shadowOf(activity).getNextStartedActivity().getCharSequenceExtra(EXTRA_TITLE));
    }

    @Test public void opensAppSettings() {
        start(new Intent()).ajustes();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:pe.com.melnerel.rendiciones", i.getDataString());
        assertEquals(FLAG_ACTIVITY_NEW_TASK, i.getFlags());
    }

    @Test public void exportsApkToCache() throws Exception {
        MainActivity.Nativo n = start(new Intent());
        // Points the app's install path at a cache file so apk() has a readable source.
        activity.getApplicationInfo().sourceDir = cache("base.apk", "apk").getPath();
        File f = new File(n.apk());
        assertEquals(activity.getCacheDir(), f.getParentFile());
        assertEquals("apk", Files.readString(f.toPath()));
        activity.getApplicationInfo().sourceDir = "/nada.apk";
        // A source that cannot be read gives an empty string rather than a path.
        assertEquals("", n.apk());
    }
}
