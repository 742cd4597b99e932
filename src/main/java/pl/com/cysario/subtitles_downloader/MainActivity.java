package pl.com.cysario.subtitles_downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/* MainActivity
 * The launcher: opens the results screen with the saved subtitle language (none: all languages)
 */

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");
        Intent intent = new Intent(this, subtitles7.class);
        intent.putExtra("orequest", new SearchRequest(null, language.isEmpty() ? null : language));
        startActivity(intent);
        finish();
    }
}
