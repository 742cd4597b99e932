package pl.com.cysario.subtitles_downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import subtitleapi.SubtitleApiServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {

    private HttpServer server;

    @Before
    public void startStandIns() throws Exception {
        server = SubtitleApiServer.start(Paths.get("stubs/subtitles.json"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        System.setProperty("remoteconfig.url", new File("stubs/remote_config.json").toURI().toString());
    }

    @After
    public void stopStandIns() {
        server.stop(0);
        System.clearProperty("remoteconfig.url");
    }

    // Starts the app as its launcher does, and waits for the remote config fetches
    private static subtitles7 start() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        subtitles7 activity = Robolectric.buildActivity(subtitles7.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
        waitFor(() -> activity.findViewById(R.id.scrollView1).getVisibility() != View.VISIBLE
                || activity.findViewById(R.id.relativeLayout4).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void waitFor(BooleanSupplier condition) {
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

    private static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void search(subtitles7 activity, String query) {
        EditText input = activity.findViewById(R.id.txtSearch);
        input.setText(query);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static void waitForResults(subtitles7 activity) {
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startOpensTheResultsScreenWithTheSavedLanguage() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language", "eng").commit();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(subtitles7.class.getName(), intent.getComponent().getClassName());
        assertEquals("eng", ((SearchRequest) intent.getSerializableExtra("orequest")).getOptions());
        assertTrue(launcher.isFinishing());

        subtitles7 activity = Robolectric.buildActivity(subtitles7.class, intent).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Subtitles Downloader", text(toolbar, R.id.toolbar_title));
        assertNotNull(toolbar.getNavigationIcon());
        assertNotNull(toolbar.getMenu().findItem(R.id.menuSettings));
    }
}
