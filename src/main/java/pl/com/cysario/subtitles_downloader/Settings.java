/*
 * Single-choice list of subtitle languages, with names from R.array.language_names and ids from
 * R.array.language_ids at the same positions. The saved "language" id is checked when the list
 * opens. A tap saves the tapped id and relaunches MainActivity in a cleared task.
 */
package pl.com.cysario.subtitles_downloader;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/* Settings
 * Lists the subtitle languages; a tap saves one and opens the results screen again with it
 */

public class Settings extends ListActivity {

    private String[] languageIds;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arrays must keep the same length and order, because one list position picks both
        // the name shown and the id saved.
        languageIds = getResources().getStringArray(R.array.language_ids);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.language_names)));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setItemChecked(Arrays.asList(languageIds).indexOf(preferences.getString("language", "")), true);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        preferences.edit().putString("language", languageIds[position]).apply();
        // apply() writes to disk later but updates the in-memory preferences at once, so
        // MainActivity already reads the new id; the task flags drop the old screens first.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
