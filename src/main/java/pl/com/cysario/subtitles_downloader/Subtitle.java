/*
 * Wraps one JSON object from the search answer and reads its fields only when asked. Each getter
 * uses optString, so a missing key gives an empty string rather than an exception, and every value
 * comes back as text, counts and dates included.
 */
package pl.com.cysario.subtitles_downloader;

import org.json.JSONObject;

/* Subtitle
 * One search result, as one JSON object of the subtitle API's answer
 */

public class Subtitle {

    private final JSONObject fields;

    /**
     * Package-private, so instances come from SubtitleSearcher's parsing and from tests in this
     * package.
     */
    Subtitle(JSONObject fields) {
        this.fields = fields;
    }

    public String getMovieName() {
        return fields.optString("MovieName");
    }

    public String getTitle() {
        return fields.optString("MovieName");
    }

    public String getReleaseName() {
        return fields.optString("MovieReleaseName");
    }

    public String getLanguageName() {
        return fields.optString("LanguageName");
    }

    public String getLanguageCode() {
        return fields.optString("ISO639");
    }

    public String getDownloadCount() {
        return fields.optString("SubDownloadsCnt");
    }

    public String getDate() {
        return fields.optString("SubAddDate");
    }

    public String getDownloadLink() {
        return fields.optString("SubDownloadLink");
    }

    public String getFileName() {
        return fields.optString("SubFileName");
    }
}
