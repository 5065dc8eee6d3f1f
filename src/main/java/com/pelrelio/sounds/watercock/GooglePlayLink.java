/*
 * Opens the store page named by a string resource, choosing the link form from the store that
 * MarketLinks reports. The options are an Amazon app link with a web form, an alternate store's
 * resolved link, or a Play Store market link with a web form.
 */
package com.pelrelio.sounds.watercock;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayLink {
    public void runIntent(Context context) {
        String rawLink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1578140595_af10f9f873_sublink);
        if(MarketLinks.isAmazonStore()) {
            String gotoLink = MarketLinks.toAmazonLink(rawLink);
            // An empty result means the raw link has no Amazon form, so a toast is shown instead.
            if(gotoLink.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + gotoLink,
                    "http://www.amazon.com/gp/mas/dl/" + gotoLink);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(MarketLinks.isAlternateStore()) {
            String gotoLink = MarketLinks.resolveAlternateStoreLink(context, rawLink);
            // A null or empty resolved link opens nothing, and no message is shown.
            if(gotoLink != null && !gotoLink.equals("")) {
                MarketLinks.openLink(context, gotoLink, gotoLink);
            }
        } else {
            String appLink, webLink;

            appLink = "market://" + rawLink;
            if(rawLink.startsWith("details?") || rawLink.startsWith("developer?")) {
                webLink = "http://play.google.com/store/apps/" + rawLink;
            } else if(rawLink.startsWith("dev?")) {
                webLink = "https://play.google.com/store/apps/" + rawLink;
            } else {
                webLink = "http://play.google.com/store/" + rawLink;
            }

            MarketLinks.openLink(context, appLink, webLink);
        }
    }
}
