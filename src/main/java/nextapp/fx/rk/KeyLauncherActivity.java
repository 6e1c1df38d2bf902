/*
 * Trampoline that opens KeyActivity and finishes at once, so only KeyActivity stays open.
 */
package nextapp.fx.rk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KeyLauncherActivity
extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, KeyActivity.class);
        startActivity(intent);
        finish();
    }
}
