/*
 * Runs subtitle searches on one background thread and hands the outcome to SearchListener on the
 * main looper. Callers set a request and the language option, then call search(), which queues one
 * HTTP GET; searches run one at a time in call order. A readable JSON array becomes Subtitle
 * objects for showSearchResults, while an I/O or JSON failure calls dismissProgress(0) instead.
 * After close(), search() is rejected.
 */
package pl.com.cysario.subtitles_downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/* SubtitleSearcher
 * Searches the subtitle API off the main thread and hands the results to its listener on the main thread
 */

public class SubtitleSearcher {

    private static final String USER_AGENT = "subtitles_downloader v1.0";

    public interface SearchListener {
        void dismissProgress(int count);

        void showSearchResults(List<Subtitle> searchResults);
    }

    private final URL apiUrl;
    private final SearchListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String options;
    private SearchRequest request;

    // The API's base URL is the "api_url" setting, else the string resource
    public SubtitleSearcher(Context context, SearchListener listener) throws MalformedURLException {
        apiUrl = new URL(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("api_url", context.getString(R.string.api_url)));
        this.listener = listener;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setRequest(SearchRequest request) {
        this.request = request;
    }

    public void search() {
        // The query and the options are read here, on the caller's thread, so a later setRequest
        // or setOptions doesn't change a search that is already queued. setRequest must have been
        // called first with a non-null query. The languages come from setOptions, not from the
        // request.
        String query = request.getQuery().toLowerCase(Locale.ROOT);
        String languages = options;
        executor.execute(() -> {
            try {
                // URLEncoder uses form encoding, so a space becomes "+" while a literal "+"
                // becomes %2B; the replace therefore turns only spaces into %20. For example, "No
                // Such Movie" with options "eng" gives
                // search/query-no%20such%20movie/sublanguageid-eng.
                String path = "search/query-" + URLEncoder.encode(query, "UTF-8").replace("+", "%20")
                        + (languages == null ? "" : "/sublanguageid-" + languages);
                // The path is resolved against apiUrl, so the base needs a trailing slash; without
                // one, its last path segment would be replaced.
                HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl, path).openConnection();
                connection.setRequestProperty("X-User-Agent", USER_AGENT);
                JSONArray answer;
                try (InputStream in = connection.getInputStream()) {
                    answer = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                List<Subtitle> subtitles = new ArrayList<>();
                for (int i = 0; i < answer.length(); i++) {
                    subtitles.add(new Subtitle(answer.getJSONObject(i)));
                }
                // The result is posted so that the listener runs on the main thread. An empty
                // array still reaches showSearchResults, as an empty list.
                mainHandler.post(() -> listener.showSearchResults(subtitles));
            } catch (IOException | JSONException e) {
                mainHandler.post(() -> listener.dismissProgress(0));
            }
        });
    }

    public void close() {
        // Interrupts a running search and drops queued ones; later execute calls throw
        // RejectedExecutionException.
        executor.shutdownNow();
    }
}
