/*
 * Hosts the Capacitor web app and gives its page native helpers through a JavaScript object named
 * KronosNativo: a one-page ML Kit document scan, printing of a base64 file or an HTML string,
 * sharing a file, opening app settings and copying the installed APK. Results go back to the page
 * as calls such as window.recibirEscaneo or window.escaneoFallo, evaluated on the bridge WebView;
 * text arguments first pass through esc so they fit in single-quoted literals. A file shared to or
 * opened with the app arrives as an intent, waits in pendiente, and is read 1.5 seconds later and
 * handed to window.recibirNativo.
 */
package pe.com.melnerel.rendiciones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends BridgeActivity {

    /**
     * Holds the next intent for entregar, which clears it on use, so each intent is delivered to
     * the page at most once.
     */
    private Intent pendiente=null;
    private WebView imprW=null;
    private ActivityResultLauncher<IntentSenderRequest> lanzadorEscaner;

    /**
     * Does nothing if the bridge or its WebView is absent, and posts the evaluation to the
     * WebView's thread, so it can be called from any thread.
     */
    private void js(String c){ if(getBridge()!=null&&getBridge().getWebView()!=null) getBridge().getWebView().post(()->getBridge().getWebView().evaluateJavascript(c,null)); }

    /**
     * The read loop stops at the first read that returns 0 or -1. NO_WRAP keeps the result on one
     * line, e.g. three bytes become four characters with no newline, so it can sit inside a quoted
     * JS literal.
     */
    private String leerB64(Uri u) throws Exception { try(InputStream i=getContentResolver().openInputStream(u)){ ByteArrayOutputStream bo=new ByteArrayOutputStream(); byte[] b=new byte[16384]; int n; while((n=i.read(b))>0) bo.write(b,0,n); return Base64.encodeToString(bo.toByteArray(),Base64.NO_WRAP); } }

    /**
     * Each method runs on the WebView's JavaScript thread, which is why most of them hop to the UI
     * thread with runOnUiThread.
     */
    public class Nativo {
        @JavascriptInterface public boolean disponible(){ return true; }
        /**
         * Asks for one page, camera only, and both JPEG and PDF output; the result comes back in
         * the lanzadorEscaner callback registered in onCreate.
         */
        @JavascriptInterface public void escanear(){ runOnUiThread(()->{ try{ GmsDocumentScannerOptions o=new GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(false)
            .setPageLimit(1)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG,GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL).build();
            GmsDocumentScanner sc=GmsDocumentScanning.getClient(o);
            // Either failure path reports to window.escaneoFallo with the escaped exception
            // message.
            sc.getStartScanIntent(MainActivity.this)
              .addOnSuccessListener(ps->lanzadorEscaner.launch(new IntentSenderRequest.Builder(ps).build()))
              .addOnFailureListener(e->js("window.escaneoFallo&&window.escaneoFallo('"+esc(String.valueOf(e.getMessage()))+"')")); }catch(Exception e){ js("window.escaneoFallo&&window.escaneoFallo('"+esc(String.valueOf(e.getMessage()))+"')"); } }); }

        @JavascriptInterface public void imprimir(String b64,String nombre){ runOnUiThread(()->{ try{
            // enCache rejects names that would leave the cache directory, so the decoded bytes are
            // only written inside it.
            final File f=enCache(nombre); try(FileOutputStream o=new FileOutputStream(f)){ o.write(Base64.decode(b64,Base64.DEFAULT)); }
            PrintManager pm=(PrintManager)getSystemService(Context.PRINT_SERVICE);
            pm.print(nombre,new PrintDocumentAdapter(){
                // Reports the document without a page count and always marks the layout as
                // changed.
                @Override public void onLayout(PrintAttributes a,PrintAttributes n,CancellationSignal cs,LayoutResultCallback cb,Bundle e){ cb.onLayoutFinished(new PrintDocumentInfo.Builder(nombre).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(),true); }
                // Ignores the requested page ranges, streams the whole cached file, and reports
                // ALL_PAGES.
                @Override public void onWrite(PageRange[] p,ParcelFileDescriptor pd,CancellationSignal cs,WriteResultCallback cb){ try{ copiar(new FileInputStream(f),new FileOutputStream(pd.getFileDescriptor())); cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES}); }catch(Exception e){ cb.onWriteFailed(e.getMessage()); } }
            },null);
        }catch(Exception e){ js("window.toast&&toast('No se pudo imprimir')"); } }); }

        @JavascriptInterface public void imprimirHTML(String html,String nombre){ runOnUiThread(()->{ try{
            WebView w=new WebView(MainActivity.this);
            // Printing starts only after the HTML has loaded, on A4 paper.
            w.setWebViewClient(new WebViewClient(){ @Override public void onPageFinished(WebView v,String u){ PrintManager pm=(PrintManager)getSystemService(Context.PRINT_SERVICE); pm.print(nombre,v.createPrintDocumentAdapter(nombre),new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()); } });
            // Keeping the off-screen WebView in imprW leaves it referenced after this lambda
            // returns, while its page is still loading.
            w.loadDataWithBaseURL(null,html,"text/html","UTF-8",null); MainActivity.this.imprW=w;
        }catch(Exception e){ js("window.toast&&toast('No se pudo imprimir')"); } }); }

        @JavascriptInterface public void compartirWA(String uri,String mime){ runOnUiThread(()->{
            // Comparte el archivo directamente con WhatsApp instalado; si no hay,
            // abre un selector generico.
            Intent s=new Intent(Intent.ACTION_SEND);
            // Expects a file-scheme URI; if it can't be turned into a FileProvider content URI,
            // nothing is shared.
            try{ File f=new File(Uri.parse(uri).getPath());
                 Uri c=FileProvider.getUriForFile(MainActivity.this,getPackageName()+".fileprovider",f);
                 s.setType(mime); s.putExtra(Intent.EXTRA_STREAM,c); s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch(Exception e){ return; }
            // Intenta entregar DIRECTO a WhatsApp / WhatsApp Business.
            String[] pk={"com.whatsapp","com.whatsapp.w4b"};
            // startActivity throws when the package is not installed, so the loop falls through to
            // the next package and then to the chooser.
            for(String p:pk){ try{ s.setPackage(p); startActivity(s); return; }catch(Exception e){ } }
            // Sin apps de WhatsApp instaladas: chooser generico.
            try{ s.setPackage(null); startActivity(Intent.createChooser(s,"Enviar")); }catch(Exception e){ }
        }); }

        /**
         * Falls back to the general settings screen if the app-details screen can't be opened.
         */
        @JavascriptInterface public void ajustes(){ runOnUiThread(()->{ try{ Intent i=new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package",getPackageName(),null)); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); }catch(Exception e){ try{ startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); }catch(Exception x){} } }); }

        // Copia el APK instalado a la cache y devuelve su ruta; cadena vacia si falla.
        @JavascriptInterface public String apk(){ try{ File f=new File(getCacheDir(),"Rendiciones.apk"); copiar(new FileInputStream(new File(getApplicationInfo().sourceDir)),new FileOutputStream(f)); return f.getAbsolutePath(); }catch(Exception e){ return ""; } }
    }

    @Override public void onCreate(Bundle b){ super.onCreate(b);
        // The launcher is registered in onCreate because the Activity Result API requires
        // registration before the activity starts.
        lanzadorEscaner=registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),res->{
            // A cancelled scan or missing data goes to window.escaneoCancelado, not to the failure
            // callback.
            if(res.getResultCode()!=Activity.RESULT_OK||res.getData()==null){ js("window.escaneoCancelado&&window.escaneoCancelado()"); return; }
            try{ GmsDocumentScanningResult r=GmsDocumentScanningResult.fromActivityResultIntent(res.getData());
                String jpg="",pdf="";
                // Only the first page's image is read, matching the one-page limit; a missing
                // image or PDF is sent as an empty string.
                if(r!=null&&r.getPages()!=null&&!r.getPages().isEmpty()) jpg=leerB64(r.getPages().get(0).getImageUri());
                if(r!=null&&r.getPdf()!=null) pdf=leerB64(r.getPdf().getUri());
                final String fj=jpg,fp=pdf;
                // The base64 strings are not escaped because their alphabet holds no quotes or
                // backslashes.
                getBridge().getWebView().post(()->getBridge().getWebView().evaluateJavascript("window.recibirEscaneo&&window.recibirEscaneo('"+fj+"','"+fp+"')",null));
            }catch(Exception e){ js("window.escaneoFallo&&window.escaneoFallo('"+esc(String.valueOf(e.getMessage()))+"')"); } });
        if(getBridge()!=null&&getBridge().getWebView()!=null) getBridge().getWebView().addJavascriptInterface(new Nativo(),"KronosNativo");
        // Cold start: the launch intent is queued like a later one.
        pendiente=getIntent(); entregarLuego(); }

    /**
     * If two intents arrive within the delay, the later one replaces the first and the second
     * scheduled run finds pendiente empty.
     */
    @Override protected void onNewIntent(Intent i){ super.onNewIntent(i); setIntent(i); pendiente=i; entregarLuego(); }
    private void entregarLuego(){ if(getBridge()!=null&&getBridge().getWebView()!=null) getBridge().getWebView().postDelayed(this::entregar,1500); }

    private void entregar(){ Intent i=pendiente; pendiente=null; if(i==null) return; String a=i.getAction(); Uri u=null;
        // Shared content comes from EXTRA_STREAM and opened content from the data URI; any other
        // action delivers nothing.
        if(Intent.ACTION_SEND.equals(a)) u=i.getParcelableExtra(Intent.EXTRA_STREAM);
        else if(Intent.ACTION_VIEW.equals(a)) u=i.getData(); if(u==null) return;
        // The resolver's MIME type wins; the intent's type is used only when the resolver returns
        // null.
        try{ String b64=leerB64(u); String mime=getContentResolver().getType(u); if(mime==null) mime=i.getType(); String nombre=nombreDe(u);
            js("window.recibirNativo&&window.recibirNativo('"+b64+"','"+esc(nombre)+"','"+esc(mime==null?"":mime)+"')"); }
        catch(Exception e){ e.printStackTrace(); js("window.toast&&toast('No se pudo leer el archivo')"); } }

    /**
     * Falls back to "archivo" when the query fails, returns no row, or has no DISPLAY_NAME column.
     */
    private String nombreDe(Uri u){ String n="archivo"; try{ Cursor c=getContentResolver().query(u,null,null,null,null);
        if(c!=null){ try{ if(c.moveToFirst()){ int x=c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if(x>=0) n=c.getString(x); } } finally{ c.close(); } } }catch(Exception e){} return n; }
    /**
     * For example, it's + newline becomes it\'s followed by a space; backslashes are doubled first
     * so the later escapes are not doubled again.
     */
    private String esc(String s){ return s.replace("\\","\\\\").replace("'","\\'").replace("\n"," "); }
    /**
     * Both paths are made canonical, so "a.pdf" maps into the cache directory but "../a.pdf" ends
     * up outside it and is rejected.
     */
    private File enCache(String nombre) throws Exception { File base=getCacheDir().getCanonicalFile(); File f=new File(base,nombre).getCanonicalFile();
        if(!f.getPath().startsWith(base.getPath()+File.separator)) throw new SecurityException("Nombre de archivo no valido"); return f; }
    /**
     * Closes both streams even when a read or write fails.
     */
    private static void copiar(InputStream i,OutputStream o) throws Exception { try(i;o){ byte[] b=new byte[16384]; int n; while((n=i.read(b))>0) o.write(b,0,n); } }
}
