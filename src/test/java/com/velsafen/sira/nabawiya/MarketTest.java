/*
 * Checks which store link the market helper opens for a given device manufacturer, given which
 * links the package manager can resolve. Each test sets the manufacturer, then registers handlers
 * one at a time and asks the helper again after each one, so a later assertion shows which link
 * wins when several resolve. The last test checks the conversion of a store sublink into an Amazon
 * app id on its own.
 */
package com.velsafen.sira.nabawiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    /**
     * The query part that both Google Play links share.
     */
    private static final String ID = "id=com.velsafen.sira.nabawiya";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // an app the device has no handler for is not started
        shadowOf(app).checkActivities(true);
    }

    /** Installs an app that views uri. */
    private void handles(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        // Only an ACTION_VIEW intent with exactly this uri resolves to the fake store activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private String opened() {
        // Returns the data uri of the activity the helper started, or null when nothing resolved
        // and nothing was started.
        new Market314767().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void anOrdinaryDeviceOpensGooglePlayElseTheWeb() {
        ShadowBuild.setManufacturer("Google");
        handles("http://play.google.com/store/apps/details?" + ID);
        // With only the web link resolvable, the web link is used; once the market scheme resolves
        // too, the market link is preferred.
        assertEquals("http://play.google.com/store/apps/details?" + ID, opened());
        handles("market://details?" + ID);
        assertEquals("market://details?" + ID, opened());
    }

    @Test
    public void anAmazonDeviceOpensTheAppstoreElseShowsTheToast() {
        ShadowBuild.setManufacturer("Amazon");
        // With no handler at all, this manufacturer gets a toast; once both links resolve, the app
        // scheme again wins over the web link.
        assertNull(opened());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
        handles("http://www.amazon.com/gp/mas/dl/android?p=com.velsafen.sira.nabawiya");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.velsafen.sira.nabawiya", opened());
        handles("amzn://apps/android?p=com.velsafen.sira.nabawiya");
        assertEquals("amzn://apps/android?p=com.velsafen.sira.nabawiya", opened());
    }

    @Test
    public void aDeviceNeedingAResolvedLinkGetsItOrNothing() {
        ShadowBuild.setManufacturer("HUAWEI");
        // Here, nothing resolvable means nothing opens and, unlike the case above, no toast is
        // shown.
        assertNull(opened());
        assertEquals(0, ShadowToast.shownToastCount());
        handles("market://details?" + ID);
        assertEquals("market://details?" + ID, opened());
        handles("appmarket://details?" + ID);
        assertEquals("appmarket://details?" + ID, opened());
    }

    @Test
    public void amazonAppIdFromEachSublinkForm() {
        // The details form becomes p=, with everything after & dropped; the developer form becomes
        // s=, with the plus read as a space and written as %20. An empty id or an unknown form
        // gives an empty string.
        assertEquals("android?p=com.example.app", MarketUtils.getAmazonAppId("details?id=com.example.app&hl=en"));
        assertEquals("android?s=Some%20Maker", MarketUtils.getAmazonAppId("dev?id=Some+Maker"));
        assertEquals("", MarketUtils.getAmazonAppId("details?id="));
        assertEquals("", MarketUtils.getAmazonAppId("collection/topselling_free"));
    }
}
