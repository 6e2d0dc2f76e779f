/*
 * Launches the playlist screen through TestHost and writes a text snapshot of it to standard
 * output, once at start and once after clicking the first row. Rows are found by a depth-first
 * walk of the recycler that collects row_title views, and each title's parent supplies its
 * description. The snapshot also reads the now-playing title, which of the play and pause buttons
 * is visible, and the two time fields.
 */
package com.jalrora.eminemluckyyou;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host: launches the playlist screen with the real services, prints what it
 * shows, taps the first row and prints the screen again. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Audio417964 activity = TestHost.launch(null).get();
        print(activity, "Started");
        List<View> rows = new ArrayList<>();
        collect(activity.findViewById(R.id.recycler), rows);
        // With no rows found, nothing is tapped and only the first snapshot prints. Otherwise the
        // click goes to the title's parent, the row view, rather than to the title text.
        if (!rows.isEmpty()) {
            ((View) rows.get(0).getParent()).performClick();
            TestHost.pump();
            // Advancing the main looper clock by 500 ms lets delayed posts run before the second
            // snapshot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            TestHost.pump();
            print(activity, "After tapping the first row");
        }
    }

    private static void print(Audio417964 activity, String heading) {
        StringBuilder out = new StringBuilder("== ").append(heading).append(" ==\n");
        out.append("Title: ").append(activity.getTitle()).append('\n');
        List<View> rows = new ArrayList<>();
        collect(activity.findViewById(R.id.recycler), rows);
        for (View title : rows) {
            TextView description = ((View) title.getParent()).findViewById(R.id.row_description);
            out.append("  row: ").append(((TextView) title).getText()).append(" - ")
                    .append(description.getText()).append('\n');
        }
        out.append("Now playing: ").append(text(activity, R.id.track_title)).append('\n');
        out.append("Button: ").append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                ? "pause" : "play").append('\n');
        out.append("Time: ").append(text(activity, R.id.time_current)).append(" / ")
                .append(text(activity, R.id.time_total)).append('\n');
        System.out.print(out);
    }

    private static CharSequence text(Audio417964 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static void collect(View view, List<View> titles) {
        // A matching view is collected without descending into it, and a view that is neither a
        // match nor a ViewGroup ends its branch.
        if (view.getId() == R.id.row_title) {
            titles.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), titles);
            }
        }
    }
}
