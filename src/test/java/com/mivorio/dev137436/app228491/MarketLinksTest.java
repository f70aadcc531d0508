/*
 * Checks which link the market helper classes open with a view intent. Market27422 opens the
 * market-scheme link when an activity handles that scheme. Market56653 opens the http link when
 * only the browser is registered. setUp makes startActivity require a matching activity and
 * registers just the http viewer.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketLinksTest {
    private static final String SUBLINK = "details?id=com.mivorio.dev137436.app228491";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // startActivity fails, as on a device, when the package manager finds no activity for the link.
        shadowOf(app).checkActivities(true);
        addViewer(new ComponentName("org.example.browser", "Browser"), "http");
    }

    /**
     * Registers the component and a VIEW filter for the given scheme with the default category,
     * which an implicit startActivity needs in order to match.
     */
    private void addViewer(ComponentName component, String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void storeAppTakesTheNativeLink() {
        // Only this test adds a market-scheme viewer, so the market link is the one expected.
        addViewer(new ComponentName("org.example.store", "Store"), "market");
        new Market27422().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://" + SUBLINK, started.getDataString());
    }

    @Test
    public void webLinkWhenNoAppTakesTheNativeOne() {
        // Only the http viewer exists here, so the market link cannot resolve and the http link is
        // started instead.
        new Market56653().runIntent(app);
        assertEquals("http://play.google.com/store/apps/" + SUBLINK,
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
