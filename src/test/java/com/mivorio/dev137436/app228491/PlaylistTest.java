/*
 * Tests Playlist built from index-aligned arrays of file, title, a third text field and source
 * type. It checks the item kinds (asset, live, remote) and index stepping under each repeat mode
 * and under shuffle. It also checks identity by id against equality of content, an AudioItem
 * parcel round trip, and hasResourceFiles.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The id is set straight on the builder. Entry i of every array belongs to track i, so all
     * four arrays must have the same length.
     */
    private Playlist build(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = id;
        return builder.addTracks(new String[]{"a.wav", "http://127.0.0.1:8765/stream", "http://127.0.0.1:8765/b.wav"},
                new String[]{"A", "S", "B"}, new String[]{"da", "ds", "db"},
                new String[]{"asset", "live", "remote"}).build();
    }

    @Test public void builtFromArraysPlaysItsOrderAndRepeatRules() {
        Playlist playlist = build("p");
        assertTrue(playlist.itemAt(0).isAsset() && !playlist.itemAt(0).showsUri());
        assertTrue(playlist.itemAt(1).source.isLive() && playlist.itemAt(1).showsUri());
        assertTrue(playlist.itemAt(2).isDownloadable() && !playlist.itemAt(2).source.isLive());
        assertEquals("a.wav", playlist.pathAt(0));

        // Trace: the list starts at -1. Manual advances give 0 then 1, and a completion gives 2. A
        // completion past the end under OFF returns -1, yet track 2 is still the playing one.
        // ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2. ONE_TRACK repeats 2 on
        // completion, but a manual advance from the end still returns -1.
        assertEquals(-1, playlist.currentIndex());
        assertEquals(0, playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(1, playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(2, playlist.advance(Playlist.AdvanceTrigger.COMPLETION));
        assertEquals(-1, playlist.advance(Playlist.AdvanceTrigger.COMPLETION));
        assertTrue(playlist.isPlayingAt(2) && !playlist.isPlayingAt(1));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.advance(Playlist.AdvanceTrigger.COMPLETION));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.advance(Playlist.AdvanceTrigger.COMPLETION));
        assertEquals(-1, playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        playlist.setCurrentIndex(0);
        assertEquals(0, playlist.previous());

        // Shuffled, every other track plays once after the current one, then the list ends.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        Set<Integer> played = new HashSet<>();
        // The loop runs until -1; add fails on a repeated index, so each other track must play
        // exactly once.
        for (int index; (index = playlist.advance(Playlist.AdvanceTrigger.COMPLETION)) != -1; ) {
            assertTrue(played.add(index));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 2)), played);
        // Repeating all, a new round never starts with the track that ended the last one.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Thirty rounds give the shuffle many chances to repeat the last index at a round
        // boundary.
        for (int i = 0, last = playlist.currentIndex(); i < 30; i++) {
            int index = playlist.advance(Playlist.AdvanceTrigger.COMPLETION);
            assertTrue(index != last);
            last = index;
        }
    }

    @Test public void sameIdIsTheSamePlaylistButNotAnEqualOne() {
        Playlist playlist = build("p");
        Playlist other = build("p");
        // isSameAs compares only the id, while isEqualTo also compares items. A changed title
        // keeps the two the same but makes them unequal, and a different id makes them not the
        // same.
        assertTrue(playlist.isSameAs(other) && playlist.isEqualTo(other));
        other.itemAt(2).title = "changed";
        assertTrue(playlist.isSameAs(other));
        assertFalse(playlist.isEqualTo(other));
        assertFalse(playlist.isSameAs(build("q")));
        // indexOf still finds index 2 for the item from the other list, even after its title
        // changed.
        assertEquals(2, playlist.indexOf(other.itemAt(2)));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(playlist.itemAt(1), 0);
        // The parcel is rewound to its start before the item is read back and compared with the
        // original.
        parcel.setDataPosition(0);
        assertEquals(playlist.itemAt(1), parcel.readParcelable(AudioItem.class.getClassLoader()));
        parcel.recycle();
    }

    @Test public void onlyAnM3uEntryNeedsTheManager() {
        // Returns true for the Radio14314 type and file arrays and false for a pair of platform
        // arrays.
        assertTrue(Playlist.hasResourceFiles(context, R.array.Radio14314_track_types, R.array.Radio14314_track_files));
        assertFalse(Playlist.hasResourceFiles(context, android.R.array.emailAddressTypes, android.R.array.emailAddressTypes));
    }
}
