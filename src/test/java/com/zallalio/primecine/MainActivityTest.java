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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String MAIN_URL = "https://streaming-site.example";
    private static final String SPLASH_URL = "file:///android_asset/splash.html";

    private Application app;
    private MainActivity activity;
    private ViewGroup root;
    private WebView myWeb;
    private WebView splash;
    private View dismissOverlay;
    private FloatingActionButton fabMain;
    private FloatingActionButton fabReload;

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

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void pageFinished(String url) {
        shadowOf(myWeb).getWebViewClient().onPageFinished(myWeb, url);
    }

    private void console(String message) {
        shadowOf(splash).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, SPLASH_URL, 1, ConsoleMessage.MessageLevel.LOG));
    }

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
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        idle(1400);
        assertNull(shadowOf(myWeb).getLastLoadedUrl());
        idle(100);
        assertEquals(MAIN_URL, shadowOf(myWeb).getLastLoadedUrl());
    }
}
