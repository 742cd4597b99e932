/*
 * Robolectric tests that drive the app's screens against a local HTTP server, which answers from
 * stubs/subtitles.json, with remote config values read from a file URL. Before each test the
 * server starts, the "api_url" preference points at its port and "remoteconfig.url" is set; after
 * each test these are undone. The static helpers open the screen as the launcher does, type a
 * search and wait for it, and StartApp reuses them. Waits alternate idling the main looper with
 * real sleeps, because searches and config fetches run on other threads and post back to the main
 * looper.
 */
package pl.com.cysario.subtitles_downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import app.resources.Drawables;
import app.resources.Layouts;
import subtitleapi.SubtitleApiServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {

    /**
     * A file: URI resolved against the working directory, so the stubs folder must be in that
     * directory.
     */
    private static final String REMOTE_CONFIG = new File("stubs/remote_config.json").toURI().toString();

    private HttpServer server;

    @Before
    public void startStandIns() throws Exception {
        server = SubtitleApiServer.start(Paths.get("stubs/subtitles.json"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        System.setProperty("remoteconfig.url", REMOTE_CONFIG);
    }

    @After
    public void stopStandIns() {
        // stop(0) closes the server without a grace delay. Clearing the property leaves it to the
        // next test's setup to set it again.
        server.stop(0);
        System.clearProperty("remoteconfig.url");
    }

    // Starts the app as its launcher does, and waits for the remote config fetches
    static subtitles7 start() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        subtitles7 activity = Robolectric.buildActivity(subtitles7.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
        waitFor(() -> activity.findViewById(R.id.scrollView1).getVisibility() != View.VISIBLE
                || activity.findViewById(R.id.relativeLayout4).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Runs up to 500 rounds, each advancing the looper clock by 10 ms and sleeping 10 ms of real
     * time, so roughly 5 s of sleeping at most before the final assert fails the test. Idling runs
     * posted main-thread work, and the sleep lets the background threads make progress.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    static String snackbar(Activity activity) {
        // Idles 500 ms of looper time first, so that a snackbar shown by posted work is in place.
        // Returns null when the window holds no snackbar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        // The view must be a TextView, or the cast fails.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void search(subtitles7 activity, String query) {
        EditText input = activity.findViewById(R.id.txtSearch);
        input.setText(query);
        // Only a key-down event is sent; the screen's handling of Enter starts the search and
        // shows its progress dialog.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static void waitForResults() {
        // Waits until the latest dialog, the search's progress dialog, is closed. A dialog must
        // have been shown before this call, since otherwise getLatestDialog has nothing to return.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startOpensTheResultsScreenWithTheSavedLanguage() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language", "eng").commit();
        // The launcher passes the saved id as the request's options and then finishes itself.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(subtitles7.class.getName(), intent.getComponent().getClassName());
        assertEquals("eng", ((SearchRequest) intent.getSerializableExtra("orequest")).getOptions());
        assertTrue(launcher.isFinishing());

        subtitles7 activity = Robolectric.buildActivity(subtitles7.class, intent).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Subtitles Downloader", text(activity, R.id.toolbar_title));
        assertNotNull(toolbar.getNavigationIcon());
        assertNotNull(toolbar.getMenu().findItem(R.id.menuSettings));
    }

    @Test
    public void noConnectionGivesTheDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both network types are reported as disconnected, so the screen finds no connection
            // when it starts.
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection!", shadowOf(dialog).getTitle().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void siteStatusWarnsOnlyWhenTheSearchPageIsDown() {
        subtitles7 activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        for (String title : new String[]{"Subtitles - download movie subtitles", "Maintenance"}) {
            // Robolectric's WebView loads no page, so a subclass supplies the title. The normal
            // title is fed first, then the maintenance one.
            WebView page = new WebView(activity) {
                @Override
                public String getTitle() {
                    return title;
                }
            };
            shadowOf(webView).getWebViewClient().onPageFinished(page, shadowOf(webView).getLastLoadedUrl());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Site will be online soon."));
        // Only one dialog is shown in all, so the normal title raised none.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void topListShowsTheFetchedRows() {
        subtitles7 activity = start();
        // relativeLayout4 to relativeLayout13 hold the ten top-list rows, and the first and last
        // rows are checked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout13).getVisibility());
        assertEquals("The Matrix", text(activity, R.id.tvTitle4));
        assertEquals("Avatar.1080p.WEB", text(activity, R.id.tvDescription13));
        assertEquals("2700", text(activity, R.id.txt_downloadctn13));
        assertEquals("19.11.2026", text(activity, R.id.txt_date13));
        assertEquals("Monthly most downloaded subtitles loaded.", snackbar(activity));
    }

    @Test
    public void topListIsHiddenWhenTheFetchFails() {
        // Without the property the config fetch fails, and the top list is hidden with INVISIBLE,
        // not GONE.
        System.clearProperty("remoteconfig.url");
        subtitles7 activity = start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relativeLayout4).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollView1).getVisibility());
        assertEquals("No internet connection.", snackbar(activity));
    }

    @Test
    public void headerShowsTheActivatedValuesAndItsTapSearchesOrOpensTheLink() throws Exception {
        System.clearProperty("remoteconfig.url");
        assertEquals(View.GONE, start().findViewById(R.id.relativeLayout).getVisibility());

        System.setProperty("remoteconfig.url", REMOTE_CONFIG);
        // The first start activates the fetched values; the header is checked on a second screen
        // started after it.
        start();
        subtitles7 activity = start();
        assertEquals("New this month", text(activity, R.id.tvTitle));
        assertEquals("Subtitles for the newest releases", text(activity, R.id.tvDescription));
        assertEquals("EN", text(activity, R.id.btnMore));
        // Here the tap puts the header title into the search field and starts a search.
        activity.findViewById(R.id.relativeLayout).performClick();
        assertEquals("New this month", text(activity, R.id.txtSearch));
        waitForResults();

        File config = File.createTempFile("remote_config", ".json");
        config.deleteOnExit();
        // A config with a more_info link makes the same tap open that link instead of searching.
        Files.writeString(config.toPath(), "{\"title\": \"Dune\", \"more_info\": \"https://example.org/dune\"}");
        System.setProperty("remoteconfig.url", config.toURI().toString());
        start();
        activity = start();
        activity.findViewById(R.id.relativeLayout).performClick();
        assertEquals("https://example.org/dune", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchShowsTheResultsOrSaysWhyNot() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        subtitles7 activity = start();
        search(activity, "matrix");
        // The progress dialog shows the query as it was typed.
        assertEquals("SEARCH: matrix", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        waitForResults();
        assertEquals(3, activity.getListAdapter().getCount());
        View row = activity.getListAdapter().getView(0, null, activity.getListView());
        assertEquals("The Matrix", text(row, R.id.txt_name));
        assertEquals("English", text(row, R.id.txt_lang));
        assertEquals("The.Matrix.1999.1080p.BluRay.x264", text(row, R.id.txt_release));
        assertEquals("6037", text(row, R.id.txt_downloadctn));
        assertEquals("11.01.2020", text(row, R.id.txt_date));

        Subtitle[] many = new Subtitle[30];
        // Thirty rows share one empty Subtitle, whose getters all return empty strings, which
        // makes the list long enough to scroll.
        Arrays.fill(many, new Subtitle(new JSONObject()));
        activity.showSearchResults(Arrays.asList(many));
        shadowOf(Looper.getMainLooper()).idle();
        // requestLayout followed by a second idle applies the scroll before the first visible
        // position is read.
        activity.getListView().scrollListBy(1000);
        activity.getListView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getListView().getFirstVisiblePosition() > 0);

        search(activity, "no such movie");
        waitForResults();
        // An empty answer reaches the screen as an empty list, and the screen reports it in a
        // snackbar.
        assertEquals("The search did not return any results.", snackbar(activity));

        // With the server stopped the request fails and the searcher calls dismissProgress(0); the
        // test checks only that the progress dialog closes.
        server.stop(0);
        search(activity, "matrix");
        waitForResults();
    }

    @Test
    public void topListTapSearchesThatTitle() {
        subtitles7 activity = start();
        // relativeLayout6 is the third top-list row. Tapping it searches its title, and the server
        // returns two results.
        activity.findViewById(R.id.relativeLayout6).performClick();
        assertEquals("Interstellar", text(activity, R.id.txtSearch));
        waitForResults();
        assertEquals(2, activity.getListAdapter().getCount());
    }

    @Test
    public void refreshShowsTheTopListAndClearsTheSearch() {
        subtitles7 activity = start();
        search(activity, "matrix");
        waitForResults();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, and the navigation button is among
        // them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView1).getVisibility());
        assertEquals("", text(activity, R.id.txtSearch));
        // Both the adapter and the list view must be empty once the search is cleared.
        assertEquals(0, activity.getListAdapter().getCount());
        assertEquals(0, activity.getListView().getCount());
        assertEquals("Monthly most downloaded subtitles loaded.", snackbar(activity));
    }

    @Test
    public void settingsLanguageIsUsedByTheNextSearch() {
        subtitles7 activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Opens Settings through the menu item, then taps its third row.
        toolbar.getMenu().performIdentifierAction(R.id.menuSettings, 0);
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        shadowOf(settings.getListView()).performItemClick(2);

        // Settings relaunches MainActivity, which passes the newly saved language to a fresh
        // results screen. The search then returns only the one Polish result.
        Activity launcher = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
        activity = Robolectric.buildActivity(subtitles7.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        search(activity, "matrix");
        waitForResults();
        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals("Polish", text(activity.getListAdapter().getView(0, null, activity.getListView()), R.id.txt_lang));
    }

    private static void click(AlertDialog dialog, int button) {
        // Idles so that work posted by the button handler runs before the caller checks anything.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Searches "matrix" and taps the first result
    private static AlertDialog openDownloadDialog(subtitles7 activity) {
        search(activity, "matrix");
        waitForResults();
        // Taps the first result; the screen answers with an alert dialog, which is returned as the
        // latest one.
        shadowOf(activity.getListView()).performItemClick(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadEnqueuesTheResultIntoDownloads() throws Exception {
        subtitles7 activity = start();
        AlertDialog dialog = openDownloadDialog(activity);
        // Opening the download dialog requests permission to write to external storage.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The download link points at the local server, and the file goes to the public Downloads
        // folder under the result's file name. The request title starts with a space.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/download/1950001", request.getUri().toString());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "The.Matrix.1999.1080p.BluRay.x264.en.srt").toURI().getPath(), request.getDestination().getPath());
        assertEquals(" The.Matrix.1999.1080p.BluRay.x264", request.getTitle().toString());

        // A file name with parent-directory steps gives an error snackbar, and nothing more is
        // enqueued.
        activity.showSearchResults(Collections.singletonList(new Subtitle(
                new JSONObject().put("MovieName", "Escape").put("SubFileName", "../../escape.srt"))));
        shadowOf(activity.getListView()).performItemClick(0);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Something went wrong, try it again.", snackbar(activity));
        assertEquals(1, downloads.getRequestCount());

        dialog = openDownloadDialog(activity);
        // The negative button closes the dialog without enqueueing anything.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void downloadCompleteOffersTheFolderAndARating() {
        subtitles7 activity = start();
        // Two downloads are enqueued, yet one completion broadcast must add exactly one dialog.
        click(openDownloadDialog(activity), AlertDialog.BUTTON_POSITIVE);
        click(openDownloadDialog(activity), AlertDialog.BUTTON_POSITIVE);
        int shown = ShadowAlertDialog.getShownDialogs().size();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download complete!", shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

        // checkActivities(true) makes startActivity fail when no activity handles the intent. The
        // neutral rating button hits that failure and shows an error snackbar.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The same dialog is shown again so its other buttons can be tested.
        dialog.show();
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Something went wrong.", snackbar(activity));
        dialog.show();
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backTwiceLeavesForTheHomeScreen() {
        subtitles7 activity = start();
        // The first back press only warns and starts nothing; the second starts the home screen.
        activity.onBackPressed();
        assertEquals("Please press back again to exit.", snackbar(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void closingTheScreenClosesTheSearcher() throws Exception {
        ActivityController<subtitles7> controller = Robolectric.buildActivity(subtitles7.class,
                shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity()).setup();
        // The searcher is read by reflection from the screen's private subtitleFetcher field.
        Field field = subtitles7.class.getDeclaredField("subtitleFetcher");
        field.setAccessible(true);
        SubtitleSearcher searcher = (SubtitleSearcher) field.get(controller.get());
        // A download is enqueued before the screen is destroyed; afterwards no receiver may be
        // left registered.
        click(openDownloadDialog(controller.get()), AlertDialog.BUTTON_POSITIVE);
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        searcher.setRequest(new SearchRequest("matrix", null));
        // Destroying the screen closed the searcher, so its shut-down executor rejects any new
        // search.
        assertThrows(RejectedExecutionException.class, searcher::search);
    }

    @Test
    public void resourceIdsAreThoseOfThePackagedTable() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Every public field of Drawables and Layouts must hold the id of a resource with the same
        // entry name and the matching type in the packaged table.
        for (Class<?> ids : new Class<?>[]{Drawables.class, Layouts.class}) {
            for (Field field : ids.getFields()) {
                assertEquals(field.getName(), resources.getResourceEntryName(field.getInt(null)));
                assertEquals(ids == Drawables.class ? "drawable" : "layout", resources.getResourceTypeName(field.getInt(null)));
            }
        }
    }
}
