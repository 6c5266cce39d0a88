/*
 * Robolectric tests that boot MainActivity from the intent LauncherActivity really starts. They
 * then call the page's WebViewClient and WebChromeClient callbacks directly and check view
 * visibility, WebView loads, started intents, margins and key handling. start() fills the shared
 * fields in order, from launcher down to client, and every test runs after setUp's start(false). A
 * test that needs another extra calls start again, which replaces all of those fields.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "http://kc.ketangpai.com/app/index.php?i=1&c=entry&do=lesson&m=fy_lessonv2";

    private LauncherActivity launcher;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView sys;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void setUp() {
        start(false);
    }

    private void start(boolean gotoqq) {
        launcher = Robolectric.setupActivity(LauncherActivity.class);
        // Takes the intent the launcher queued rather than building a new one, so the "url" extra
        // comes from the real launch path; gotoqq is the only extra added here.
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("gotoqq", gotoqq);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        // The layout's webview is the SDK wrapper; getView() unwraps the platform WebView that
        // Robolectric shadows, so its loads, history calls and installed clients can be read back.
        sys = (WebView) ((com.tencent.smtt.sdk.WebView) main.findViewById(R.id.webview)).getView();
        web = shadowOf(sys);
        client = web.getWebViewClient();
    }

    @Test
    public void launcherOpensMainActivityThatLoadsTheCourseSite() {
        assertTrue(launcher.isFinishing());
        assertEquals(MainActivity.class.getName(), main.getIntent().getComponent().getClassName());
        assertEquals(Contants.url, main.getIntent().getStringExtra("url"));
        // setup() runs onCreate, so the start URL is already loaded and the "android" bridge is
        // already registered before any test acts.
        assertEquals(Contants.url, web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("android"));
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    private int topMargin() {
        return ((RelativeLayout.LayoutParams) main.findViewById(R.id.webview).getLayoutParams()).topMargin;
    }

    @Test
    public void pageStartShowsLoadingAndFinishHidesItAndTheFooter() {
        client.onPageStarted(sys, PAGE, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.white));
        assertEquals(View.GONE, visibility(R.id.net_error));

        client.onPageFinished(sys, PAGE);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.INVISIBLE, visibility(R.id.white));
        assertEquals(View.GONE, visibility(R.id.net_error));
        // onPageFinished ends by loading the script string that hideNodeByJs returns, so the last
        // load is that script rather than a page.
        assertEquals(main.hideNodeByJs(), web.getLastLoadedUrl());
    }

    @Test
    public void errorShowsRetryThatReloadsTheFailedPage() {
        client.onPageStarted(sys, PAGE, null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error hides the spinner and shows the retry
        // view.
        client.onReceivedError(sys, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.INVISIBLE, visibility(R.id.white));

        // Unlike the error-title case below, a finish after a received error leaves the retry view
        // up, and clicking it reloads the URL that failed.
        client.onPageFinished(sys, PAGE);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        main.findViewById(R.id.net_error).performClick();
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void errorTitleShowsRetryAndACleanFinishHidesIt() {
        client.onPageStarted(sys, PAGE, null);
        // The error title alone brings up the retry view, but the following onPageFinished clears
        // it, so this path does not persist the way a received error does.
        web.getWebChromeClient().onReceivedTitle(sys, "网页无法打开");
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        assertEquals(View.GONE, visibility(R.id.spin_kit));

        client.onPageFinished(sys, PAGE);
        assertEquals(View.GONE, visibility(R.id.net_error));
    }

    @Test
    public void webLinksLoadInPlaceAndOtherSchemesGoToAnIntent() {
        assertTrue(client.shouldOverrideUrlLoading(sys, PAGE));
        assertEquals(PAGE, web.getLastLoadedUrl());

        // Other schemes are consumed too, but they become an ACTION_VIEW intent and the WebView
        // keeps its start URL.
        assertTrue(client.shouldOverrideUrlLoading(sys, "tel:10086"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("tel:10086"), view.getData());
        assertEquals(Contants.url, web.getLastLoadedUrl());
        assertFalse(web.wasClearHistoryCalled());
        // clearHistory is posted with a delay of at most 500 ms, so it is only seen once the main
        // looper advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(web.wasClearHistoryCalled());
    }

    /**
     * Builds a sub-frame GET request with no headers for the given URL and returns what the
     * client's interception yields; null means the WebView fetches the URL itself.
     */
    private WebResourceResponse intercept(final String url) {
        return client.shouldInterceptRequest(sys, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read returns -1 at end of stream; the > 0 check would also stop on a
        // zero-byte read.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void headImageIsServedFromTheLogoAssetAndSiteLogosAreBlanked() throws Exception {
        WebResourceResponse head = intercept("http://kc.ketangpai.com/attachment/headimg_1.jpg");
        assertEquals("image/png", head.getMimeType());
        // The head-image URL is answered with the bundled sdklogo.png asset, byte for byte.
        assertArrayEquals(bytes(main.getAssets().open("sdklogo.png")), bytes(head.getData()));

        WebResourceResponse logo = intercept("http://kc.ketangpai.com/logo.png");
        // A logo URL gets a response with no type and no body, which blanks the image instead of
        // letting the site's file load.
        assertNull(logo.getMimeType());
        assertNull(logo.getData());

        assertNull(intercept(PAGE));
    }

    @Test
    public void registerPageGetsTheAgreementLinkThatOpensTheAgreementScreen() {
        // Finishing on the register URL loads a script that inserts the link text and wires the
        // link to the bridge's next() call.
        client.onPageFinished(sys, "http://kc.ketangpai.com/app/index.php?i=1&c=auth&a=register");
        assertTrue(web.getLastLoadedUrl().contains("《服务条款和用户协议》"));
        assertTrue(web.getLastLoadedUrl().contains("android.next("));

        ((MainActivity.WebAppInterface) web.getJavascriptInterface("android")).next("ssssssssssssss");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(XieyiActivity.class.getName(), next.getComponent().getClassName());
        // Builds the agreement screen from that captured intent and checks that its layout shows
        // the xieyi_text string exactly once.
        XieyiActivity xieyi = Robolectric.buildActivity(XieyiActivity.class, next).setup().get();
        ArrayList<View> shown = new ArrayList<View>();
        xieyi.getWindow().getDecorView().findViewsWithText(shown, xieyi.getString(R.string.xieyi_text),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    private boolean press(int keyCode) {
        return main.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void backOnAHomeTabFinishes() {
        // With the start URL current, the page counts as a home tab: non-back keys return false,
        // and back finishes without consulting history.
        client.onPageStarted(sys, Contants.url, null);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(main.isFinishing());
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnAnInnerPageGoesBackThenFinishesWithoutHistory() {
        client.onPageStarted(sys, PAGE, null);
        // On an inner page, back calls goBack once while history exists and finishes only once
        // canGoBack is false.
        web.setCanGoBack(true);
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(main.isFinishing());

        web.setCanGoBack(false);
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void beibeiPageIsShiftedUnderTheTopAndOtherPagesAreNot() {
        // This host is shifted up by a negative top margin; the expected -86 pixels depends on the
        // xhdpi qualifier pinned above, and starting any other page restores 0.
        client.onPageStarted(sys, "https://m.beibei.com/", null);
        assertEquals(-86, topMargin());
        client.onPageStarted(sys, PAGE, null);
        assertEquals(0, topMargin());
    }

    @Test
    public void gotoqqResetsTheMarginsOnResume() {
        // Rebuilds the activity with gotoqq true, replacing the fields setUp filled; a pause and
        // resume then has to undo the margin the shifted page set.
        start(true);
        client.onPageStarted(sys, "https://m.beibei.com/", null);
        controller.pause().resume();
        assertEquals(0, topMargin());
    }

    @Test
    public void qqBrowserBrandingIsHiddenOnLayout() {
        // Adds a TextView with the branding text to the content view; idling the main looper lets
        // layout run, after which the activity has to have hidden it.
        TextView brand = new TextView(main);
        brand.setText("QQ浏览器");
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(brand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, brand.getVisibility());
    }
}
