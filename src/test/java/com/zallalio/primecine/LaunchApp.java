package com.zallalio.primecine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start: under Robolectric, its host here, does the launcher's part and prints what the
 * two WebViews loaded. Not a test; run it with {@code mvn -q test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is resolved from the manifest, as the device launcher would do,
        // rather than being named here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // 1600 ms passes the 1500 ms delay after which myWeb loads the site.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

        ViewGroup root = activity.findViewById(R.id.main);
        // The splash WebView has no id. It is the last child added to R.id.main.
        WebView splash = (WebView) root.getChildAt(root.getChildCount() - 1);
        WebView myWeb = activity.findViewById(R.id.myWeb);
        System.out.println("splash: " + shadowOf(splash).getLastLoadedUrl());
        System.out.println("myWeb: " + shadowOf(myWeb).getLastLoadedUrl());
    }
}
