/*
 * Drives KeyActivity through Robolectric the way a user would. startFromLauncher follows the
 * package's launch intent to the launcher activity, which must finish and forward to KeyActivity.
 * waitForButton then pumps the main looper until the worker thread's check has posted its view.
 * After that, tests click buttons and assert on the started intent, toasts and the launcher
 * entry's enabled state. installCompanion registers nextapp.fx with or without a MAIN/LAUNCHER
 * activity, so Open either has something to start or fails. startFromLauncher stores controller so
 * resumeRechecksInstall can pause and resume the same activity.
 */
package nextapp.fx.rk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyActivityTest {
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    /**
     * The enabled state of this component shows whether opening the companion hid the app's
     * launcher entry.
     */
    private final ComponentName launcherEntry = new ComponentName("nextapp.fx.rk", KeyLauncherActivity.class.getName());
    private ActivityController<KeyActivity> controller;

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(pm).installPackage(info);
    }

    private void installCompanion(boolean launchable) {
        install("nextapp.fx");
        if (launchable) {
            ComponentName main = new ComponentName("nextapp.fx", "nextapp.fx.Main");
            // The MAIN/LAUNCHER filter gives nextapp.fx a launch intent; without it the companion
            // is installed but cannot be started.
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
    }

    /** Starts the app from its launcher entry, as the home screen does, and returns KeyActivity. */
    private KeyActivity startFromLauncher() throws Exception {
        Intent launch = pm.getLaunchIntentForPackage("nextapp.fx.rk");
        // Loads the class named by the launch intent, so the test follows whatever activity the
        // manifest marks as the launcher rather than assuming one.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity launcher = Robolectric.buildActivity(cls, launch).setup().get();
        // The launcher activity must finish itself after forwarding, otherwise it would stay on
        // the back stack.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(KeyActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume, which is what starts the worker thread's install
        // check.
        controller = Robolectric.buildActivity(KeyActivity.class, next).setup();
        return controller.get();
    }

    /** Waits for the worker thread's check to post its view; returns the button with the given label. */
    private Button waitForButton(Activity activity, int labelId) throws InterruptedException {
        String label = activity.getString(labelId);
        // Up to 500 rounds with a 10 ms sleep each gives the worker about five seconds before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            // Idling runs the runnables the worker posted to the main thread, which replace the
            // container's views.
            ShadowLooper.idleMainLooper();
            ViewGroup container = container(activity);
            for (int c = 0; c < container.getChildCount(); c++) {
                View v = container.getChildAt(c);
                // contentEquals compares against the CharSequence that getText returns, which need
                // not be a String.
                if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
                    return (Button) v;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no button " + label);
    }

    private static ViewGroup container(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tests' view indexes count from this inner group: child 0 is the description, and
        // child 1 is the hide checkbox or the error text.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void launcherEntryOpensKeyActivity() throws Exception {
        KeyActivity activity = startFromLauncher();
        waitForButton(activity, R.string.action_install);
        assertEquals(activity.getString(R.string.description), ((TextView) container(activity).getChildAt(0)).getText().toString());
    }

    /** Opens the companion from the Open view with the hide box as given; returns the launcher entry's state. */
    private int openCompanion(boolean hide) throws Exception {
        installCompanion(true);
        KeyActivity activity = startFromLauncher();
        Button open = waitForButton(activity, R.string.action_open);
        CheckBox box = (CheckBox) container(activity).getChildAt(1);
        // The hide box starts checked, so by default opening the companion also hides the launcher
        // entry.
        assertTrue(box.isChecked());
        box.setChecked(hide);
        open.performClick();
        assertEquals("nextapp.fx", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // The returned state is compared with COMPONENT_ENABLED_STATE_DISABLED, which means the
        // entry was hidden.
        return pm.getComponentEnabledSetting(launcherEntry);
    }

    @Test
    public void installedOpenStartsCompanionAndHidesEntry() throws Exception {
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, openCompanion(true));
    }

    @Test
    public void openWithBoxUncheckedKeepsEntry() throws Exception {
        // Any state but DISABLED passes, whether the entry was left at its default or explicitly
        // enabled.
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, openCompanion(false));
    }

    @Test
    public void openFailureShowsToastAndKeepsEntry() throws Exception {
        // Installed without a launcher activity, so the Open button is offered but starting the
        // companion fails.
        installCompanion(false);
        KeyActivity activity = startFromLauncher();
        waitForButton(activity, R.string.action_open).performClick();
        assertEquals(activity.getString(R.string.error_start_failed), ShadowToast.getTextOfLatestToast());
        // No started activity and no disabled entry together show that a failed open leaves
        // everything as it was.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcherEntry));
    }

    @Test
    public void notInstalledInstallOpensStoreListing() throws Exception {
        install("com.android.vending");
        KeyActivity activity = startFromLauncher();
        Button installButton = waitForButton(activity, R.string.action_install);
        TextView error = (TextView) container(activity).getChildAt(1);
        assertEquals(activity.getString(R.string.error_not_installed), error.getText().toString());
        // 0xffff0000 is opaque red in ARGB, the colour used for the not-installed message.
        assertEquals(0xffff0000, error.getCurrentTextColor());
        installButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the vending store is installed, so Market resolves its details URI for the
        // companion nextapp.fx.
        assertEquals("market://details?id=nextapp.fx", intent.getDataString());
    }

    @Test
    public void installWithoutStoreDoesNothing() throws Exception {
        // No store is installed, so Market finds no URI and the Install click starts nothing.
        KeyActivity activity = startFromLauncher();
        waitForButton(activity, R.string.action_install).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resumeRechecksInstall() throws Exception {
        KeyActivity activity = startFromLauncher();
        waitForButton(activity, R.string.action_install);
        controller.pause();
        // The companion appears while the activity is paused, so only the check that runs again on
        // resume can switch Install to Open.
        installCompanion(true);
        controller.resume();
        waitForButton(activity, R.string.action_open);
    }
}
