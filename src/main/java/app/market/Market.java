/*
 * Maps an app's package name to a store link for one of four known markets; each constant holds a
 * label resource, the store app's package name and a builder for its link format. getMarketUri
 * first uses the market that installed the app, if known. Otherwise findInstalledMarket consults a
 * fixed table of allowed markets, the installer of "nextapp.fx" and then which store apps are
 * present. The chosen builder's string becomes a Uri, and null means no market was found.
 */
package app.market;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nextapp.fx.rk.R;

public enum Market {
    GOOGLE_PLAY(
            R.string.app_market_google,
            "com.android.vending",
            packageName -> {
                return buildGooglePlayUrl(packageName);
            }
    ),
    AMAZON(
            R.string.app_market_amazon,
            "com.amazon.venezia",
            packageName -> {
                return buildAmazonUrl(packageName);
            }
    ),
    /**
     * Shares its label resource and link format with AMAZON; only the store package used to detect
     * it differs.
     */
    AMAZON_UNDERGROUND(
            R.string.app_market_amazon,
            "com.amazon.mShop.android",
            packageName -> {
                return buildAmazonUndergroundUrl(packageName);
            }
    ),
    SAMSUNG(
            R.string.app_market_samsung,
            "com.sec.android.app.samsungapps",
            packageName -> {
                return buildSamsungUrl(packageName);
            }
    );

    /**
     * Limits the four listed packages to GOOGLE_PLAY, while unlisted packages may resolve to any
     * market; the map is filled once at class initialisation and then wrapped read-only.
     */
    private static final Map<String, Set<Market>> marketsByPackage = Collections.unmodifiableMap(new HashMap<String, Set<Market>>() {{
        put("nextapp.fx", EnumSet.of(GOOGLE_PLAY));
        put("nextapp.fx.rk", EnumSet.of(GOOGLE_PLAY));
        put("nextapp.fx.rr", EnumSet.of(GOOGLE_PLAY));
        put("nextapp.sdfix", EnumSet.of(GOOGLE_PLAY));
    }});

    public final int resId;
    public final String packageName;
    private final UrlBuilder urlBuilder;

    Market(int resId, String packageName, UrlBuilder urlBuilder) {
        this.resId = resId;
        this.packageName = packageName;
        this.urlBuilder = urlBuilder;
    }

    /**
     * Linear match over values() that returns null for an installer that is none of the four
     * stores; packageName must be non-null, which getInstallerMarket checks first.
     */
    private static Market fromInstallerPackage(String packageName) {
        for (Market m: values()) {
            if (packageName.equals(m.packageName)) {
                return m;
            }
        }
        return null;
    }

    private static Market resolveMarket(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Market installerMarket = getInstallerMarket(pm, packageName);
        if (installerMarket != null) {
            // The application was installed by a known market, so that market is used.
            return installerMarket;
        }

        // The application was not installed from a known market; look for installed markets instead.
        return findInstalledMarket(pm, packageName);
    }

    public static Market getInstallerMarket(PackageManager pm, String packageName) {
        try {
            // The presence check comes first, so an absent package yields null before the
            // installer query runs.
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            // Not installed on this device.
            return null;
        }

        String installerPackageName;
        try {
            // Any runtime failure of the installer query is treated the same as having no known
            // installer.
            installerPackageName = pm.getInstallerPackageName(packageName);
        } catch (RuntimeException ex) {
            return null;
        }
        if (installerPackageName == null) {
            // No installer package name is known for the app.
            return null;
        }
        return fromInstallerPackage(installerPackageName);
    }

    public static Uri getMarketUri(Context context, String packageName) {
        Market m = resolveMarket(context, packageName);
        if (m == null) {
            return null;
        }
        String uriString = m.urlBuilder.build(packageName);
        if (uriString == null) {
            return null;
        }
        return Uri.parse(uriString);
    }

    /**
     * Example with "nextapp.fx" absent: its table entry allows only GOOGLE_PLAY, the installer
     * lookup for the absent package returns null, and the loop skips the other three markets. The
     * result is therefore GOOGLE_PLAY if "com.android.vending" is present and null otherwise.
     */
    private static Market findInstalledMarket(PackageManager pm, String applicationPackageName) {
        Set<Market> possibleMarkets = marketsByPackage.get(applicationPackageName);
        if (possibleMarkets != null) {
            // Prefer the market that installed "nextapp.fx", if it is one of the allowed markets.
            Market m = getInstallerMarket(pm, "nextapp.fx");
            if (m != null && possibleMarkets.contains(m)) {
                return m;
            }
        }
        for (Market m: values()) {
            if (possibleMarkets != null && !possibleMarkets.contains(m)) {
                continue;
            }
            try {
                pm.getApplicationInfo(m.packageName, 0);
                // Installed market found
                return m;
            } catch (PackageManager.NameNotFoundException ex) {
                // We will try the next market
            }
        }

        return null;
    }

    private static String buildGooglePlayUrl(String packageName) {
        return "market://details?id=" + packageName;
    }

    private static String buildAmazonUrl(String packageName) {
        return "amzn://apps/android?p=" + packageName;
    }

    private static String buildAmazonUndergroundUrl(String packageName) {
        return "amzn://apps/android?p=" + packageName;
    }

    private static String buildSamsungUrl(String packageName) {
        return "samsungapps://ProductDetail/" + packageName;
    }

    private interface UrlBuilder {
        String build(String packageName);
    }
}
