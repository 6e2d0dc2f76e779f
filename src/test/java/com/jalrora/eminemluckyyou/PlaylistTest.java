/*
 * Unit tests of Playlist and AudioItem that need only a context for resources. list() builds a
 * list of count items through PlaylistExpander.expand, each using "t<i>.wav" as its file, title
 * and description, all with one source type. The tests pin down the three levels of equality,
 * shuffle, advance and playPrevious under each repeat mode, index lookups, building from the
 * resource arrays with its rejection of bad input, and an AudioItem round trip through a Parcel.
 */
package com.jalrora.eminemluckyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.jalrora.eminemluckyyou.Playlist.AdvanceType;
import com.jalrora.eminemluckyyou.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

/** The list rules the playlist screen and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist list(String id, int count, String type) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = type;
        }
        // The same array serves as files, titles and descriptions, so items differ only by index
        // and by the shared type.
        return new Playlist.PlaylistExpander(id, "name").expand(files, files, files, types).build();
    }

    @Test
    public void matchesSameAsAndSameContent() {
        Playlist a = list("a", 3, "asset");
        Playlist b = list("a", 3, "asset");
        // matches goes by id: a null or a list with another id fails, and a same-id list passes.
        assertFalse(a.matches(null));
        assertTrue(a.matches(b));
        assertFalse(a.matches(list("other", 3, "asset")));
        assertTrue(a.isSameAs(b));
        // isSameAs also compares the current index. isSameContent ignores it but fails on a
        // different item count or source type.
        b.setCurrentIndex(1);
        assertFalse(a.isSameAs(b));
        assertTrue(a.isSameContent(b));
        assertFalse(a.isSameContent(list("a", 2, "asset")));
        assertFalse(a.isSameContent(list("a", 3, "http")));
    }

    @Test
    public void shuffleKeepsTheItemsAndTheCurrentItem() {
        Playlist a = list("a", 20, "asset");
        a.setCurrentIndex(5);
        a.shuffle();
        assertEquals("t5.wav", a.getCurrentItem().uri);
        // With 20 items, an unchanged order after shuffle is unlikely enough for the test to rely
        // on.
        assertFalse(a.isSameContent(list("a", 20, "asset")));
        HashSet<String> uris = new HashSet<>();
        for (int i = 0; i < a.size(); i++) {
            uris.add(a.getUri(i));
        }
        // Twenty distinct uris show that shuffle neither dropped nor duplicated an item.
        assertEquals(20, uris.size());
    }

    @Test
    public void advanceAndPlayPreviousFollowTheRepeatMode() {
        Playlist a = list("a", 3, "asset");
        assertEquals(0, a.getCurrentIndex());
        // At the last index with repeat off, neither kind of advance moves, and both return false.
        // playPrevious still returns true, and at index 0 it stays at 0.
        a.setCurrentIndex(2);
        assertFalse(a.advance(AdvanceType.AUTOMATIC));
        assertFalse(a.advance(AdvanceType.MANUAL));
        assertEquals(2, a.getCurrentIndex());
        assertTrue(a.playPrevious());
        a.setCurrentIndex(0);
        assertTrue(a.playPrevious());
        assertEquals(0, a.getCurrentIndex());

        // With ONE_TRACK, an automatic advance replays index 0, while a manual one moves on to 1.
        a.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(a.advance(AdvanceType.AUTOMATIC));
        assertEquals(0, a.getCurrentIndex());
        assertTrue(a.advance(AdvanceType.MANUAL));
        assertEquals(1, a.getCurrentIndex());

        // With ALL_TRACKS both directions wrap: previous from 0 goes to 2, and an automatic
        // advance from 2 goes to 0.
        a.repeatMode = RepeatMode.ALL_TRACKS;
        a.setCurrentIndex(0);
        assertTrue(a.playPrevious());
        assertEquals(2, a.getCurrentIndex());
        assertTrue(a.advance(AdvanceType.AUTOMATIC));
        assertEquals(0, a.getCurrentIndex());

        Playlist empty = list("e", 0, "asset");
        // An empty list has no current index (-1), and both moves return false.
        assertEquals(-1, empty.getCurrentIndex());
        assertFalse(empty.advance(AdvanceType.MANUAL));
        assertFalse(empty.playPrevious());
    }

    @Test
    public void indexRules() {
        Playlist a = list("a", 3, "live");
        AudioItem second = new AudioItem("t1.wav", null, null, AudioItem.Source.LIVE);
        // indexOf matches on uri and source: the same uri with an HTTP source is not found in a
        // LIVE list.
        assertEquals(1, a.indexOf(second));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        assertEquals(-1, a.indexOf(new AudioItem("t1.wav", null, null, AudioItem.Source.HTTP)));
        assertEquals(2, a.indexOfUri("t2.wav"));
        assertEquals(-1, a.indexOfUri("nope"));
        // Valid indexes run from 0 to size minus 1. getItem past the end returns null rather than
        // throwing.
        assertFalse(a.isValidIndex(-1));
        assertFalse(a.isValidIndex(3));
        assertNull(a.getItem(3));
        assertTrue(a.isCurrent(0));
        assertFalse(a.isCurrent(1));
        // Setting -1 clears the current item, so neither -1 nor any row counts as current.
        a.setCurrentIndex(-1);
        assertFalse(a.isCurrent(-1));
        assertNull(a.getCurrentItem());
    }

    @Test
    public void resourceArraysGiveTheList() {
        Context app = RuntimeEnvironment.getApplication();
        // The types array is up to date with the files array. An unrelated array or resource id 0
        // is not.
        assertTrue(Playlist.isUpToDate(app, R.array.Audio417964_track_types, R.array.Audio417964_track_files));
        assertFalse(Playlist.isUpToDate(app, R.array.activity_000_classes, R.array.Audio417964_track_files));
        assertFalse(Playlist.isUpToDate(app, 0, R.array.Audio417964_track_files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The storage key becomes the list id, and the items and folder come from the arrays.
        expander.storageKey = "key";
        Playlist p = expander.withResources(app, R.array.Audio417964_track_files, R.array.Audio417964_track_titles,
                R.array.Audio417964_track_descriptions, R.array.Audio417964_track_types).build();
        assertEquals("key", p.id);
        assertEquals(3, p.size());
        assertEquals("Low Tone", p.getItem(0).title);
        assertTrue(p.getItem(2).isAsset());
        assertEquals("audio", p.folder);

        // Arrays that do not line up, or an unknown type, give no list.
        String[] two = {"x", "y"};
        // The description array has one entry against two files, so build() returns null.
        assertNull(new Playlist.PlaylistExpander("k", "n").expand(two, two, new String[] {"x"}, two).build());
        // "ftp" is not a known source type, so the whole list is rejected.
        assertNull(new Playlist.PlaylistExpander("k", "n").expand(two, two, two, new String[] {"asset", "ftp"}).build());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/s", "T", "D", AudioItem.Source.LIVE);
        item.artist = "A";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound before reading, because writing leaves its position at the end.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSame(item));
        assertEquals("T", copy.title);
        assertEquals("D", copy.description);
        assertEquals("A", copy.artist);
        assertNull(copy.album);
        assertEquals("1999", copy.year);
        assertTrue(copy.source.isLive());
        assertTrue(copy.isStream());
    }
}
