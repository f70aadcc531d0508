package com.mivorio.dev137436.app228491;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The store helpers of Market27422 and Market56653. This is a Google Play build: the Amazon and
 * custom-store branches are off and no custom store is configured.
 */
public final class MarketLinks {
    private static final String DETAILS = "details?id=";

    public static boolean isAmazonBuild() {
        return false;
    }

    public static boolean isCustomMarket() {
        return false;
    }

    /**
     * The custom store's link for a Play sublink; null, since no custom store is configured.
     */
    public static String resolveMarketUrl(Context context, String sublink) {
        return null;
    }

    /**
     * The Amazon id of a Play "details?id=pkg" sublink, "android?p=pkg" (as in amzn://apps/android?p=pkg);
     * "" when the sublink names no app.
     */
    public static String extractAppId(String sublink) {
        return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
    }

    /**
     * Opens the native link, or the web link when no installed app takes the native one.
     */
    public static void openLink(Context context, String nativeUrl, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(nativeUrl));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(fallbackUrl));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(String url) {
        // The store opens in its own task, which also lets a non-activity context start it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
