/*
 * Runs the web app inside a single WebView pinned to TrustedUrl.BASE, with a thin progress bar
 * above it and a retry panel that replaces it when a page fails to load. The WebViewClient drives
 * navigation. Trusted pages load in place, the quote PDF path is downloaded natively, untrusted
 * subresources are answered with an empty body, and only support-mail and WhatsApp links are
 * handed to other apps. downloadPdf reuses the WebView's session cookie on a background executor
 * and opens the file through a FileProvider. onCreate also schedules ReturnWorker, which reads the
 * same cookie store.
 */
package net.galbezo.orcamento;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MainActivity extends ComponentActivity {
    private ProgressBar progress;
    private WebView web;
    /**
     * Single worker thread, so PDF downloads run one at a time and off the UI thread. It is shut
     * down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * error is null exactly when no retry panel is attached. showError relies on this so it never
     * stacks a second panel.
     */
    private LinearLayout root, error;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246,247,242));
        // Pads root by both system-bar and keyboard insets, so page content is neither drawn under
        // the status or navigation bars nor covered by the keyboard. The insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root,(v,i)->{Insets s=i.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.ime());v.setPadding(s.left,s.top,s.right,s.bottom);return i;}); setContentView(root);
        // Max 100 matches the 0–100 range that onProgressChanged delivers.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
        // The bar is 6 px tall.
        root.addView(progress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,6));
        // Height 0 with weight 1 gives the WebView all vertical space left after the progress bar.
        web=new WebView(this); root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // Multiple windows are enabled so target=_blank links reach onCreateWindow. Automatic
        // JavaScript windows stay off, so script-opened windows without a user action are not
        // created. File, content and mixed-content loading are all refused.
        WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSafeBrowsingEnabled(true); s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setUserAgentString(s.getUserAgentString()+" GalbezoAndroid/1.2.0");
        // Cookies carry the login session; third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        // The clipboard bridge exists only where the feature is supported and is exposed to BASE's
        // origin. The handler copies only when the fourth argument (the main-frame flag in the
        // listener signature) is true, the origin passes isTrusted, and the text is non-null and
        // at most 20000 chars. Otherwise it ignores the message and sends no reply.
        if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(web,"GalbezoClipboard",Collections.singleton(TrustedUrl.BASE),(v,msg,origin,first,reply)->{String data=msg.getData(); if(first&&TrustedUrl.isTrusted(origin.toString())&&data!=null&&data.length()<=20000){((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Orçamento OrçaPro",data));reply.postMessage("copied");}});
        web.setWebViewClient(new WebViewClient(){
            // Order matters. The PDF path is checked before the general trusted check, otherwise a
            // trusted PDF link would load inside the WebView. Untrusted main-frame navigations
            // with a user gesture go to external, which itself opens only mail or WhatsApp. Every
            // other untrusted navigation, such as a script redirect without a gesture, returns
            // true and is dropped.
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){String u=r.getUrl().toString();if(r.isForMainFrame()&&r.hasGesture()&&TrustedUrl.isTrusted(u)&&"/quote-pdf.php".equals(r.getUrl().getPath())){downloadPdf(u);return true;}if(TrustedUrl.isTrusted(u))return false;if(r.isForMainFrame()&&r.hasGesture())external(u);return true;}
            // Returning null lets the WebView fetch trusted requests normally. Untrusted scripts,
            // images or frames receive an empty text body instead of their content.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){ if(!TrustedUrl.isTrusted(r.getUrl().toString())) return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0])); return null; }
            // Flushing persists the session cookie to storage, so ReturnWorker and later runs see
            // the current login.
            @Override public void onPageFinished(WebView v,String u){CookieManager.getInstance().flush();}
            // Only main-frame failures show the panel; failed images or scripts leave the page up.
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()) showError();}
            // Any certificate error cancels the load; there is no path that proceeds past it.
            @Override public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){h.cancel();showError();}
        });
        // onCreateWindow refuses windows not triggered by the user by returning false. For
        // user-triggered ones it hands over a throwaway WebView whose first navigation is routed
        // like the main view: PDF, in-place load, or external. The throwaway view is then
        // destroyed.
        web.setWebChromeClient(new WebChromeClient(){
            // The bar hides once progress reaches 100.
            @Override public void onProgressChanged(WebView v,int p){progress.setProgress(p);progress.setVisibility(p==100?View.GONE:View.VISIBLE);}
            // WebView temporária que só captura a URL da nova janela e a encaminha.
            @Override public boolean onCreateWindow(WebView v,boolean d,boolean u,Message m){if(!u)return false;WebView temp=new WebView(MainActivity.this);temp.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView w,WebResourceRequest r){String url=r.getUrl().toString();if(TrustedUrl.isTrusted(url)){if("/quote-pdf.php".equals(r.getUrl().getPath()))downloadPdf(url);else web.loadUrl(url);}else external(url);w.destroy();return true;}});((WebView.WebViewTransport)m.obj).setWebView(temp);m.sendToTarget();return true;}
        });
        // Only trusted URLs reported with a PDF MIME type are fetched natively; any other download
        // just shows a hint.
        web.setDownloadListener((u,a,c,m,l)->{if(TrustedUrl.isTrusted(u)&&"application/pdf".equalsIgnoreCase(m))downloadPdf(u);else Toast.makeText(this,"Abra o download pelo navegador.",Toast.LENGTH_LONG).show();});
        web.loadUrl(TrustedUrl.BASE+"/index.php");
        // The callback is always enabled, so back walks WebView history and closes the activity
        // only when there is none.
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){goBack();}});
        setupReminders();
    }
    /**
     * Mail links open with SENDTO and WhatsApp links with VIEW; any other URL returns without
     * action. If no app can handle the intent, a fallback toast explains what to do.
     */
    private void external(String u){boolean m=TrustedUrl.isSupportMail(u);if(!m&&!TrustedUrl.isWhatsApp(u))return;try{startActivity(new Intent(m?Intent.ACTION_SENDTO:Intent.ACTION_VIEW,Uri.parse(u)));}catch(ActivityNotFoundException e){Toast.makeText(this,m?"Envie seu pedido para suporte@mail.example pelo seu e-mail.":"Instale um navegador ou WhatsApp para abrir a conversa.",Toast.LENGTH_LONG).show();}}
    private void goBack(){if(web.canGoBack())web.goBack();else finish();}
    /**
     * Hides the WebView, and returns early if a panel already exists, so repeated errors add
     * nothing. Retry removes the panel, resets error to null and reloads the start page, not the
     * URL that failed.
     */
    private void showError(){runOnUiThread(()->{web.setVisibility(View.GONE);if(error!=null)return;error=new LinearLayout(this);error.setOrientation(LinearLayout.VERTICAL);error.setPadding(40,80,40,40);TextView t=new TextView(this);t.setText("Vamos reconectar?\n\nO OrçaPro usa internet para manter seus orçamentos sincronizados. Confira sua conexão e tente novamente.");t.setTextSize(20);error.addView(t);Button b=new Button(this);b.setText("Tentar novamente");error.addView(b);b.setOnClickListener(v->{root.removeView(error);error=null;web.setVisibility(View.VISIBLE);web.loadUrl(TrustedUrl.BASE+"/index.php");});root.addView(error);});}
    /**
     * The channel id "returns" is the one ReturnWorker posts to. KEEP makes repeated onCreate
     * calls leave an existing 30-minute schedule untouched, and runs wait for a network. On API
     * 33+ the permission prompt appears only while the permission is missing and notificationAsked
     * is false; both buttons set that flag, so it shows at most once.
     */
    private void setupReminders(){getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("returns","Retorno de orçamentos",NotificationManager.IMPORTANCE_DEFAULT));WorkManager.getInstance(this).enqueueUniquePeriodicWork("galbezo-returns",ExistingPeriodicWorkPolicy.KEEP,new PeriodicWorkRequest.Builder(ReturnWorker.class,30,TimeUnit.MINUTES).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build());if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=android.content.pm.PackageManager.PERMISSION_GRANTED&&!getPreferences(MODE_PRIVATE).getBoolean("notificationAsked",false))new AlertDialog.Builder(this).setTitle("Lembrar dos orçamentos?").setMessage("Receba um aviso quando houver orçamentos para enviar ou clientes para acompanhar. O Android pode atrasar os avisos para economizar bateria.").setPositiveButton("Ativar avisos",(d,w)->{getPreferences(MODE_PRIVATE).edit().putBoolean("notificationAsked",true).apply();requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},10);}).setNegativeButton("Agora não",(d,w)->getPreferences(MODE_PRIVATE).edit().putBoolean("notificationAsked",true).apply()).show();}
    /**
     * The cookie is read on the UI thread before handing off to io. Redirects are not followed, so
     * a 3xx fails like any non-200. A null content type becomes "null" and fails the PDF check.
     * Downloads over 20971520 bytes abort mid-stream. Any exception ends in the same toast; on
     * success the cached file opens through the package's ".files" provider with a read grant.
     */
    private void downloadPdf(String url){String cookie=CookieManager.getInstance().getCookie(TrustedUrl.BASE);Toast.makeText(this,"Preparando PDF…",Toast.LENGTH_SHORT).show();io.execute(()->{try{HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(15000);c.setReadTimeout(20000);if(cookie!=null)c.setRequestProperty("Cookie",cookie);try{if(c.getResponseCode()!=200||!String.valueOf(c.getContentType()).toLowerCase(Locale.ROOT).startsWith("application/pdf"))throw new IOException();File directory=new File(getCacheDir(),"quotes");directory.mkdirs();File file=new File(directory,"orcamento-"+System.currentTimeMillis()+".pdf");try(InputStream in=c.getInputStream();OutputStream out=new FileOutputStream(file)){byte[] b=new byte[8192];int n,total=0;while((n=in.read(b))!=-1){total+=n;if(total>20971520)throw new IOException();out.write(b,0,n);}}runOnUiThread(()->{Intent i=new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(this,getPackageName()+".files",file),"application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);try{startActivity(i);}catch(ActivityNotFoundException e){Toast.makeText(this,"Instale um leitor de PDF para abrir o orçamento.",Toast.LENGTH_LONG).show();}});}finally{c.disconnect();}}catch(Exception e){runOnUiThread(()->Toast.makeText(this,"Não foi possível abrir o PDF. Entre novamente e tente outra vez.",Toast.LENGTH_LONG).show());}});}
    /**
     * shutdown lets an already queued download finish but rejects new ones.
     */
    @Override protected void onDestroy(){io.shutdown();web.destroy();super.onDestroy();}
}
