/*
 * Starts MainActivity with the configured start URL as its "url" extra, then finishes so the
 * launcher does not stay behind it.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", Contants.url);
        startActivity(intent);
        finish();
    }
}
