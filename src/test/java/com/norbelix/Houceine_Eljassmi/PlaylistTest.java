/*
 * Checks the play order of a three-item Playlist built through its expander. It covers how advance
 * and previous move the current index under each repeat mode, how shuffling visits each track once
 * while item positions stay put, and how items are found by object or by URI. Each call to
 * threeTracks gives a new playlist from the same arrays, so two calls give equal but distinct
 * playlists.
 */
package com.norbelix.Houceine_Eljassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The play order rules the screens and the service rest on: advance and previous under each
 * repeat mode, and shuffling.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of an asset, a remote file and a stream, with one title per URI. The
     * expander gets a null Context, and these tests rely on expand and build working without one
     * for this input.
     */
    private static Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context) null);
        expander.playlistId = "three";
        return expander.expand(new String[]{"a.ogg", "http://example.com/b.mp3", "http://example.com:8000/live"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "file", "stream"}).build();
    }

    @Test
    public void theEndOfTheListStopsOrWrapsAsTheRepeatModeSays() {
        Playlist playlist = threeTracks();
        // At the last index with repeat OFF, an automatic advance reports false and leaves the
        // index at 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.currentIndex());

        // ONE_TRACK keeps the same index on an automatic advance. A manual advance still moves on
        // and wraps from 2 to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.currentIndex());

        // Under ALL_TRACKS, previous from index 0 wraps to the last index, 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.currentIndex());

        // With repeat OFF, previous at the first item returns false and the index stays at 0.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.currentIndex());
    }

    @Test
    public void shufflingPlaysEveryTrackOnceAfterTheCurrentOneAndKeepsPositions() {
        Playlist playlist = threeTracks();
        Playlist copy = threeTracks();
        // Before any shuffle, two playlists built from the same data are both sameAs and matches
        // each other.
        assertTrue(playlist.sameAs(copy) && playlist.matches(copy));
        playlist.shuffleMode = Playlist.Mode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // The shuffle starts from current index 1. Advancing manually until it returns false must
        // reach each index exactly once, three in all, counting the current one first.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.currentIndex());
        while (playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            assertTrue(played.add(playlist.currentIndex()));
        }
        assertEquals(3, played.size());
        // Shuffling changes only the play order: item 1 is still B, and the playlist is still
        // sameAs the unshuffled copy.
        assertEquals("B", playlist.itemAt(1).title);
        assertTrue(playlist.sameAs(copy));
        copy.shuffleMode = Playlist.Mode.SHUFFLE;
        copy.setCurrentIndex(0);
        copy.shuffle();
        // two orders that both start with their own current item differ
        assertFalse(playlist.matches(copy));
    }

    @Test
    public void aTrackIsFoundAsAnItemOrByItsUri() {
        Playlist playlist = threeTracks();
        Playlist other = threeTracks();
        // indexOf with an item finds only this playlist's own item object, so the equal item from
        // the other playlist gives -1. Looking it up by its URI finds index 1, and AudioItem.same
        // still treats the two items as the same.
        assertEquals(1, playlist.indexOf(playlist.itemAt(1)));
        assertEquals(-1, playlist.indexOf(other.itemAt(1)));
        assertEquals(1, playlist.indexOf(other.itemAt(1).uri));
        assertTrue(AudioItem.same(playlist.itemAt(1), other.itemAt(1)));
        assertFalse(AudioItem.empty().isSameAs(playlist.itemAt(0)));
    }
}
