/*
 * Opens the store page named by the Market314767_sublink string resource. It chooses among the
 * Amazon Appstore, a link resolved by MarketUtils, and Google Play, according to what MarketUtils
 * reports about the device. Each route hands MarketUtils.openMarketLink an app URI and a web
 * fallback URI.
 */
package com.velsafen.sira.nabawiya;

import android.content.Context;
import android.widget.Toast;

public class Market314767 {

    public void runIntent(Context context) {
        // The application context is used only to read the resource. The caller's context is what
        // goes to openMarketLink and the Toast.
        Context appContext = context.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Market314767_sublink);

        // open sublink in the device's app store
        if (MarketUtils.isAmazonDevice()) {
            // Amazon Appstore
            String appId = MarketUtils.getAmazonAppId(sublink);
            // If no Amazon app id can be taken from the sublink, the user sees a toast and nothing
            // is opened.
            if (appId.length() > 0) {
                final String appUriString = "amzn://apps/" + appId;
                MarketUtils.openMarketLink(context, appUriString, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (MarketUtils.needsResolvedLink()) {
            // the URI to open is resolved from the sublink
            String appUriString = MarketUtils.resolveLink(context, sublink);
            // A null or empty resolved link opens nothing and shows no message.
            if ((appUriString != null) && (!appUriString.equals(""))) {
                MarketUtils.openMarketLink(context, appUriString, appUriString);
            }

        } else {
            // open sublink in Google Play
            final String appUriString = "market://" + sublink;

            // web fallback for the sublink
            String webUriString;

            boolean shouldAddDomain = !(sublink.startsWith("details?") || sublink.startsWith("developer?"));
            if (shouldAddDomain) {
                String domain;
                if (sublink.startsWith("dev?")) {
                    domain = "https://play.google.com/store/apps/";
                } else {
                    domain = "http://play.google.com/store/";
                }
                webUriString = domain + sublink;
            } else {
                webUriString = "http://play.google.com/store/apps/" + sublink;
            }

            MarketUtils.openMarketLink(context, appUriString, webUriString);
        }
    }
}
