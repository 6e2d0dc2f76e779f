/*
 * Launches the Audio417964 playlist screen through TestHost and checks what the user sees and what
 * outlives the activity. This covers rows from the track resource arrays, the shuffle and repeat
 * buttons with their tints and submenus, sharing, menu items and the scroll position. Helpers read
 * state from the view tree: rows() walks the recycler for groups whose first child is a row_title,
 * titles() reads those rows in order, and subItem() prepares the options menu before reading a
 * checked state. Kept state is tested by destroying one activity and launching another. reset()
 * clears the static list, so each launch builds the list from the resource arrays.
 */
package com.jalrora.eminemluckyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist screen as launched: list, shuffle, repeat, share, menu items and scroll state. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Expected SRC_IN tint colors for an indicator button when it is on (ACCENT) and off (ICON).
     */
    private static final int ACCENT = 0xFFFF6F00;
    private static final int ICON = 0xFF616161;
    /**
     * Row titles in resource-array order, which is the order of an unshuffled list.
     */
    private static final List<String> TITLES = Arrays.asList("Low Tone", "Middle Tone", "High Tone");

    @Before
    public void reset() {
        // A list left in the manager's static field by another test would replace the one built
        // from resources.
        Audio417964_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void opensWithTitleRowsNoTrackAndZeroTimes() {
        Audio417964 activity = TestHost.launch(null).get();
        assertEquals(activity.getString(R.string.Audio417964_activity_title), activity.getTitle());
        assertEquals(TITLES, titles(activity));
        assertEquals("A short low tone",
                ((TextView) rows(activity).get(0).findViewById(R.id.row_description)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        // No parent class exists, so no Up button; the controls take the toolbar color.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(0xFF1565C0,
                ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void stoppedBeforeTheServicesConnectItUnbindsThem() {
        // The activity is stopped right after start, before its connections complete. Two unbound
        // connections are expected, one for each service it bound.
        Robolectric.buildActivity(Audio417964.class).create().start().stop();
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void tappedRowPlaysAndIsMarkedCurrent() {
        Audio417964 activity = TestHost.launch(null).get();
        // A click on the second row is expected to play tone2.wav. After the pump, only that row
        // is activated, marking it as current.
        rows(activity).get(1).performClick();
        TestHost.pump();
        assertEquals("tone2.wav", TestHost.audioService().getCurrentItem().uri);
        assertFalse(rows(activity).get(0).isActivated());
        assertTrue(rows(activity).get(1).isActivated());
    }

    @Test
    public void shuffleButtonAndSubmenuAreKept() {
        ActivityController<Audio417964> first = TestHost.launch(null);
        Audio417964 activity = first.get();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Shuffle starts off, so the button carries the ICON tint.
        assertEquals(tint(ICON), shuffle.getColorFilter());

        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(tint(ACCENT), shuffle.getColorFilter());
        Playlist playlist = TestHost.audioService().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // Shuffle again until the order changed; the rows show the new order.
        for (int i = 0; i < 30 && playlistTitles(playlist).equals(TITLES); i++) {
            shuffle.performClick();
            shuffle.performClick();
        }
        assertNotEquals(TITLES, playlistTitles(playlist));
        // The rows follow the shuffled list, not the resource order.
        assertEquals(playlistTitles(playlist), titles(activity));
        // The first activity is destroyed before relaunching, so the shuffle mode checked next
        // must have been kept outside the activity instance.
        first.pause().stop().destroy();

        activity = TestHost.launch(null).get();
        assertTrue(subItem(activity, R.id.shuffle_mode, R.id.shuffle_mode_on).isChecked());
        assertEquals(tint(ACCENT), ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // Turning shuffle off from the submenu must also reset the button's tint, not only the
        // menu check.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(tint(ICON), ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        activity = TestHost.launch(null).get();
        assertTrue(subItem(activity, R.id.shuffle_mode, R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatButtonCyclesAndSubmenuIsKept() {
        ActivityController<Audio417964> first = TestHost.launch(null);
        Audio417964 activity = first.get();
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // The arrays are indexed by click count: click 1 gives ONE_TRACK, click 2 ALL_TRACKS and
        // click 3 OFF. ALL_TRACKS and OFF share an icon, so only the tint tells them apart.
        String[] toasts = {activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off)};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // The first two clicks leave repeat on (ACCENT), and the third turns it off (ICON).
            assertEquals(tint(i < 2 ? ACCENT : ICON), repeat.getColorFilter());
            assertEquals(modes[i], TestHost.audioService().getRepeatMode());
        }

        // ALL is set from the submenu before relaunching. The relaunched screen shows it checked,
        // and one click moves on from ALL to OFF, giving the off toast.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        first.pause().stop().destroy();
        activity = TestHost.launch(null).get();
        assertTrue(subItem(activity, R.id.repeat_mode, R.id.repeat_mode_all).isChecked());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(toasts[2], ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromRowContextMenu() {
        Audio417964 activity = TestHost.launch(null).get();
        // The builder collects the entries a long press on the row would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows(activity).get(1).createContextMenu(menu);
        assertEquals("Middle Tone", menu.getHeaderTitle().toString());
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // The share entry is found by its group id, 4. Its title is asserted next, so a wrong
            // group fails there.
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        assertEquals(activity.getString(R.string.audio_context_menu_share), share.getTitle().toString());
        // A handled share returns true and starts a send activity carrying the row's title.
        assertTrue(activity.onContextItemSelected(share));
        assertShared(activity, "Listening to Middle Tone");
    }

    @Test
    public void shareFromOptionsMenuNamesTheCurrentItem() {
        Audio417964 activity = TestHost.launch(null).get();
        // With nothing played, the current item is still index 0, so the share text names Low
        // Tone.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertShared(activity, "Listening to Low Tone");
    }

    @Test
    public void gotoCurrentTrackToasts() {
        Audio417964 activity = TestHost.launch(null).get();
        // Before anything has played, going to the current track gives a toast instead of a
        // scroll.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshSpinsWhileTheListIsExpandedAgain() {
        Audio417964 activity = TestHost.launch(null).get();
        // The refresh item's action view stays expanded while an EXPAND is in flight. It collapses
        // after the pump lets the manager answer, and the rows are unchanged.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(shadowOf(activity).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        TestHost.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TITLES, titles(activity));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void scrollPositionIsKeptAcrossPause() {
        ActivityController<Audio417964> first = TestHost.launch(null);
        View recycler = first.get().findViewById(R.id.recycler);
        assertTrue("the list must be shorter than its rows", recycler.canScrollVertically(1));
        recycler.scrollTo(0, 10000);
        first.pause().stop().destroy();

        Audio417964 activity = TestHost.launch(null).get();
        // After the relaunch, the last row (index 2) is the first fully visible one, which shows
        // the offset was restored and not reset to the top.
        assertEquals(2, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertNotEquals(0, activity.findViewById(R.id.recycler).getScrollY());
    }

    private static void assertShared(Audio417964 activity, String text) {
        // Reads the next activity the screen started, which for a share must be an ACTION_SEND
        // carrying the text.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * PorterDuffColorFilter compares equal by color and mode, so a new filter can be matched
     * against a button's filter.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static MenuItem subItem(Audio417964 activity, int parentId, int itemId) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu is prepared first so the checked states follow the current modes rather than
        // whatever state the menu had when it was inflated.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(parentId).getSubMenu().findItem(itemId);
    }

    private static String text(Audio417964 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> playlistTitles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    private static List<String> titles(Audio417964 activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Rows are the views holding a row_title. */
    private static List<View> rows(Audio417964 activity) {
        List<View> rows = new ArrayList<>();
        collect(activity.findViewById(R.id.recycler), rows);
        return rows;
    }

    private static void collect(View view, List<View> rows) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // findViewById also searches descendants, so the recycler itself would pass the first
            // test. Requiring row_title to be child 0 picks only the row views. Returning at a row
            // keeps its inner views from being collected again.
            if (group.findViewById(R.id.row_title) != null && group.getChildAt(0).getId() == R.id.row_title) {
                rows.add(group);
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), rows);
            }
        }
    }
}
