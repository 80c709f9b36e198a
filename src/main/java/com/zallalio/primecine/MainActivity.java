/*
 * Shows a remote website in a full-screen WebView, with a local splash page on top and a draggable
 * floating button that opens a reload button. onCreate wires it all up: the splash WebView is
 * stacked above the main one, and the main site starts loading 1.5 s later. checkAndTransition
 * fades the splash out only after two signals have arrived: the main page's onPageFinished and the
 * splash page's console message. Each finished main-site page runs a script that reads a user id,
 * and a positive id registers for push messages once per activity instance. The button methods
 * share dockSide and the reload button's visibility, and they clamp every position against
 * rootView's size and its inset padding.
 */
package com.zallalio.primecine;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Used both to load the site and as the prefix test in onPageFinished, so only pages whose URL
     * starts with it set pageLoaded and run the user-id script.
     */
    private static final String MAIN_URL  = "https://streaming-site.example";
    /**
     * The back handler matches this page by the substring "android_asset/splash.html", not by this
     * full constant.
     */
    private static final String SPLASH_URL = "file:///android_asset/splash.html";
    /**
     * onRequestPermissionsResult matches only this code; the notification request in onCreate uses
     * 100, so its result passes through with no message.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;

    private View      rootView;
    private WebView   myWeb;
    private View      dismissOverlay;
    private FloatingActionButton fabMain;
    private FloatingActionButton fabReload;
    /**
     * Created in code rather than taken from the layout, and set to null once faded out, so later
     * null checks treat the splash as gone.
     */
    private WebView   splashOverlay;

    /**
     * pageLoaded and animationDone are set once and never reset, and isTransitioning stays true
     * afterwards, so later page loads never replay the splash fade.
     */
    private boolean pageLoaded      = false;
    private boolean animationDone   = false;
    private boolean isTransitioning = false;

    // FCM — flag para evitar múltiplas inicializações do token
    private boolean fcmRegistrado = false;

    // Animations
    private final FastOutSlowInInterpolator fastOutSlowIn = new FastOutSlowInInterpolator();
    /**
     * A tension of 1.05 makes the reload button pass slightly beyond its target before settling.
     */
    private final OvershootInterpolator overshoot = new OvershootInterpolator(1.05f);

    private static final long MENU_SHOW_MS  = 220L;
    /**
     * Also reused as the duration of the dock snap and of the reload button's repositioning.
     */
    private static final long MENU_HIDE_MS  = 160L;
    /**
     * The reload button starts and ends at 60% scale while centered on the main button.
     */
    private static final float MENU_START_SCALE = 0.6f;
    /**
     * The main button rests at 70% opacity and goes fully opaque while a finger is on it.
     */
    private static final float IDLE_ALPHA  = 0.7f;

    // Dock state for FAB
    private enum DockSide { LEFT, RIGHT }
    /**
     * Set only by snapFabToNearestSide. dockFabToSide uses it to pick an edge, and
     * computeReloadTargetXY uses it to place the reload button on the inner side.
     */
    private DockSide dockSide = DockSide.LEFT;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn behind the system bars. The insets listener below pads rootView so the
        // views stay clear of them.
        EdgeToEdge.enable(this);

        // The notification permission only exists as a runtime permission from API 33. The request
        // does not block, and setup continues at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int granted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS);
            if (granted != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 100);
            }
        }

        setContentView(R.layout.activity_main2);

        rootView       = findViewById(R.id.main);
        myWeb          = findViewById(R.id.myWeb);
        dismissOverlay = findViewById(R.id.dismissOverlay);
        fabMain        = findViewById(R.id.fabMain);
        fabReload      = findViewById(R.id.fabReload);

        // The padding equals the system bar insets. The button clamp math subtracts this padding,
        // so the buttons also stay out from under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Appended last to the FrameLayout, so it draws above myWeb and the buttons until
        // checkAndTransition removes it. The cast requires rootView to be a FrameLayout.
        splashOverlay = new WebView(this);
        splashOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) rootView).addView(splashOverlay);
        configureWebView(splashOverlay, true);
        configureWebView(myWeb, false);

        // Below API 29, saving to the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
        // Without it, this download is dropped after the permission request, and the user must
        // start it again.
        myWeb.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                    Toast.makeText(MainActivity.this, "Permissão necessária para download", Toast.LENGTH_SHORT).show();
                } else {
                    startDownload(url, userAgent, contentDisposition, mimetype);
                }
            } else {
                startDownload(url, userAgent, contentDisposition, mimetype);
            }
        });

        splashOverlay.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // The splash page reports the end of its animation by logging exactly this text.
                // Any other console message leaves animationDone unchanged.
                if (consoleMessage.message().equals("SPLASH_ANIMATION_COMPLETE")) {
                    animationDone = true;
                    // checkAndTransition starts view animations, so it is run through
                    // runOnUiThread.
                    runOnUiThread(MainActivity.this::checkAndTransition);
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        myWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Redirects or pages outside MAIN_URL do not count as loaded. Every main-site page
                // that finishes re-runs the script below, and fcmRegistrado blocks repeat
                // registration.
                if (url.startsWith(MAIN_URL)) {
                    pageLoaded = true;
                    checkAndTransition();

                    // Lê o usuario-id da meta tag injetada no HTML e inicializa o FCM.
                    view.evaluateJavascript(
                            "(function() { " +
                                    "  var el = document.getElementById('usuario-id-meta');" +
                                    "  return el ? el.getAttribute('content') : '0';" +
                                    "})()",
                            usuarioIdValue -> {
                                try {
                                    // evaluateJavascript returns the value JSON-encoded, so a
                                    // string arrives quoted, for example "\"42\"" becomes 42. A
                                    // missing element yields '0', and that skips registration.
                                    // Non-numeric content, or a JSON null, lands in the catch
                                    // below.
                                    String cleanId = usuarioIdValue.replaceAll("\"", "").trim();
                                    int uid = Integer.parseInt(cleanId);

                                    // Ids of zero or below never register.
                                    if (uid > 0 && !fcmRegistrado) {
                                        inicializarFCM(uid);
                                    }
                                } catch (NumberFormatException e) {
                                    Log.w(TAG, "usuario-id-meta inválido: " + usuarioIdValue);
                                }
                            }
                    );
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets this WebView load every link itself, so navigation stays
                // inside the app.
                return false;
            }
        });

        splashOverlay.loadUrl(SPLASH_URL);

        // The main site starts loading 1.5 s after the splash. The null check covers onDestroy
        // having released myWeb before this runs.
        rootView.postDelayed(() -> {
            if (myWeb != null) myWeb.loadUrl(MAIN_URL);
        }, 1500);

        // INVISIBLE rather than GONE keeps fabMain in layout with a real size, so the centering
        // post in setupFloatingButtons can measure it. checkAndTransition later fades it in.
        fabMain.setVisibility(View.INVISIBLE);
        fabReload.setVisibility(View.GONE);
        setupFloatingButtons();

        // Back works in priority order: first it closes the reload menu, then it steps back
        // through web history, and only then does it finish the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (fabReload != null && fabReload.getVisibility() == View.VISIBLE) {
                    hideSecondaryButton();
                } else if (myWeb != null && myWeb.canGoBack()) {
                    WebBackForwardList mWebBackForwardList = myWeb.copyBackForwardList();
                    // If the previous history entry is the splash page, going back would replay
                    // it, so the activity closes instead.
                    if (mWebBackForwardList.getCurrentIndex() > 0 &&
                            mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl().contains("android_asset/splash.html")) {
                        finish();
                    } else {
                        myWeb.goBack();
                    }
                } else {
                    finish();
                }
            }
        });
    }

    // =========================================================================
    //  FCM
    // =========================================================================

    /**
     * Inicializa o FCM após a página carregar e o usuario-id ser conhecido.
     * 1. Subscreve no tópico "todos" do Firebase.
     * 2. Obtém o token do dispositivo e guarda localmente.
     * 3. Envia o token para o servidor via MyFirebaseMessagingService.
     *
     * @param usuarioId ID do usuário lido da meta tag.
     */
    private void inicializarFCM(int usuarioId) {
        // The flag is set before the asynchronous calls start, so another page finishing while the
        // token request is pending cannot start a second registration.
        fcmRegistrado = true;

        SharedPreferences prefs = getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE);
        // The id and the token later go into the same private "fcm_prefs" file. The topic
        // subscription and the token fetch run independently, so one failing does not stop the
        // other.
        prefs.edit().putInt("usuario_id", usuarioId).apply();

        // Subscreve no tópico geral
        FirebaseMessaging.getInstance().subscribeToTopic("todos")
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "FCM: inscrito no tópico 'todos'");
                    } else {
                        Log.w(TAG, "FCM: falha ao inscrever no tópico");
                    }
                });

        // Obtém o token e envia ao servidor
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // On failure nothing is stored or sent. Because fcmRegistrado stays true, this
                    // activity instance does not try again.
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "FCM: falha ao obter token", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    Log.d(TAG, "FCM: token obtido com sucesso");

                    // Persiste localmente
                    prefs.edit().putString("fcm_token", token).apply();

                    // Envia ao servidor
                    MyFirebaseMessagingService.enviarTokenParaServidor(token, usuarioId);
                });
    }

    // =========================================================================
    //  DOWNLOADS
    // =========================================================================

    private void startDownload(String url, String userAgent, String contentDisposition, String mimetype) {
        // The name comes from Content-Disposition, then the URL path, then the mimetype. It serves
        // as both the notification title and the saved file name.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(uri);
        } catch (IllegalArgumentException e) {
            // DownloadManager fetches only http and https URLs; blob: and data: links land here.
            Toast.makeText(getApplicationContext(), "Download não suportado: " + fileName, Toast.LENGTH_LONG).show();
            return;
        }

        request.setMimeType(mimetype);
        // Cookies are taken from the WebView's cookie store and the WebView's user agent is
        // reused, so the system download carries the same session as the page that offered it.
        String cookies = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("cookie", cookies);
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("Baixando arquivo...");
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // If the service is unavailable, nothing is queued and no toast is shown.
        if (dm != null) {
            dm.enqueue(request);
            Toast.makeText(getApplicationContext(), "Download iniciado: " + fileName, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, because requests made with this code ask for a
            // single permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permissão concedida! Tente o download novamente.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Permissão negada para salvar arquivos.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // =========================================================================
    //  WEBVIEW
    // =========================================================================

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void configureWebView(WebView webView, boolean isSplash) {
        // Both WebViews get the same settings here except render priority. The splash view is
        // raised to HIGH.
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (isSplash) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        } else {
            settings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
        }

        settings.setLoadsImagesAutomatically(true);
        // Compatibility mode lets some http subresources load inside https pages instead of all
        // being blocked.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // The marker is appended to each view's default user agent, so the server can tell traffic
        // that comes from this app.
        settings.setUserAgentString(settings.getUserAgentString() + " PrimecineApp/1.0 (Android; Optimized)");

        // Cookie acceptance is process-wide, while third-party cookies are enabled separately for
        // each WebView passed in.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }

    // =========================================================================
    //  TRANSIÇÃO SPLASH
    // =========================================================================

    private void checkAndTransition() {
        // Both conditions must hold: the page has finished loading (pageLoaded) and the splash
        // page has reported its animation end (animationDone). isTransitioning keeps the fade from
        // starting twice, since both callbacks call this method and either may come last.
        if (pageLoaded && animationDone && !isTransitioning) {
            // The flag is set before the fade begins, so a second caller during the 500 ms fade
            // returns immediately.
            isTransitioning = true;
            splashOverlay.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .withEndAction(() -> {
                        // onDestroy may already have destroyed and nulled the overlay by the time
                        // the fade ends.
                        if (splashOverlay != null) {
                            splashOverlay.setVisibility(View.GONE);
                            ((FrameLayout) rootView).removeView(splashOverlay);
                            splashOverlay.destroy();
                            splashOverlay = null;
                        }
                        // Clearing history after the splash is gone keeps Back from returning to
                        // pages loaded before the transition. The fade can end after onDestroy has
                        // released myWeb.
                        if (myWeb != null) myWeb.clearHistory();
                    })
                    .start();

            // The main button appears as the fade starts, going from 0 to IDLE_ALPHA over 400 ms.
            fabMain.setVisibility(View.VISIBLE);
            fabMain.setAlpha(0f);
            fabMain.animate().alpha(IDLE_ALPHA).setDuration(400).start();
        }
    }

    // =========================================================================
    //  FAB
    // =========================================================================

    @SuppressLint("ClickableViewAccessibility")
    private void setupFloatingButtons() {
        // fabMain's touch listener consumes its events, so its click listener runs only through
        // performClick when a touch lifts without dragging.
        fabMain.setAlpha(IDLE_ALPHA);
        dismissOverlay.setOnClickListener(v -> hideSecondaryButton());
        fabMain.setOnClickListener(v -> {
            // Each click gives a short pulse: up to 1.08 scale over 90 ms, then back to 1 over
            // another 90 ms.
            fabMain.animate()
                    .scaleX(1.08f).scaleY(1.08f)
                    .setDuration(90)
                    .setInterpolator(fastOutSlowIn)
                    .withEndAction(() -> fabMain.animate()
                            .scaleX(1f).scaleY(1f)
                            .setDuration(90)
                            .setInterpolator(fastOutSlowIn)
                            .start())
                    .start();
            toggleSecondaryButton();
        });
        fabReload.setOnClickListener(v -> {
            myWeb.reload();
            hideSecondaryButton();
        });
        // Any touch on the page closes the menu. Returning false still hands the event to the
        // WebView for scrolling and taps.
        myWeb.setOnTouchListener((v, e) -> {
            if (fabReload.getVisibility() == View.VISIBLE) hideSecondaryButton();
            return false;
        });

        // The distance in pixels a finger must move before a gesture counts as a drag rather than
        // a tap.
        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        fabMain.setOnTouchListener(new View.OnTouchListener() {
            float downRawX, downRawY;
            float dX, dY;
            boolean dragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        fabMain.setAlpha(1f);
                        downRawX = e.getRawX();
                        downRawY = e.getRawY();
                        // dX and dY are the offset from the finger to the button's corner, so the
                        // button keeps its grip point while it follows the finger.
                        dX = v.getX() - downRawX;
                        dY = v.getY() - downRawY;
                        dragging = false;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float moveRawX = e.getRawX();
                        float moveRawY = e.getRawY();

                        if (!dragging) {
                            // For example, with a slop of 8 px, a 5 px wobble stays a tap, while a
                            // 10 px move starts a drag.
                            if (Math.abs(moveRawX - downRawX) > touchSlop || Math.abs(moveRawY - downRawY) > touchSlop) {
                                dragging = true;
                                hideSecondaryButton();
                                // Undocking pulls the half-hidden button into the clamped area.
                                // The offsets are then recomputed from that new position, so the
                                // button does not jump when the drag begins.
                                undockFabToFullyVisible();
                                dX = v.getX() - moveRawX;
                                dY = v.getY() - moveRawY;
                            }
                        }
                        if (dragging) moveFabTo(moveRawX + dX, moveRawY + dY);
                        return true;

                    case MotionEvent.ACTION_UP:
                    // A cancel is handled like a lift: opacity returns to idle, and the gesture
                    // ends as a click or a snap.
                    case MotionEvent.ACTION_CANCEL:
                        fabMain.setAlpha(IDLE_ALPHA);
                        if (!dragging) {
                            v.performClick();
                        } else {
                            snapFabToNearestSide(true);
                        }
                        dragging = false;
                        return true;

                    default:
                        return false;
                }
            }
        });

        rootView.post(() -> {
            // Posted so the layout has run and the heights are real. For example, a root 2000 px
            // tall with a 154 px button gives y = 923, and the button is then docked to the left
            // edge without animation.
            float y = (rootView.getHeight() - fabMain.getHeight()) / 2f;
            fabMain.setY(y);
            dockFabToSide(dockSide, false);
        });
    }

    /**
     * The target is clamped to a 16 dp margin inside the padding. For example, at width 1080 with
     * no padding, a margin of 44 px and a 154 px button give minX 44 and maxX 882.
     */
    private void moveFabTo(float targetX, float targetY) {
        int marginPx = dpToPx(16);
        float minX = rootView.getPaddingLeft() + marginPx;
        float minY = rootView.getPaddingTop() + marginPx;
        float maxX = rootView.getWidth()  - rootView.getPaddingRight() - marginPx - fabMain.getWidth();
        float maxY = rootView.getHeight() - rootView.getPaddingBottom() - marginPx - fabMain.getHeight();
        fabMain.setX(Math.max(minX, Math.min(maxX, targetX)));
        fabMain.setY(Math.max(minY, Math.min(maxY, targetY)));
    }

    /**
     * The same bounds as in moveFabTo are applied to the current position. This takes a docked
     * button, whose x is negative or past the right edge, back fully on screen.
     */
    private void undockFabToFullyVisible() {
        int marginPx = dpToPx(16);
        float minX = rootView.getPaddingLeft() + marginPx;
        float minY = rootView.getPaddingTop() + marginPx;
        float maxX = rootView.getWidth()  - rootView.getPaddingRight() - marginPx - fabMain.getWidth();
        float maxY = rootView.getHeight() - rootView.getPaddingBottom() - marginPx - fabMain.getHeight();
        fabMain.setX(Math.max(minX, Math.min(maxX, fabMain.getX())));
        fabMain.setY(Math.max(minY, Math.min(maxY, fabMain.getY())));
    }

    private void snapFabToNearestSide(boolean animate) {
        float centerX = fabMain.getX() + fabMain.getWidth() / 2f;
        // The button's center decides the side. At width 1080, a 154 px button at x 400 has its
        // center at 477, which is below 540, so it docks LEFT.
        dockSide = (centerX < rootView.getWidth() / 2f) ? DockSide.LEFT : DockSide.RIGHT;
        dockFabToSide(dockSide, animate);
    }

    private void dockFabToSide(DockSide side, boolean animate) {
        int marginPx = dpToPx(16);

        // Docking leaves half the button off screen. With width 1080 and a 154 px button, x
        // becomes -77 on the left or 1003 on the right.
        float dockX = (side == DockSide.LEFT)
                ? (-fabMain.getWidth() / 2f)
                : (rootView.getWidth() - fabMain.getWidth() / 2f);

        float minY = rootView.getPaddingTop() + marginPx;
        float maxY = rootView.getHeight() - rootView.getPaddingBottom() - marginPx - fabMain.getHeight();
        // Only y is clamped to the margins, since x is deliberately partly off screen.
        float dockY = Math.max(minY, Math.min(maxY, fabMain.getY()));

        if (animate) {
            fabMain.animate()
                    .x(dockX).y(dockY)
                    .setDuration(MENU_HIDE_MS)
                    .start();
        } else {
            fabMain.setX(dockX);
            fabMain.setY(dockY);
        }

        // An open reload button is moved along so it stays beside the newly docked main button.
        if (fabReload.getVisibility() == View.VISIBLE) {
            positionReloadFab(true);
        }
    }

    private void toggleSecondaryButton() {
        if (fabReload.getVisibility() == View.VISIBLE) hideSecondaryButton();
        else showSecondaryButton();
    }

    private void showSecondaryButton() {
        dismissOverlay.setVisibility(View.VISIBLE);
        // The button must be VISIBLE before the post, so that it has been measured when the post
        // centers it on fabMain and computes its target.
        fabReload.setVisibility(View.VISIBLE);
        fabReload.post(() -> {
            float[] target = computeReloadTargetXY();
            fabReload.setX(fabMain.getX() + (fabMain.getWidth() - fabReload.getWidth()) / 2f);
            fabReload.setY(fabMain.getY() + (fabMain.getHeight() - fabReload.getHeight()) / 2f);
            fabReload.setAlpha(0f);
            fabReload.setScaleX(MENU_START_SCALE);
            fabReload.setScaleY(MENU_START_SCALE);
            fabReload.animate()
                    .x(target[0]).y(target[1])
                    .alpha(1f)
                    .scaleX(1f).scaleY(1f)
                    .setDuration(MENU_SHOW_MS)
                    .setInterpolator(overshoot)
                    .start();
        });
    }

    private void hideSecondaryButton() {
        // Once the menu is hidden, repeated calls from back, touches, drags or the overlay do
        // nothing.
        if (fabReload.getVisibility() != View.VISIBLE) return;
        fabReload.animate()
                .x(fabMain.getX() + (fabMain.getWidth() - fabReload.getWidth()) / 2f)
                .y(fabMain.getY() + (fabMain.getHeight() - fabReload.getHeight()) / 2f)
                .alpha(0f)
                .scaleX(MENU_START_SCALE)
                .scaleY(MENU_START_SCALE)
                .setDuration(MENU_HIDE_MS)
                .setInterpolator(fastOutSlowIn)
                .withEndAction(() -> {
                    // Alpha and scale are restored after the view is gone, leaving it in its
                    // normal state for the next show.
                    fabReload.setVisibility(View.GONE);
                    fabReload.setAlpha(1f);
                    fabReload.setScaleX(1f);
                    fabReload.setScaleY(1f);
                })
                .start();
        // The overlay is removed at once, not after the 160 ms animation ends.
        dismissOverlay.setVisibility(View.GONE);
    }

    /**
     * The reload button goes on the inner side of the main button with a 12 dp gap. Docked right
     * at x 1003, with a 154 px reload button and a 33 px gap, baseX is 816, which lies within the
     * limits of 44 to 882.
     */
    private float[] computeReloadTargetXY() {
        int gapPx = dpToPx(12);
        float baseX;
        if (dockSide == DockSide.LEFT) {
            baseX = fabMain.getX() + fabMain.getWidth() + gapPx;
        } else {
            baseX = fabMain.getX() - fabReload.getWidth() - gapPx;
        }
        int marginPx = dpToPx(16);
        float minX = rootView.getPaddingLeft() + marginPx;
        float maxX = rootView.getWidth()  - rootView.getPaddingRight() - marginPx - fabReload.getWidth();
        float correctedX = Math.max(minX, Math.min(maxX, baseX));
        float minY = rootView.getPaddingTop() + marginPx;
        float maxY = rootView.getHeight() - rootView.getPaddingBottom() - marginPx - fabReload.getHeight();
        // The top edge aligns with fabMain, clamped using the reload button's own height.
        float correctedY = Math.max(minY, Math.min(maxY, fabMain.getY()));
        return new float[]{correctedX, correctedY};
    }

    private void positionReloadFab(boolean animate) {
        float[] target = computeReloadTargetXY();
        if (animate) {
            fabReload.animate()
                    .x(target[0]).y(target[1])
                    .setDuration(MENU_HIDE_MS)
                    .setInterpolator(fastOutSlowIn)
                    .start();
        } else {
            fabReload.setX(target[0]);
            fabReload.setY(target[1]);
        }
    }

    /**
     * Rounds to whole pixels: at density 2.75, 16 dp gives 44 px and 12 dp gives 33 px.
     */
    private int dpToPx(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    @Override
    protected void onDestroy() {
        // Nulling the fields makes the pending delayed load and the splash fade's end action skip
        // their work.
        if (myWeb != null) { myWeb.destroy(); myWeb = null; }
        if (splashOverlay != null) { splashOverlay.destroy(); splashOverlay = null; }
        super.onDestroy();
    }
}
