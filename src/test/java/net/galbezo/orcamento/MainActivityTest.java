/*
 * Runs MainActivity and ReturnWorker under Robolectric, with the host's requests answered by the
 * AppExample server, which the class starts once as a separate java process reading a temporary
 * data file. Before each test the data file is reset to three quotes of the demo session, the
 * startup provider is installed and a fresh activity is launched, after which root, web and client
 * point into its view tree. Tests play the WebView engine by calling the client and chrome client
 * directly, and see what reached the server by reading the log it prints to. The static helpers
 * launch, web and request are also used by Start. awaitActivity and remind idle the main looper so
 * that work posted to it by background threads can finish.
 */
package net.galbezo.orcamento;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs, started as the launcher starts MainActivity. Those that reach https://app.example
 * run against its stand-in, stubs/AppExample.java, started as its own process on data written here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, whose shadow records started activities and granted
     * permissions; getNextStartedActivity removes each intent it returns.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Parent of the WebView: child 0 is the progress bar and child 1 the WebView, and an error
     * panel, when shown, is added as child 2.
     */
    private ViewGroup root;
    private WebView web;
    /**
     * The client MainActivity set on the WebView; tests call it directly where the engine would.
     */
    private WebViewClient client;
    /**
     * Shared by all tests and set once: data is the file the server rereads on each request, and
     * log collects the server's standard output and errors, one line per answered request.
     */
    private static File data, log;
    private static Process server;

    @BeforeClass public static void startStandIn() throws Exception {
        data = File.createTempFile("app-example", ".txt");
        log = File.createTempFile("app-example", ".log");
        // The path to the server source is relative, so tests must run from the project root; java
        // runs the single source file directly with the data file as its only argument, and
        // merging standard error keeps stack traces in the same log.
        server = new ProcessBuilder("java", "stubs/AppExample.java", data.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 100 ms for the server's start message, at most 300 times, about 30
        // seconds.
        for (int i = 0; i < 300 && !requests().contains("listening"); i++) Thread.sleep(100);
    }

    @AfterClass public static void stopStandIn() {
        // Stops the server once, after the last test of the class.
        server.destroy();
    }

    /**
     * Replaces the whole data file, one quote per argument joined by newlines; since the server
     * rereads it per request, a test can change the quotes between calls without restarting
     * anything.
     */
    static void write(String... quotes) throws Exception {
        Files.write(data.toPath(), String.join("\n", quotes).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Everything the server has printed so far; tests compare two snapshots to show that no
     * request was made, or search it for a request line with its status.
     */
    static String requests() throws Exception {
        return Files.readString(log.toPath());
    }

    /** The host's part of the start (Robolectric installs no content provider), then the launch. */
    @Before public void start() throws Exception {
        // Fields are session, number, client, total, state and follow-up: the draft is due at
        // once, the sent quote once its follow-up date has come, and the won quote never.
        write("demo|101|Maria Souza|1250.00|draft|-", "demo|102|Padaria Pão Quente|480.50|sent|2026-01-10", "demo|103|João Lima|3200.00|won|-");
        // Installing the androidx.startup provider first lets the initializers it runs, such as
        // WorkManager's default one, exist before the activity uses them.
        Robolectric.setupContentProvider(InitializationProvider.class, "net.galbezo.orcamento.androidx-startup");
        activity = launch();
        root = (ViewGroup) web(activity).getParent();
        web = web(activity);
        // Robolectric's shadow keeps the client passed to setWebViewClient, so the tests get the
        // activity's own instance.
        client = shadowOf(web).getWebViewClient();
    }

    static MainActivity launch() {
        // setup() drives create, start, postCreate, resume and visible, so the returned activity
        // is on screen and any dialog it opens at launch is already showing.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView web(MainActivity activity) {
        // Walks a fixed layout: the content view's first child is a container whose child 1 is the
        // WebView and whose child 0 is the progress bar; if that layout changes, this cast fails
        // in every test and in Start.
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    /** A request as the WebView engine passes it to the clients. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // Only what the clients read is varied: the request is never a redirect, is always GET and
        // has no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Idles the main looper until the PDF download has started an activity or shown its failure. */
    private Intent awaitActivity() throws Exception {
        // Each round sleeps 50 ms and runs the tasks posted to the main thread, for up to 200
        // rounds, about 10 seconds; it stops early once an activity starts or once the latest
        // toast is no longer the preparing message, as when the failure toast replaces it.
        for (int i = 0; i < 200 && shadowOf(app).peekNextStartedActivity() == null && "Preparando PDF…".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the started intent and removes it from the queue, or null when the download
        // failed or timed out.
        return shadowOf(app).getNextStartedActivity();
    }

    /** ReturnWorker off the test thread, which idles the main looper where the worker reads the cookie. */
    private ListenableWorker.Result remind() throws Exception {
        // The worker gets its own single-thread executor as its background executor.
        ReturnWorker worker = TestWorkerBuilder.from(app, ReturnWorker.class, Executors.newSingleThreadExecutor()).build();
        // doWork runs on a new thread so that this one is free to idle the main looper; run here,
        // it would wait for a main-thread task that could never run.
        FutureTask<ListenableWorker.Result> run = new FutureTask<>(worker::doWork);
        new Thread(run).start();
        while (!run.isDone()) shadowOf(Looper.getMainLooper()).idle();
        // Returns the worker's result, or rethrows its exception wrapped in an ExecutionException.
        return run.get();
    }

    @Test public void openApp() {
        // At launch the activity is expected to load the index page of the app's host.
        assertEquals("https://app.example/index.php", shadowOf(web).getLastLoadedUrl());
        WebSettings s = web.getSettings();
        // JavaScript, DOM storage and multiple windows must be on, file and content access off,
        // and plain HTTP content never allowed into the HTTPS page.
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.supportMultipleWindows());
        assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        // The engine's user agent is kept, with the app's marker appended after a space.
        assertTrue(s.getUserAgentString().endsWith(" GalbezoAndroid/1.2.0"));
    }

    @Test public void setUpReminders() throws Exception {
        // Expects the returns channel, and periodic unique work every 30 minutes that waits for a
        // network connection, both set up at launch.
        assertEquals("returns", app.getSystemService(NotificationManager.class).getNotificationChannel("returns").getId());
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("galbezo-returns").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(TimeUnit.MINUTES.toMillis(30), work.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
        // Either answer is remembered, so the prompt shows once.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lembrar dos orçamentos?", shadowOf(prompt).getTitle().toString());
        // Declining; idling runs the click's follow-up, including the write of the answer, before
        // the next launch reads it.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the recorded dialog means that a null after the relaunch shows no prompt was
        // opened.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Forgets the answer, using commit so the write is done before the next launch; accepting
        // then asks for POST_NOTIFICATIONS and stores notificationAsked.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().clear().commit();
        activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("notificationAsked", false));
    }

    @Test public void back() {
        // Two history entries let the WebView go back, so the back press must call goBack once and
        // keep the activity open.
        shadowOf(web).pushEntryToHistory("https://app.example/index.php");
        shadowOf(web).pushEntryToHistory("https://app.example/orcamentos.php");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // A new activity has no history in its shadow, so the same press finishes it.
        MainActivity fresh = launch();
        fresh.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    @Test public void stayOnSite() {
        // false lets the WebView load a page of the app's host itself; true drops a page of any
        // other host, and no outside app is opened for it.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://app.example/orcamentos.php", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true, true)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void contactSupport() {
        // The support address with a subject opens a SENDTO intent, and a WhatsApp link opens a
        // VIEW intent.
        client.shouldOverrideUrlLoading(web, request("mailto:suporte@mail.example?subject=Ajuda", true, true));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(web, request("https://wa.me/5511999999999", true, true));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // These are refused with nothing started: a link without a user gesture, another
        // recipient, and an added cc header.
        client.shouldOverrideUrlLoading(web, request("mailto:suporte@mail.example", true, false));
        client.shouldOverrideUrlLoading(web, request("mailto:outro@mail.example", true, true));
        client.shouldOverrideUrlLoading(web, request("mailto:suporte@mail.example?subject=a&cc=x@mail.example", true, true));
        assertNull(shadowOf(app).getNextStartedActivity());
        // From here startActivity throws when no app resolves the intent, so the mail link falls
        // back to a toast naming the address.
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(web, request("mailto:suporte@mail.example", true, true));
        assertEquals("Envie seu pedido para suporte@mail.example pelo seu e-mail.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void blockOutsideResources() throws Exception {
        // A subresource of another host gets an empty text/plain answer instead of a network
        // fetch; the app's host gets null, which lets the WebView load it itself.
        WebResourceResponse blocked = client.shouldInterceptRequest(web, request("https://cdn.other.example/x.js", false, false));
        assertTrue("text/plain".equals(blocked.getMimeType()) && blocked.getData().read() == -1);
        assertNull(client.shouldInterceptRequest(web, request("https://app.example/app.js", false, false)));
    }

    @Test public void loadingProgress() {
        // Progress below 100 shows the bar and 100 hides it.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, root.getChildAt(0).getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, root.getChildAt(0).getVisibility());
    }

    @Test public void errorPanel() {
        // An error in a subresource leaves the page as it is, with no panel added.
        client.onReceivedError(web, request("https://app.example/app.js", false, false), null);
        assertEquals(2, root.getChildCount());
        client.onReceivedError(web, request("https://app.example/index.php", true, false), null);
        // Reported twice, the main-frame error still adds only one panel, as the count of three
        // shows.
        client.onReceivedError(web, request("https://app.example/index.php", true, false), null);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(3, root.getChildCount());
        ViewGroup panel = (ViewGroup) root.getChildAt(2);
        assertTrue(((TextView) panel.getChildAt(0)).getText().toString().startsWith("Vamos reconectar?"));
        // A different page is loaded first to show that retry reloads the index page, not the last
        // URL, and removes the panel.
        web.loadUrl("https://app.example/orcamentos.php");
        panel.getChildAt(1).performClick();
        assertEquals(2, root.getChildCount());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://app.example/index.php", shadowOf(web).getLastLoadedUrl());
        boolean[] cancelled = {false};
        // The handler records cancel; the error itself is null, so the client must act without
        // reading it, cancel, and show the panel again.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals(3, root.getChildCount());
    }

    @Test public void newWindows() {
        // A window opened without a user gesture is refused.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, null));
        for (String url : new String[] {"https://app.example/cliente.php?id=7", "https://app.example/quote-pdf.php?id=101", "https://wa.me/5511999999999"}) {
            WebView.WebViewTransport transport = web.new WebViewTransport();
            // A message to the main looper carries the transport, in which the chrome client
            // places the new window's WebView; the popup's client then catches its first load.
            assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
            WebView window = transport.getWebView();
            assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request(url, true, false)));
        }
        // Of the three loads, the host's page went to the main WebView, the PDF link started the
        // download and the WhatsApp link opened a VIEW intent.
        assertEquals("https://app.example/cliente.php?id=7", shadowOf(web).getLastLoadedUrl());
        assertEquals("Preparando PDF…", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test public void downloads() {
        // The arguments are URL, user agent, content disposition, MIME type and length; the app
        // fetches PDFs itself, and other types get a toast pointing to the browser.
        shadowOf(web).getDownloadListener().onDownloadStart("https://app.example/quote-pdf.php?id=101", "", "", "application/pdf", 100);
        assertEquals("Preparando PDF…", ShadowToast.getTextOfLatestToast());
        shadowOf(web).getDownloadListener().onDownloadStart("https://app.example/planilha.xlsx", "", "", "application/vnd.ms-excel", 100);
        assertEquals("Abra o download pelo navegador.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void getQuotePdf() throws Exception {
        // Without a session the stand-in redirects to its login page.
        client.shouldOverrideUrlLoading(web, request("https://app.example/quote-pdf.php?id=102", true, true));
        // The server answered 302 to its login page, so no viewer starts and the failure toast
        // replaces the preparing one.
        assertNull(awaitActivity());
        assertEquals("Não foi possível abrir o PDF. Entre novamente e tente outra vez.", ShadowToast.getTextOfLatestToast());
        // The cookie set here for the host is what the app sends as the session, and the server
        // finds quote 102 under it.
        CookieManager.getInstance().setCookie("https://app.example", "PHPSESSID=demo");
        client.shouldOverrideUrlLoading(web, request("https://app.example/quote-pdf.php?id=102", true, true));
        Intent view = awaitActivity();
        // The PDF goes to a viewer as a content URI with the app's files authority and a read
        // grant, not as a file path.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("net.galbezo.orcamento.files", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Only one file, so the failed try before left nothing in the quotes cache folder.
        File[] saved = new File(app.getCacheDir(), "quotes").listFiles();
        assertTrue(saved.length == 1 && saved[0].getName().matches("orcamento-\\d+\\.pdf"));
        // ISO-8859-1 maps each byte to one char, as the server wrote it, so the accented text
        // matches.
        String pdf = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(Orçamento nº 102)") && pdf.contains("(Cliente: Padaria Pão Quente)"));
    }

    @Test public void quoteReminders() throws Exception {
        // Granted first so that posting notifications is permitted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // No cookie, no session: the stand-in is not contacted.
        String before = requests();
        assertEquals(ListenableWorker.Result.success(), remind());
        assertEquals(before, requests());
        CookieManager.getInstance().setCookie("https://app.example", "PHPSESSID=demo");
        assertEquals(ListenableWorker.Result.success(), remind());
        // The summary is expected under id 1, titled, and with text starting with the due count
        // the server returned for the demo session.
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Seus orçamentos precisam de atenção", posted.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.extras.getString(Notification.EXTRA_TEXT).startsWith("2 orçamento(s)"));
        // The same state posts nothing new.
        remind();
        // The same Notification object means nothing was posted again; the worker compares the
        // server's signature with the one it stored.
        assertSame(posted, shadowOf(notifications).getNotification(1));
        // Nothing due: the notification goes.
        write("demo|101|Maria Souza|1250.00|won|-");
        remind();
        // With only a won quote the server counts 0 due, and the worker removes the summary.
        assertNull(shadowOf(notifications).getNotification(1));
        write("demo|101|Maria Souza|1250.00|draft|-");
        remind();
        // The draft is due again, so a new summary is posted; its reference is kept for the check
        // after the 401.
        posted = shadowOf(notifications).getNotification(1);
        // An unknown session (401) clears the stored signature, so the same state notifies again.
        CookieManager.getInstance().setCookie("https://app.example", "PHPSESSID=expired");
        // A 401 still ends in success, so the work is not retried.
        assertEquals(ListenableWorker.Result.success(), remind());
        CookieManager.getInstance().setCookie("https://app.example", "PHPSESSID=demo");
        remind();
        assertNotSame(posted, shadowOf(notifications).getNotification(1));
        // The log line confirms that the expired session reached the server and got 401.
        assertTrue(requests().contains("GET /app-status.php 401"));
    }

    @Test public void openFromReminder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CookieManager.getInstance().setCookie("https://app.example", "PHPSESSID=demo");
        remind();
        // Sending the reminder's PendingIntent is recorded like startActivity, so tapping it must
        // open MainActivity.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
