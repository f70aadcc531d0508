/*
 * Starts PodcastPreferences with Robolectric. It checks the toolbar title and the default play
 * mode preference, whose summary shows the chosen mode. It checks that picking the second entry in
 * the list dialog switches to Download, and that the toolbar's navigation button finishes the
 * activity.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    private final PodcastPreferences activity =
            Robolectric.buildActivity(PodcastPreferences.class).setup().get();

    /**
     * The preference fragment sits in podcast_pref_content, and the mode list is looked up by its
     * key.
     */
    private ListPreference modeList() {
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test public void opensWithTitleAndCurrentModeAsSummary() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertEquals("Stream", modeList().getSummary().toString());
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test public void choosingDownloadUpdatesSummaryAndDefaultMode() {
        ListPreference list = modeList();
        // Clicking the preference opens its dialog; idling the looper lets it show before it is
        // fetched.
        list.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1, the second entry, is expected to be Download.
        dialog.getListView().performItemClick(null, 1, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download", list.getSummary().toString());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test public void upFinishesTheScreen() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        // The navigation button is found by matching its drawable to the navigation icon by
        // identity, then clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton
                    && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
