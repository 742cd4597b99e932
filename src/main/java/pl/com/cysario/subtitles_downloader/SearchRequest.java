package pl.com.cysario.subtitles_downloader;

import java.io.Serializable;

/* SearchRequest
 * What to search for, and the subtitle languages as the API's sublanguageid (null: all languages)
 */

public class SearchRequest implements Serializable {

    private final String query;
    private final String options;

    public SearchRequest(String query, String options) {
        this.query = query;
        this.options = options;
    }

    public String getQuery() {
        return query;
    }

    public String getOptions() {
        return options;
    }
}
