/*
 * Shows one of two screens depending on whether the "nextapp.fx" package is installed, and
 * rebuilds the screen on every resume. onResume runs checkInstalled on a fresh thread, which
 * queries PackageManager and, if the package is absent, resolves a store link through Market
 * before posting the result to the main thread through the handler. The installed screen has a
 * button that launches the package and, when the checkbox is ticked, disables the
 * KeyLauncherActivity component. The other screen has a button that opens the stored store link.
 */
package nextapp.fx.rk;

import app.market.Market;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class KeyActivity
extends Activity{
    private Handler handler;
    private LinearLayout container;
    /**
     * Pixel value of 16 sp, used both as the container padding and as the top margin of every
     * added view.
     */
    private int padding;
    /**
     * Set by checkInstalled only when the package is missing; it stays null when no market
     * resolves, and then the install button does nothing.
     */
    private Uri fallbackUri;

    private void addToContainer(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        view.setLayoutParams(params);
        container.addView(view);
    }

    private void disableLauncherActivity() {
        // Only the launcher component is disabled; DONT_KILL_APP keeps this process running while
        // the change takes effect.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, KeyLauncherActivity.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private void launchApp(boolean disableLauncher) {
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("nextapp.fx");

        boolean success = false;
        if (intent != null) {
            try {
                startActivity(intent);
                success = true;
            } catch (ActivityNotFoundException ex) {
                // Continue
            }
        }
        // The launcher is disabled only after a successful start, so the entry point is not hidden
        // when the target could not be opened.
        if (!success) {
            Toast.makeText(this, R.string.error_start_failed, Toast.LENGTH_SHORT).show();
        } else {
            if (disableLauncher) {
                disableLauncherActivity();
            }
        }
    }

    private void openMarket() {
        if (fallbackUri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, fallbackUri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No action
        }
    }

    private void onOpenClicked(CheckBox cb, View view) {
        launchApp(cb.isChecked());
    }

    private void onInstallClicked(View view) {
        openMarket();
    }

    private void showNotInstalledView() {
        // Clearing first means repeated resumes replace the screen instead of stacking copies.
        container.removeAllViews();

        TextView tv = new TextView(this);
        tv.setTextSize(20);
        tv.setText(R.string.description);
        addToContainer(tv);

        tv = new TextView(this);
        tv.setTextSize(20);
        tv.setTextColor(Color.RED);
        tv.setText(R.string.error_not_installed);
        addToContainer(tv);

        Button button = new Button(this);
        button.setText(R.string.action_install);
        addToContainer(button);
        button.setOnClickListener(view -> {
            onInstallClicked(view);
        });
    }

    private void showInstalledView() {
        container.removeAllViews();

        TextView tv = new TextView(this);
        tv.setTextSize(20);
        tv.setText(R.string.description);
        addToContainer(tv);

        CheckBox cb = new CheckBox(this);
        // Ticked by default, so a click on open hides the launcher unless the user unticks it.
        cb.setChecked(true);
        cb.setText(R.string.hide);
        addToContainer(cb);

        Button button = new Button(this);
        button.setText(R.string.action_open);
        addToContainer(button);
        button.setOnClickListener(view -> {
            onOpenClicked(cb, view);
        });
    }

    private void updateView(boolean installed) {
        if (installed) {
            showInstalledView();
        } else {
            showNotInstalledView();
        }
    }

    private void postView(boolean installed) {
        // Views must be touched on the main thread, whose looper this handler was bound to when it
        // was created in onCreate.
        handler.post(() -> {
            updateView(installed);
        });
    }

    private void checkInstalled() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("nextapp.fx", 0);
            postView(true);
        } catch (PackageManager.NameNotFoundException ex) {
            fallbackUri = Market.getMarketUri(this, "nextapp.fx");
            postView(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());

        ScrollView sv = new ScrollView(this);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(padding, padding, padding, padding);

        sv.addView(container);
        setContentView(sv);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Package lookups run off the main thread; each resume starts a new thread, so the screen
        // reflects installs or removals made while paused.
        new Thread(() -> {
            checkInstalled();
        }).start();
    }
}
