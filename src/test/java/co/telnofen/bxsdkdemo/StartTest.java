package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainActivityThatLoadsTheCourseSite() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Contants.url, started.getStringExtra("url"));
        assertTrue(launcher.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        com.tencent.smtt.sdk.WebView x5 = main.findViewById(R.id.webview);
        ShadowWebView web = Shadows.shadowOf((WebView) x5.getView());
        assertEquals(Contants.url, web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("android"));
    }
}
