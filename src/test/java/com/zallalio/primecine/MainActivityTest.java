/*
 * Robolectric tests of MainActivity, launched from the app's own launch intent. start() builds a
 * fresh activity and binds the views each test drives, and the helpers fake what a real WebView
 * would report: pageFinished calls myWeb's WebViewClient and console calls splash's
 * WebChromeClient directly, while idle advances the main looper clock so delayed posts run. The
 * push-token tests point MyFirebaseMessagingService.TOKEN_URL at a local HttpServer and read its
 * request bodies from a queue, and they share the "fcm_prefs" file with the service. Tests that
 * use the floating button call finishSplash first, so the splash is gone and fabMain is visible.
 */
package com.zallalio.primecine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The expected values are all in these assertions; a change to MainActivity's delays, request
 * codes, toast texts or margins must be mirrored here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Has no trailing slash: the delayed load must use exactly this string, while page-finished
     * events for the site pass MAIN_URL + "/".
     */
    private static final String MAIN_URL = "https://streaming-site.example";
    private static final String SPLASH_URL = "file:///android_asset/splash.html";

    /**
     * Rebound by every call to start(), so a test that calls start() again works on a brand new
     * activity from then on.
     */
    private Application app;
    private MainActivity activity;
    private ViewGroup root;
    private WebView myWeb;
    private WebView splash;
    private View dismissOverlay;
    private FloatingActionButton fabMain;
    private FloatingActionButton fabReload;

    /**
     * setup() takes the activity through create, start and resume; the splash is read as root's
     * last child, so it must stay the last view added to root.
     */
    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        root = activity.findViewById(R.id.main);
        myWeb = activity.findViewById(R.id.myWeb);
        splash = (WebView) root.getChildAt(root.getChildCount() - 1);
        dismissOverlay = activity.findViewById(R.id.dismissOverlay);
        fabMain = activity.findViewById(R.id.fabMain);
        fabReload = activity.findViewById(R.id.fabReload);
    }

    /**
     * Time moves only when this is called; 1400 ms after setup the site is not yet loaded, and at
     * 1500 ms it is.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * No real load happens; only the url string given decides whether the activity treats the page
     * as its own site.
     */
    private void pageFinished(String url) {
        shadowOf(myWeb).getWebViewClient().onPageFinished(myWeb, url);
    }

    private void console(String message) {
        shadowOf(splash).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, SPLASH_URL, 1, ConsoleMessage.MessageLevel.LOG));
    }

    /**
     * Runs 1500 ms to pass the load delay, then reports both the site page and the animation's
     * end, then 1000 ms for the splash to be removed and fabMain shown.
     */
    private void finishSplash() {
        idle(1500);
        pageFinished(MAIN_URL + "/");
        console("SPLASH_ANIMATION_COMPLETE");
        idle(1000);
    }

    @Test
    public void startShowsSplashAndLoadsSiteAfterDelay() {
        assertSame(root, splash.getParent());
        assertEquals(SPLASH_URL, shadowOf(splash).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, fabMain.getVisibility());
        // Code 100 is the notification permission request made at launch, which the storage test
        // also uses to check that unrelated results are ignored.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        idle(1400);
        assertNull(shadowOf(myWeb).getLastLoadedUrl());
        idle(100);
        assertEquals(MAIN_URL, shadowOf(myWeb).getLastLoadedUrl());
    }

    @Test
    public void splashGivesWayOnlyAfterSitePageAndAnimationInEitherOrder() {
        // Neither another console message nor a page on a foreign host counts, so only the site
        // page is done here and the splash must stay.
        idle(1500);
        console("outra mensagem");
        pageFinished("https://elsewhere.example/");
        pageFinished(MAIN_URL + "/");
        idle(1000);
        assertSame(root, splash.getParent());
        assertEquals(View.INVISIBLE, fabMain.getVisibility());
        console("SPLASH_ANIMATION_COMPLETE");
        idle(1000);
        assertNull(splash.getParent());
        assertEquals(View.VISIBLE, fabMain.getVisibility());
        assertTrue(shadowOf(myWeb).wasClearHistoryCalled());

        // The same two signals in the reverse order: animation first, then a foreign page that
        // must not count, then the site page.
        start();
        idle(1500);
        console("SPLASH_ANIMATION_COMPLETE");
        pageFinished("https://elsewhere.example/");
        idle(1000);
        assertSame(root, splash.getParent());
        pageFinished(MAIN_URL + "/");
        idle(1000);
        assertNull(splash.getParent());
        assertEquals(View.VISIBLE, fabMain.getVisibility());
    }

    /** Points the token endpoint at a local server and returns the form bodies it receives. */
    private static BlockingQueue<String> tokenServer() throws Exception {
        // Port 0 lets the OS pick a free port; the queue is thread safe because the handler runs
        // on the server's thread while the test polls from its own.
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/fcm-token", exchange -> {
            bodies.add(exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        MyFirebaseMessagingService.TOKEN_URL =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/fcm-token";
        return bodies;
    }

    /**
     * The same file name that MyFirebaseMessagingService reads usuario_id from and writes
     * fcm_token to.
     */
    private SharedPreferences fcmPrefs() {
        return app.getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void sitePageWithUserIdRegistersPushTokenOnce() throws Exception {
        BlockingQueue<String> bodies = tokenServer();
        idle(1500);
        pageFinished(MAIN_URL + "/");
        // The callback of the script run after the site page finished; WebView hands back
        // JSON-quoted strings, so "0" and "abc" arrive quoted and must both be rejected without
        // storing usuario_id.
        ValueCallback<String> callback = shadowOf(myWeb).getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue("\"0\"");
        callback.onReceiveValue("\"abc\"");
        idle(100);
        assertFalse(fcmPrefs().contains("usuario_id"));

        callback.onReceiveValue("\"42\"");
        idle(100);
        // The FirebaseMessaging stub returns an already completed Task holding one UUID per JVM,
        // so getResult needs no waiting.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(42, fcmPrefs().getInt("usuario_id", 0));
        assertEquals(token, fcmPrefs().getString("fcm_token", null));
        // The POST runs on a background thread, hence the poll with a timeout; a UUID's hex digits
        // and hyphens pass URLEncoder unchanged, so the body can be compared literally.
        assertEquals("POST token=" + token + "&usuario_id=42", bodies.poll(10, TimeUnit.SECONDS));

        // A later site page offering id 7 must leave 42 in place: registration happens once per
        // activity.
        pageFinished(MAIN_URL + "/outra");
        shadowOf(myWeb).getLastEvaluatedJavascriptCallback().onReceiveValue("\"7\"");
        idle(100);
        assertEquals(42, fcmPrefs().getInt("usuario_id", 0));
    }

    @Test
    public void newTokenIsSentOnlyForAKnownUser() throws Exception {
        BlockingQueue<String> bodies = tokenServer();
        MyFirebaseMessagingService service =
                Robolectric.setupService(MyFirebaseMessagingService.class);
        // With no usuario_id the service reads 0, stores the token and sends nothing, so the only
        // body in the queue is the one for user 5.
        service.onNewToken("sem-usuario");
        assertEquals("sem-usuario", fcmPrefs().getString("fcm_token", null));

        fcmPrefs().edit().putInt("usuario_id", 5).apply();
        service.onNewToken("com-usuario");
        assertEquals("POST token=com-usuario&usuario_id=5", bodies.poll(10, TimeUnit.SECONDS));
    }

    private void download() {
        // The disposition header supplies the file name that the request title, destination and
        // toast are checked against.
        shadowOf(myWeb).getDownloadListener().onDownloadStart(MAIN_URL + "/files/filme.mp4",
                "TestAgent/1.0", "attachment; filename=\"filme.mp4\"", "video/mp4", 100);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void downloadFromPageIsEnqueuedWithSessionAndToasted() {
        // The cookie set for MAIN_URL must come through as a "cookie" header on the download
        // request.
        CookieManager.getInstance().setCookie(MAIN_URL, "sessao=abc");
        download();

        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("filme.mp4", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/filme.mp4"));
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "sessao=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1.0")));
        assertEquals("Download iniciado: filme.mp4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadBelowAndroid10WaitsForStoragePermission() {
        // SDK_INT is restored in finally so that a failing download() cannot leave Android 9 in
        // place for later tests.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            download();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(0, downloads().getRequestCount());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 1001 is the storage request; granting only asks the user to retry, so no download
        // is queued by the grant itself.
        assertEquals(1001, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(1001, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permissão concedida! Tente o download novamente.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1001, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permissão negada para salvar arquivos.", ShadowToast.getTextOfLatestToast());
        // A result under code 100 must show no toast, checked by comparing counts before and
        // after.
        int toasts = ShadowToast.shownToastCount();
        activity.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /**
     * Waits 500 ms so the menu's open or close animation has ended before visibility is read.
     */
    private void assertMenu(int visibility) {
        idle(500);
        assertEquals(visibility, fabReload.getVisibility());
        assertEquals(visibility, dismissOverlay.getVisibility());
    }

    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void floatingMenuOpensBesideButtonAndClosesFromEachPlace() {
        finishSplash();
        fabMain.performClick();
        assertMenu(View.VISIBLE);
        // Docked on the left, the reload button sits 12 px right of the main button's right edge,
        // at the same Y.
        assertEquals(fabMain.getX() + fabMain.getWidth() + 12, fabReload.getX(), 0.5f);
        assertEquals(fabMain.getY(), fabReload.getY(), 0.5f);
        fabReload.performClick();
        assertEquals(1, shadowOf(myWeb).getReloadInvocations());
        assertMenu(View.GONE);

        fabMain.performClick();
        assertMenu(View.VISIBLE);
        dismissOverlay.performClick();
        assertMenu(View.GONE);

        fabMain.performClick();
        assertMenu(View.VISIBLE);
        // A tap on the page at (200, 100) closes the open menu, as the overlay and back do; back
        // must not finish the activity while the menu is open.
        MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 200, 100, 0);
        myWeb.dispatchTouchEvent(touch);
        assertMenu(View.GONE);

        fabMain.performClick();
        assertMenu(View.VISIBLE);
        back();
        assertMenu(View.GONE);
        assertFalse(activity.isFinishing());
    }

    private void touchFab(int action, float rawX, float rawY) {
        fabMain.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0));
    }

    @Test
    public void dragMovesButtonWithFingerAndDocksHalfOffScreenOnNearerSide() {
        finishSplash();
        // The margin is 16 px; at rest the button is docked half off the left edge, x = -size/2.
        float margin = 16, width = root.getWidth(), size = fabMain.getWidth();
        assertEquals(-size / 2, fabMain.getX(), 0.5f);
        float startY = fabMain.getY();
        // A move of exactly the touch slop still counts as a tap: the button stays put and the up
        // opens the menu.
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();

        touchFab(MotionEvent.ACTION_DOWN, 10, 230);
        touchFab(MotionEvent.ACTION_MOVE, 10 + slop, 230);
        assertEquals(-size / 2, fabMain.getX(), 0.5f);
        touchFab(MotionEvent.ACTION_UP, 10 + slop, 230);
        assertMenu(View.VISIBLE);

        touchFab(MotionEvent.ACTION_DOWN, 10, 230);
        // The first move past the slop starts the drag and pulls the half-hidden button in to x =
        // 16 without following the finger; the next move of +50, +40 then gives x = 66 and y =
        // startY + 40.
        touchFab(MotionEvent.ACTION_MOVE, 110, 260);
        assertEquals(margin, fabMain.getX(), 0.5f);
        touchFab(MotionEvent.ACTION_MOVE, 160, 300);
        assertEquals(margin + 50, fabMain.getX(), 0.5f);
        assertEquals(startY + 40, fabMain.getY(), 0.5f);
        // A far move is clamped to width - 16 - size and height - 16 - size; the up after a drag
        // leaves the menu closed and docks on the nearer, right side at width - size/2.
        touchFab(MotionEvent.ACTION_MOVE, 1000, 1000);
        assertEquals(width - margin - size, fabMain.getX(), 0.5f);
        assertEquals(root.getHeight() - margin - size, fabMain.getY(), 0.5f);
        touchFab(MotionEvent.ACTION_UP, 1000, 1000);
        assertMenu(View.GONE);
        assertEquals(width - size / 2, fabMain.getX(), 0.5f);
        assertTrue(fabReload.getX() > width / 2);

        touchFab(MotionEvent.ACTION_DOWN, 300, 400);
        touchFab(MotionEvent.ACTION_UP, 300, 400);
        assertMenu(View.VISIBLE);
        // Docked on the right, the menu opens to the left: reload's x = main x - 12 - size.
        assertEquals(fabMain.getX() - 12 - size, fabReload.getX(), 0.5f);

        // Dragging back to x = 50 docks the button on the left again once the 500 ms settle has
        // passed.
        touchFab(MotionEvent.ACTION_DOWN, 300, 400);
        touchFab(MotionEvent.ACTION_MOVE, 250, 400);
        touchFab(MotionEvent.ACTION_MOVE, 50, 400);
        touchFab(MotionEvent.ACTION_UP, 50, 400);
        idle(500);
        assertEquals(-size / 2, fabMain.getX(), 0.5f);
    }

    @Test
    public void backWalksSiteHistoryButLeavesInsteadOfReturningToSplash() {
        finishSplash();
        // With two site entries back goes back once inside the site.
        shadowOf(myWeb).pushEntryToHistory(MAIN_URL + "/a");
        shadowOf(myWeb).pushEntryToHistory(MAIN_URL + "/b");
        back();
        assertEquals(1, shadowOf(myWeb).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        start();
        // When the entry behind the current site page is the splash asset, back finishes the
        // activity instead of calling goBack; with no history it finishes as well.
        shadowOf(myWeb).pushEntryToHistory(SPLASH_URL);
        shadowOf(myWeb).pushEntryToHistory(MAIN_URL);
        back();
        assertEquals(0, shadowOf(myWeb).getGoBackInvocations());
        assertTrue(activity.isFinishing());

        start();
        back();
        assertTrue(activity.isFinishing());
    }
}
