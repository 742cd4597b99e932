/*
 * Drives the app end to end and prints what it shows. It sets up the local API server and remote
 * config through SubtitlesTest and opens the results screen the way the launcher does. It can also
 * run the search given by the "query" system property. It then prints one line each for the
 * toolbar title, the header, the visible top-list rows, the result rows, the snackbar and any open
 * dialog.
 */
package pl.com.cysario.subtitles_downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/* StartApp
 * Not a test: starts the app from its launcher under Robolectric with the stand-ins of stubs/, types
 * -Dquery=… in the search field and presses Enter, then prints what the screen shows.
 * mvn -B -q test -Dtest=StartApp -Dquery=matrix
 */

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // The setup and teardown methods of SubtitlesTest are called by hand, because JUnit runs
        // them only for that class. The finally block stops the server even when a wait fails.
        SubtitlesTest standIns = new SubtitlesTest();
        standIns.startStandIns();
        try {
            subtitles7 screen = SubtitlesTest.start();
            String query = System.getProperty("query");
            // Without -Dquery, the screen is printed as it first appears.
            if (query != null) {
                SubtitlesTest.search(screen, query);
                SubtitlesTest.waitForResults();
            }
            StringBuilder shown = new StringBuilder("Toolbar: " + SubtitlesTest.text(screen, R.id.toolbar_title) + "\n");
            // isShown is true only when the view and all of its ancestors are visible.
            if (screen.findViewById(R.id.relativeLayout).isShown()) {
                shown.append(row(screen.findViewById(R.id.relativeLayout), "Header:", "tvTitle", "tvDescription", "btnMore"));
            }
            // The ten top-list rows are relativeLayout4 to relativeLayout13, and their child ids
            // carry the same number. All of these ids are looked up by name.
            for (int n = 4; n <= 13; n++) {
                View row = screen.findViewById(screen.getResources().getIdentifier("relativeLayout" + n, "id", screen.getPackageName()));
                if (row.isShown()) {
                    shown.append(row(row, "Top:", "tvTitle" + n, "tvDescription" + n, "txt_downloadctn" + n, "txt_date" + n));
                }
            }
            ListAdapter results = screen.getListAdapter();
            for (int i = 0; i < results.getCount(); i++) {
                shown.append(row(results.getView(i, null, screen.getListView()), "Result:",
                        "txt_name", "txt_lang", "txt_release", "txt_downloadctn", "txt_date"));
            }
            String snackbar = SubtitlesTest.snackbar(screen);
            if (snackbar != null) {
                shown.append("Snackbar: ").append(snackbar).append('\n');
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog may already be dismissed, so only one that is still showing gets
            // printed.
            if (dialog != null && dialog.isShowing()) {
                shown.append("Dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
            }
            System.out.print(shown);
        } finally {
            standIns.stopStandIns();
        }
    }

    // One line of the texts of the named views in a row
    private static String row(View row, String label, String... names) {
        StringBuilder line = new StringBuilder(label);
        for (String name : names) {
            // An id is found from its name for each row. Each named view must be a TextView, since
            // text() casts to one.
            int id = row.getResources().getIdentifier(name, "id", row.getContext().getPackageName());
            line.append(" | ").append(SubtitlesTest.text(row, id));
        }
        return line.append('\n').toString();
    }
}
