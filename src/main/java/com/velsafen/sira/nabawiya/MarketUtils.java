/*
 * Builds and opens app-store links that fit the device. Manufacturer checks pick the store family,
 * and getAmazonAppId rewrites a Play-style sublink for the Appstore. resolveLink asks the package
 * manager which store scheme can be viewed, and openMarketLink starts the view, falling back to a
 * second uri and then to a toast.
 */
package com.velsafen.sira.nabawiya;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links for the device at hand. Sublinks are in Google Play's form ("details?id=PACKAGE",
 * "dev?id=ID", "developer?id=NAME"), as Market314767 builds its market:// link from them.
 */
public final class MarketUtils {

    private MarketUtils() {
    }

    /** Amazon's own devices (Fire tablets, Fire TV) come with the Amazon Appstore, not Google Play. */
    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon Appstore's form of the sublink: an app page ("android?p=PACKAGE") for a details
     * link; for a developer, which the Appstore has no page for, a search ("android?s=ID"). Empty
     * when the sublink names no id.
     */
    public static String getAmazonAppId(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        if (id == null || id.length() == 0) {
            return "";
        }
        // String.valueOf turns a missing authority into the text "null", which matches no page, so
        // the method returns empty instead of throwing.
        String page = String.valueOf(uri.getAuthority());
        if (page.equals("details")) {
            return "android?p=" + Uri.encode(id);
        }
        if (page.equals("dev") || page.equals("developer")) {
            return "android?s=" + Uri.encode(id);
        }
        return "";
    }

    /**
     * Huawei devices ship their AppGallery, which may stand in for Google Play: the store link is
     * resolved against the stores the device has.
     */
    public static boolean needsResolvedLink() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The sublink in the form of the first store on the device that views it, AppGallery's
     * "appmarket://" before Google Play's "market://"; empty when the device has neither.
     */
    public static String resolveLink(Context context, String sublink) {
        for (String scheme : new String[]{"appmarket://", "market://"}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + sublink));
            // resolveActivity looks for a handler without starting anything. The first scheme that
            // has one wins, so on a device with both stores the appmarket form is returned.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return scheme + sublink;
            }
        }
        return "";
    }

    /** Views uri, else fallbackUri when no app takes the first; a toast when neither opens. */
    public static void openMarketLink(Context context, String uri, String fallbackUri) {
        // The check short-circuits: the fallback is tried only when viewing the first uri threw
        // ActivityNotFoundException.
        if (!view(context, uri) && !view(context, fallbackUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Outside an activity the store needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            // Opening counts as done once startActivity returns without that exception.
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
