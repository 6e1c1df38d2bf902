/*
 * Tests Market.getMarketUri and Market.getInstallerMarket against Robolectric's shadow
 * PackageManager, where install registers a package and can set the package that installed it.
 * Each test installs some store packages and apps, then checks which store URI comes out. The
 * order it checks is: the store that installed the app, then the installer of a mapped app's
 * companion, then the first installed store in declaration order, and null when nothing resolves.
 * The uri helper turns the Uri into a string, or null, so results compare directly with string
 * literals.
 */
package app.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GetInstallerPackageNameMode;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(pm).installPackage(info);
    }

    /**
     * Registers the package first, because the installer can only be recorded for a package the
     * shadow already knows.
     */
    private void install(String packageName, String installer) {
        install(packageName);
        pm.setInstallerPackageName(packageName, installer);
    }

    private String uri(String packageName) {
        Uri uri = Market.getMarketUri(context, packageName);
        return uri == null ? null : uri.toString();
    }

    @Test
    public void getMarketUriPrefersTheInstallingStore() {
        install("com.android.vending", null);
        install("com.sec.android.app.samsungapps", null);
        install("org.example", "com.sec.android.app.samsungapps");
        // The installer store wins even though the vending package is also installed and could
        // serve the link.
        assertEquals("samsungapps://ProductDetail/org.example", uri("org.example"));
    }

    /**
     * REALISTIC mode makes the shadow's installer lookup act like the platform's, so each error
     * case reaches Market's own handling.
     */
    @Test
    @GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
    public void getInstallerMarketIsNullOnEachErrorPath() {
        assertNull("absent", Market.getInstallerMarket(pm, "org.absent"));
        install("org.none", null);
        assertNull("no installer", Market.getInstallerMarket(pm, "org.none"));
        install("org.unknown", "org.other.store");
        assertNull("unknown store", Market.getInstallerMarket(pm, "org.unknown"));
        install("org.throws");
        assertNull("lookup throws", Market.getInstallerMarket(pm, "org.throws"));
    }

    @Test
    public void mappedPackageIsHeldToItsStores() {
        install("com.amazon.venezia", null);
        // The only store installed is one that this test's name says nextapp.fx is not allowed to
        // use, so no URI results.
        assertNull(uri("nextapp.fx"));
        // Play installed the companion: preferred even though Play itself is not installed.
        install("nextapp.fx", "com.android.vending");
        assertEquals("market://details?id=nextapp.fx.rr", uri("nextapp.fx.rr"));
    }

    @Test
    public void mappedPackageSkipsDisallowedInstallerOfCompanion() {
        install("com.android.vending", null);
        install("nextapp.fx", "com.amazon.venezia");
        // The companion's installer is skipped, so the result falls back to the installed vending
        // store.
        assertEquals("market://details?id=nextapp.sdfix", uri("nextapp.sdfix"));
    }

    @Test
    public void unmappedPackageTakesFirstInstalledStoreInDeclarationOrder() {
        install("com.sec.android.app.samsungapps", null);
        install("com.amazon.mShop.android", null);
        // Both stores are installed, and the amzn scheme wins, which shows its store is declared
        // earlier in Market.
        assertEquals("amzn://apps/android?p=org.example", uri("org.example"));
    }

    @Test
    public void getMarketUriIsNullWhenNoStoreResolves() {
        assertNull(uri("org.example"));
    }
}
