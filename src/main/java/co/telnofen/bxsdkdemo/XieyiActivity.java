/*
 * Shows the activity_xieyi layout, which the register page's agreement link opens, and holds no
 * other state.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.os.Bundle;

public class XieyiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);
    }
}
