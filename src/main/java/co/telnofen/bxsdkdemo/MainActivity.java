/*
 * Hosts a full-screen Tencent SDK WebView that opens a start address taken from the launching
 * Intent. The WebViewClient switches three overlays (a loading spinner, a white cover and a
 * network-error layout) as pages start, fail and finish. The net_err flag carries the error state
 * from onReceivedError to onPageFinished. When a page finishes, javascript: URLs built by the
 * string helpers hide page elements or add a link. That link calls the native "android" bridge,
 * which opens XieyiActivity. The url field is updated on each page start and decides whether Back
 * closes the activity or walks the WebView history.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends Activity {
    private WebView webView;
    private WebChromeClient webChromeClient;
    private WebSettings webSettings;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    private View white;
    /**
     * Read from the launch Intent; when true, onResume sets the WebView's top and bottom margins
     * to zero.
     */
    private boolean gotoqq = false;
    /**
     * Address of the most recently started page, written in onPageStarted and compared in
     * onKeyDown; it stays empty until the first page starts.
     */
    private String url = "";
    /**
     * Set by onReceivedError and cleared by onPageStarted, so it only describes the current load.
     */
    private boolean net_err = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This local hides the field of the same name, so the field is first filled in
        // onPageStarted; a missing extra yields null, which is passed on to MyWeb.
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        white = findViewById(R.id.white);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);

        spin_kit = findViewById(R.id.spin_kit);
        // Must run after the views above are looked up, because the callbacks installed there use
        // them.
        MyWeb(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            // The casts assume the WebView sits in a RelativeLayout; any exception is only printed
            // and the margins stay as they were.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Multiplies by the screen density and adds 0.5 before truncating, to round: 43 dp at density
     * 3.0 gives 129.5, which becomes 129 px.
     */
    public int dip2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Installs the clients, the JS bridge and the layout listener, and only then loads url_top, so
     * every callback is in place for the first load; url_top is loaded again after non-web links.
     */
    private void MyWeb(final String url_top) {
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                Log.e("ssssssss", title);
                // A page whose title equals this fixed error title is treated like a failed load:
                // the spinner is hidden and the error layout is shown.
                if ("网页无法打开".equals(title)) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(webView, title);

            }
        };
        webView.setWebChromeClient(webChromeClient);

        webSettings = webView.getSettings();
        // This is overridden further down by setLoadWithOverviewMode(true); where a setting is
        // applied more than once below, the last call is the one in effect.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Needed both for the injected javascript: URLs and for page calls into the "android"
        // bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.requestFocus();

        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true); // 设置显示缩放按钮

        //开启本地DOM存储
        webSettings.setDomStorageEnabled(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setUseWideViewPort(true);  // 将图片调整到适合webview的大小
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 是否可以访问文件
        webSettings.setAllowFileAccess(true);
        // 支持通过JS打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // 设置默认编码
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        // Exposes WebAppInterface to page scripts as the global object "android"; the link built
        // by onclick() calls android.next().
        webView.addJavascriptInterface(new WebAppInterface(this), "android");

        // Runs on every layout change of the window and hides the first view whose text matches
        // the fixed label; checking on each layout also catches the view if it is added later.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器",
                        View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });

        /**
         *  错误时会回调的方法  所以我直接给他自定义了无网络页面
         */
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");
                // Web links are loaded in this same WebView. Any other scheme is handed to the
                // system through ACTION_VIEW, the start page is reloaded, and the history is
                // cleared 500 ms later so that Back cannot return to the page that raised the
                // link.
                if (url.startsWith("http") || url.startsWith("https")) {
                    webView.loadUrl(url);
                } else {
                    try {
                        Log.e("ssssssss", "clearHistory");
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(in);
                        webView.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning true stops the WebView from loading the URL itself, because each
                // branch above has already handled it.
                return true;
            }

            @Override
            public void onPageStarted(final WebView webView, final String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                Log.e("ssssssss", url);
                // Recorded for onKeyDown, which compares it against the top-level pages.
                MainActivity.this.url = url;
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
                white.setVisibility(View.VISIBLE);
                // For this one address, a negative top margin of 43 dp (129 px at density 3.0)
                // shifts the page up past the top edge. Every other page gets fresh MATCH_PARENT
                // params with a zero margin, which also undoes the margins set by onResume.
                if (url.equals("https://m.beibei.com/")) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin = -dip2px(43.0f);
                    webView.setLayoutParams(lp);
                } else {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin = 0;
                    webView.setLayoutParams(lp);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(webView, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                // Lets onPageFinished keep the error layout showing and install the retry click
                // handler.
                net_err = true;
                white.setVisibility(View.INVISIBLE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // Requests are matched by substring on the full URL, and the first matching branch
                // wins.
                String url = webResourceRequest.getUrl().toString();
                WebResourceResponse response = null;
                //把该图片url的请求拦截，改为加载assets里面的图片。
                if (url.contains("/attachment/headimg_1.jpg")) {
                    try {
                        // The asset stream is given to the response, so the WebView receives the
                        // bundled PNG instead of the remote image; if opening the asset fails, an
                        // empty response is returned instead.
                        InputStream is = MainActivity.this.getResources().getAssets().open("sdklogo.png");
                        Log.e("sssssssssssss", "66666666666666666666666666");
                        response = new WebResourceResponse("image/png", "UTF-8", is);

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("sssssssssssss", "44444444444444");
                        response = new WebResourceResponse();
                    }

                } else if (url.contains("/logo.png")) {
                    //如果请求里面有这个图片，我让他直接返回空
                    response = new WebResourceResponse();
                } else if (url.contains("/20180909232652_26278.jpg")) {
                    response = new WebResourceResponse();
                } else {
                    //直接加载
                    response = super.shouldInterceptRequest(webView, webResourceRequest);
                }
                return response;
            }


            /**
             *    在页面加载完成后加载我自己的这个代码来操作我自己的页面
             */
            @Override
            public void onPageFinished(final WebView webView, final String url) {
                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(webView, url);
                // Runs on every finished page; on a page without a footer, the script's property
                // access fails inside the page and nothing is hidden.
                webView.loadUrl(hideNodeByJs());
                white.setVisibility(View.INVISIBLE);
                // The registration page also gets the terms link that onclick() builds; the test
                // is a substring match, so query-string variants of that address match as well.
                if (url.contains("http://kc.ketangpai.com/app/index.php?i=1&c=auth&a=register")) {
                    webView.loadUrl(onclick());
                }

                // The retry listener reloads the URL of the page that failed, and a new listener
                // replaces the old one on each failed load.
                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.loadUrl(url);
                            Log.e("ssssssss", "重新记载网页:" + url);

                        }
                    });

                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }

        });


        webView.loadUrl(url_top);

    }

    /**
     * Builds a javascript: URL that appends a centered block link with a fixed label to the first
     * element with the class mui-content-padded; clicking it calls android.next. If no such
     * element exists, appendChild fails in the page.
     */
    public String onclick() {
        String temp = "javascript:(function() { var lis = document.querySelector('.mui-content-padded');var a = document.createElement(\"a\"); " + "\na.href = \" \"" + "; " + "\na.innerText = \"《服务条款和用户协议》\"" + "; " + "\na.style.textAlign = \"center\"" + "; " + "\na.style.display = \"block\"" + "; " + "\na.onclick=function(){\n" +
                "android.next('ssssssssssssss');\n" +
                "};" +
                "lis" + ".appendChild(a); })()";

        return temp;
    }

    /**
     * Uses visibility hidden, so the first footer keeps its space in the layout.
     */
    public String hideNodeByJs() {
        String temp = "javascript:(function() { var lis = document.getElementsByTagName('footer')[0];lis.style.visibility=\"hidden\";})()";
        return temp;
    }

    /**
     * Uses display none on two elements found by id, so they are taken out of the layout;
     * redeclaring "var lis" is legal in JavaScript.
     */
    public String hideNodeByJss() {
        String temp = "javascript:(function() { var lis = document.getElementById('wxAndAppShowHtml');lis.style.display=\"none\";var lis = document.getElementById('fixed_nav_but');lis.style.display=\"none\";})()";
        return temp;
    }

    /**
     * Hides the first element with the class header-l by using display none.
     */
    public String hideNodeByJs1() {
        String temp = "javascript:(function() { var temp = document.querySelector('.header-l');temp.style.display=\"none\";})()";
        return temp;
    }

    /**
     * Hides the first element with the class login-bot by using display none.
     */
    public String hideNodeByJs2() {
        String temp = "javascript:(function() { var temp = document.querySelector('.login-bot');temp.style.display=\"none\";})()";
        return temp;
    }

    /**
     * Unlike the two helpers above, uses visibility hidden, so the logo's space is kept.
     */
    public String hideNodeByJs3() {
        String temp = "javascript:(function() { var temp = document.querySelector('.login-logo');temp.style.visibility=\"hidden\";})()";
        return temp;
    }

    public class WebAppInterface {
        public Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void next(String toast) {
            Log.e("eeeeeeeeeeeeeee", "跳转本地原生界面");
            Intent intent = new Intent(MainActivity.this, XieyiActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The title is used as a regular-expression pattern with the global and multiline flags, so
     * special characters act as pattern syntax: "a.b" would also replace "axb". Replacing body
     * innerHTML rebuilds the DOM, so existing element handlers are lost.
     */
    public String getReplaceAllInnerHTML(String title, String newTitle) {
        String js = "javascript:(function() { var nodeTemp = document.body;nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\"" + title + "\",\"gm\"),\"" + newTitle + "\");})()";
        return js;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the start page or on any of the three other listed top-level pages, Back closes the
        // activity at once instead of walking the WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK && (Contants.url.equals(url) || "http://kc.ketangpai.com/app/index.php?i=1&c=entry&do=search&m=fy_lessonv2".equals(url) ||
                "http://kc.ketangpai.com/app/index.php?i=1&c=entry&do=self&m=fy_lessonv2".equals(url) ||
                "http://kc.ketangpai.com/app/index.php?i=1&c=entry&do=mylesson&m=fy_lessonv2".equals(url))) {
            finish();
        } else {


            // On any other page, Back goes to the previous WebView page, or closes the activity
            // when there is no history; keys other than Back go to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (this.webView.canGoBack())
                    this.webView.goBack();// 返回前一个页面
                else {
                    finish();
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        // Every Back press is reported as consumed.
        return true;
    }
}
