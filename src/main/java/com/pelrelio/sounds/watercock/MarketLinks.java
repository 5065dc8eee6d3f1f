package com.pelrelio.sounds.watercock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. This build is for Google Play, so neither the Amazon nor an alternate store
 * applies.
 */
final class MarketLinks {
    private MarketLinks() {
    }

    static boolean isAmazonStore() {
        return false;
    }

    static boolean isAlternateStore() {
        return false;
    }

    /**
     * "details?id=P" gives "android?p=P"; any other link gives "".
     */
    static String toAmazonLink(String rawLink) {
        if (rawLink != null && rawLink.startsWith("details?id=")) {
            return "android?p=" + rawLink.substring("details?id=".length());
        }
        return "";
    }

    /**
     * No alternate store is set up for this build, so there is no link to go to.
     */
    static String resolveAlternateStoreLink(Context context, String rawLink) {
        return "";
    }

    /**
     * Views the app link, falling back to the web link, then to a toast.
     */
    static void openLink(Context context, String appUri, String webUri) {
        if (!view(context, appUri) && !view(context, webUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
