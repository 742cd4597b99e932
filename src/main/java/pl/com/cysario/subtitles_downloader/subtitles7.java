/*
 * Runs the subtitle search screen. Text typed or picked in the search field goes through runSearch
 * to a SubtitleSearcher, whose callbacks dismissProgress and showSearchResults fill the list;
 * tapping a result queues its file with DownloadManager into the public Downloads folder. Above
 * the list, a header and ten top-list rows are filled from Firebase Remote Config keys, and
 * tapping a row copies its title into the search field and searches. onCreate sets remoteConfig,
 * adapter, subtitleFetcher and searchRequest, which every listener relies on. It also registers a
 * download-complete receiver, which onDestroy unregisters.
 */
package pl.com.cysario.subtitles_downloader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/* subtitles7 extends ListActivity
* This class will show the list of subtitles found in our Searches
 */

public class subtitles7 extends ListActivity implements SubtitleSearcher.SearchListener, AdapterView.OnItemClickListener {

    /**
     * Reads its row count from subtitleLabels and its row contents from subtitles, so the two
     * lists must always be replaced together and stay the same length, as showSearchResults does.
     */
    private SubtitlesAdapter adapter;
    /**
     * Looked up again before each use. It holds the remote-config top list, which is shown at
     * start and from the toolbar icon and set to GONE as soon as a search starts.
     */
    ScrollView topListScrollView;
    /**
     * Header views bound in bindHeaderViews from the remote keys title, description and lang.
     */
    TextView titleView, descriptionView, moreButton;

    /**
     * One group of four views per top-list row, numbered 4 to 13. applyRemoteConfig binds each
     * group and fills it from the keys titleN, releaseN, downloadsN and dateN that carry the same
     * N.
     */
    TextView titleView4, descriptionView4, downloadCountView4, dateView4;
    TextView titleView5, descriptionView5, downloadCountView5, dateView5;
    TextView titleView6, descriptionView6, downloadCountView6, dateView6;
    TextView titleView7, descriptionView7, downloadCountView7, dateView7;
    TextView titleView8, descriptionView8, downloadCountView8, dateView8;
    TextView titleView9, descriptionView9, downloadCountView9, dateView9;
    TextView titleView10, descriptionView10, downloadCountView10, dateView10;
    TextView titleView11, descriptionView11, downloadCountView11, dateView11;
    TextView titleView12, descriptionView12, downloadCountView12, dateView12;
    TextView titleView13, descriptionView13, downloadCountView13, dateView13;



    /**
     * Made visible only when the header has a title.
     */
    View spacerView;
    /**
     * Loads the site's search page once, only when a network connection was found, so
     * onPageFinished can check whether the site is serving pages.
     */
    private WebView webView;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Feeds the search field's drop-down from a fixed string-array resource.
     */
    private ArrayAdapter<String> suggestionAdapter;

    /**
     * Results of the last search. This is null until the first search returns, and no row is drawn
     * before then because subtitleLabels starts empty.
     */
    private List<Subtitle> subtitles;
    /**
     * Created once in onCreate with this activity as both context and listener, and closed in
     * onDestroy.
     */
    private SubtitleSearcher subtitleFetcher;
    /**
     * Holds one label per result, in the same order as subtitles. Its size is the list's row
     * count, and clearing it hides all rows.
     */
    private ArrayList<String> subtitleLabels;
    /**
     * Dialog of the most recent search. A new one is made per search, and either callback closes
     * it.
     */
    private ProgressDialog progressDialog;
    /**
     * Request handed in by the launching intent. Only its options are reused; each search builds a
     * new request from the typed query.
     */
    private SearchRequest searchRequest;
    /**
     * Time in milliseconds of the last back press that showed the exit hint. It is 0 at start, so
     * the first press always shows the hint.
     */
    private long lastBackPressTime;

    /* Let's use Remote Configurator on Firebase to set some data that you can find on our app
     */

    private void applyRemoteConfig() {
        // Fetches and activates remote values, then shows and fills the top list on success or
        // hides it on failure. The listener is tied to this activity, so it is dropped if the
        // activity stops before the fetch completes.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                task.getResult();
                    // Success path: the scroll view, all ten rows and the ten spacers become
                    // visible before their text is set.
                    topListScrollView = findViewById(R.id.scrollView1);
                    topListScrollView.setVisibility(View.VISIBLE);

                    findViewById(R.id.relativeLayout4).setVisibility(View.VISIBLE);
                    findViewById(R.id.relativeLayout5).setVisibility(View.VISIBLE);
                    findViewById(R.id.relativeLayout6).setVisibility(View.VISIBLE);
                    findViewById(R.id.relativeLayout7).setVisibility(View.VISIBLE);
                    findViewById(R.id.relativeLayout8).setVisibility(View.VISIBLE);
                    findViewById(R.id.relativeLayout9).setVisibility(View.VISIBLE);
                    findViewById(R.id.relativeLayout10).setVisibility(View.VISIBLE);
                    findViewById(R.id.relativeLayout11).setVisibility(View.VISIBLE);
                    findViewById(R.id.relativeLayout12).setVisibility(View.VISIBLE);
                    findViewById(R.id.relativeLayout13).setVisibility(View.VISIBLE);

                    findViewById(R.id.spacja01).setVisibility(View.VISIBLE);
                    findViewById(R.id.spacja02).setVisibility(View.VISIBLE);
                    findViewById(R.id.spacja03).setVisibility(View.VISIBLE);
                    findViewById(R.id.spacja04).setVisibility(View.VISIBLE);
                    findViewById(R.id.spacja05).setVisibility(View.VISIBLE);
                    findViewById(R.id.spacja06).setVisibility(View.VISIBLE);
                    findViewById(R.id.spacja07).setVisibility(View.VISIBLE);
                    findViewById(R.id.spacja08).setVisibility(View.VISIBLE);
                    findViewById(R.id.spacja09).setVisibility(View.VISIBLE);
                    findViewById(R.id.spacja010).setVisibility(View.VISIBLE);

                    // setDuration(3000) overrides LENGTH_LONG, so the snackbar stays three
                    // seconds.
                    Snackbar snackbar = Snackbar
                            .make(findViewById(android.R.id.content), "Monthly most downloaded subtitles loaded.", Snackbar.LENGTH_LONG).setDuration(3000);
                    snackbar.getView().setBackgroundResource(R.color.colorPrimaryDark);
                    snackbar.show();

                    // Views are looked up here, inside the callback, because the row fields are
                    // only used after a successful fetch.
                    titleView4 = findViewById(R.id.tvTitle4);
                    descriptionView4 = findViewById(R.id.tvDescription4);
                    downloadCountView4 = findViewById(R.id.txt_downloadctn4);
                    dateView4 = findViewById(R.id.txt_date4);

                    titleView5 = findViewById(R.id.tvTitle5);
                    descriptionView5 = findViewById(R.id.tvDescription5);
                    downloadCountView5 = findViewById(R.id.txt_downloadctn5);
                    dateView5 = findViewById(R.id.txt_date5);

                    titleView6 = findViewById(R.id.tvTitle6);
                    descriptionView6 = findViewById(R.id.tvDescription6);
                    downloadCountView6 = findViewById(R.id.txt_downloadctn6);
                    dateView6 = findViewById(R.id.txt_date6);

                    titleView7 = findViewById(R.id.tvTitle7);
                    descriptionView7 = findViewById(R.id.tvDescription7);
                    downloadCountView7 = findViewById(R.id.txt_downloadctn7);
                    dateView7 = findViewById(R.id.txt_date7);

                    titleView8 = findViewById(R.id.tvTitle8);
                    descriptionView8 = findViewById(R.id.tvDescription8);
                    downloadCountView8 = findViewById(R.id.txt_downloadctn8);
                    dateView8 = findViewById(R.id.txt_date8);

                    titleView8 = findViewById(R.id.tvTitle8);
                    descriptionView8 = findViewById(R.id.tvDescription8);
                    downloadCountView8 = findViewById(R.id.txt_downloadctn8);
                    dateView8 = findViewById(R.id.txt_date8);

                    titleView9 = findViewById(R.id.tvTitle9);
                    descriptionView9 = findViewById(R.id.tvDescription9);
                    downloadCountView9 = findViewById(R.id.txt_downloadctn9);
                    dateView9 = findViewById(R.id.txt_date9);

                    titleView10 = findViewById(R.id.tvTitle10);
                    descriptionView10 = findViewById(R.id.tvDescription10);
                    downloadCountView10 = findViewById(R.id.txt_downloadctn10);
                    dateView10 = findViewById(R.id.txt_date10);

                    titleView11 = findViewById(R.id.tvTitle11);
                    descriptionView11 = findViewById(R.id.tvDescription11);
                    downloadCountView11 = findViewById(R.id.txt_downloadctn11);
                    dateView11 = findViewById(R.id.txt_date11);

                    titleView12 = findViewById(R.id.tvTitle12);
                    descriptionView12 = findViewById(R.id.tvDescription12);
                    downloadCountView12 = findViewById(R.id.txt_downloadctn12);
                    dateView12 = findViewById(R.id.txt_date12);

                    titleView13 = findViewById(R.id.tvTitle13);
                    descriptionView13 = findViewById(R.id.tvDescription13);
                    downloadCountView13 = findViewById(R.id.txt_downloadctn13);
                    dateView13 = findViewById(R.id.txt_date13);


                    // getString returns an empty string for a key with neither a fetched nor a
                    // default value, so a missing key leaves that view blank rather than failing.
                    titleView4.setText(remoteConfig.getString("title4"));
                    descriptionView4.setText(remoteConfig.getString("release4"));
                    downloadCountView4.setText(remoteConfig.getString("downloads4"));
                    dateView4.setText(remoteConfig.getString("date4"));

                    titleView5.setText(remoteConfig.getString("title5"));
                    descriptionView5.setText(remoteConfig.getString("release5"));
                    downloadCountView5.setText(remoteConfig.getString("downloads5"));
                    dateView5.setText(remoteConfig.getString("date5"));

                    titleView6.setText(remoteConfig.getString("title6"));
                    descriptionView6.setText(remoteConfig.getString("release6"));
                    downloadCountView6.setText(remoteConfig.getString("downloads6"));
                    dateView6.setText(remoteConfig.getString("date6"));

                    titleView7.setText(remoteConfig.getString("title7"));
                    descriptionView7.setText(remoteConfig.getString("release7"));
                    downloadCountView7.setText(remoteConfig.getString("downloads7"));
                    dateView7.setText(remoteConfig.getString("date7"));

                    titleView8.setText(remoteConfig.getString("title8"));
                    descriptionView8.setText(remoteConfig.getString("release8"));
                    downloadCountView8.setText(remoteConfig.getString("downloads8"));
                    dateView8.setText(remoteConfig.getString("date8"));

                    titleView9.setText(remoteConfig.getString("title9"));
                    descriptionView9.setText(remoteConfig.getString("release9"));
                    downloadCountView9.setText(remoteConfig.getString("downloads9"));
                    dateView9.setText(remoteConfig.getString("date9"));

                    titleView10.setText(remoteConfig.getString("title10"));
                    descriptionView10.setText(remoteConfig.getString("release10"));
                    downloadCountView10.setText(remoteConfig.getString("downloads10"));
                    dateView10.setText(remoteConfig.getString("date10"));

                    titleView11.setText(remoteConfig.getString("title11"));
                    descriptionView11.setText(remoteConfig.getString("release11"));
                    downloadCountView11.setText(remoteConfig.getString("downloads11"));
                    dateView11.setText(remoteConfig.getString("date11"));

                    titleView12.setText(remoteConfig.getString("title12"));
                    descriptionView12.setText(remoteConfig.getString("release12"));
                    downloadCountView12.setText(remoteConfig.getString("downloads12"));
                    dateView12.setText(remoteConfig.getString("date12"));

                    titleView13.setText(remoteConfig.getString("title13"));
                    descriptionView13.setText(remoteConfig.getString("release13"));
                    downloadCountView13.setText(remoteConfig.getString("downloads13"));
                    dateView13.setText(remoteConfig.getString("date13"));


                } else {
                    // Failure path. Rows and spacers become INVISIBLE rather than GONE, so they
                    // keep their space in the layout. Any failed fetch is reported as no internet
                    // connection, whatever its cause.
                    topListScrollView = findViewById(R.id.scrollView1);
                    topListScrollView.setVisibility(View.INVISIBLE);

                    findViewById(R.id.relativeLayout4).setVisibility(View.INVISIBLE);
                    findViewById(R.id.relativeLayout5).setVisibility(View.INVISIBLE);
                    findViewById(R.id.relativeLayout6).setVisibility(View.INVISIBLE);
                    findViewById(R.id.relativeLayout7).setVisibility(View.INVISIBLE);
                    findViewById(R.id.relativeLayout8).setVisibility(View.INVISIBLE);
                    findViewById(R.id.relativeLayout9).setVisibility(View.INVISIBLE);
                    findViewById(R.id.relativeLayout10).setVisibility(View.INVISIBLE);
                    findViewById(R.id.relativeLayout11).setVisibility(View.INVISIBLE);
                    findViewById(R.id.relativeLayout12).setVisibility(View.INVISIBLE);
                    findViewById(R.id.relativeLayout13).setVisibility(View.INVISIBLE);

                    findViewById(R.id.spacja01).setVisibility(View.INVISIBLE);
                    findViewById(R.id.spacja02).setVisibility(View.INVISIBLE);
                    findViewById(R.id.spacja03).setVisibility(View.INVISIBLE);
                    findViewById(R.id.spacja04).setVisibility(View.INVISIBLE);
                    findViewById(R.id.spacja05).setVisibility(View.INVISIBLE);
                    findViewById(R.id.spacja06).setVisibility(View.INVISIBLE);
                    findViewById(R.id.spacja07).setVisibility(View.INVISIBLE);
                    findViewById(R.id.spacja08).setVisibility(View.INVISIBLE);
                    findViewById(R.id.spacja09).setVisibility(View.INVISIBLE);
                    findViewById(R.id.spacja010).setVisibility(View.INVISIBLE);

                    Snackbar snackbar = Snackbar
                            .make(findViewById(android.R.id.content), "No internet connection.", Snackbar.LENGTH_LONG).setDuration(3000);
                    snackbar.getView().setBackgroundResource(R.color.colorPrimaryDark);
                    snackbar.show();
                }
            });
    }


    /* OnCreate method
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the layout must be set before any findViewById, and remoteConfig
        // must exist before bindHeaderViews and the row listeners read from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_subtitles);

        // Initialize Firebase Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Initialize Firebase Remote Configurator
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults from the XML resource let getString return useful values before any fetch has
        // been activated.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // No options are set on the builder, so fetches use the library's default settings.
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();

        // Apply config settings, then the defaults again
        remoteConfig.setConfigSettingsAsync(configSettings.build());
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Apply Remote values
        bindHeaderViews();

        Toolbar toolbar = findViewById(R.id.toolbar);

        // The menu holds the settings entry handled by the listener set further down.
        toolbar.inflateMenu(R.menu.main);
        toolbar.setNavigationIcon(R.drawable.baseline_subtitles_white_24);

        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Subtitles Downloader");

        // The navigation icon acts as a reset. It refetches remote values, shows the top list
        // again, clears the query and empties the label list so the result list shows no rows.
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyRemoteConfig();
                        topListScrollView = findViewById(R.id.scrollView1);
                        topListScrollView.setVisibility(View.VISIBLE);
                        ((EditText)findViewById(R.id.txtSearch)).getText().clear();
                        subtitleLabels.clear();
                        adapter.notifyDataSetChanged();
                    }
                });

        ((EditText)findViewById(R.id.txtSearch)).setSelected(false);

        // Only mobile and Wi-Fi are checked, so a device connected another way counts as offline.
        // Offline, the site check is skipped and a dialog is shown, but the rest of onCreate still
        // runs.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Devices without a mobile or Wi-Fi radio return no info for that type
        boolean mobileConnected = mobileNetwork != null && mobileNetwork.getState() == NetworkInfo.State.CONNECTED;
        boolean wifiConnected = wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.CONNECTED;

        if (!(mobileConnected || wifiConnected)) {
            new AlertDialog.Builder(this)
                    .setTitle("No internet connection!")
                    .setMessage("Subtitles Downloader needs an internet connection to find subtitles.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();

        } else {

            // Check if opensubtitles.org main page is OK
            webView = findViewById(R.id.webView);
            // JavaScript is enabled so the search page can finish loading with its own scripts
            // before the title is checked.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("https://www.opensubtitles.org/en/search/subs");

            // Each time a page finishes loading in the WebView, the maintenance dialog appears
            // unless the page title contains "download movie". Its OK button only closes it.
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {

                    if(!view.getTitle().contains("download movie")){
                        AlertDialog alertDialog = new AlertDialog.Builder(subtitles7.this, R.style.AlertDialogStyle).create();
                        alertDialog.setTitle("Opensubtitles.org");
                        alertDialog.setMessage("Site will be online soon.\nWe are doing some necessary backups and upgrades.\n\nThanks for understanding.");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.show();
                    }
                }
            });

        }

        // Precondition: the launching intent must carry a SearchRequest under the key "orequest".
        // requireNonNull throws when the intent has no extras at all.
        searchRequest = (SearchRequest) Objects.requireNonNull(getIntent().getExtras()).getSerializable("orequest");

        getListView().setOnItemClickListener(this);
        // Registered here and unregistered in onDestroy, so completion dialogs only appear while
        // this activity exists.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Must exist before the adapter is attached, since getCount reads its size.
        subtitleLabels = new ArrayList<String>();

        adapter = new SubtitlesAdapter(this);

        setListAdapter(adapter);

        try {
            // This activity is passed as the listener, so results come back through
            // dismissProgress and showSearchResults.
            subtitleFetcher = new SubtitleSearcher(this, this);
        } catch (MalformedURLException e) {
        }

        final EditText searchInput = findViewById(R.id.txtSearch);

        String[] podpowiedz = getResources().getStringArray(R.array.podpowiedz);
        suggestionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, podpowiedz);
        // The same txtSearch view as searchInput, cast to AutoCompleteTextView to attach the
        // suggestions.
        AutoCompleteTextView editTextView = findViewById(R.id.txtSearch);
        // AutoCompleteTextView treats a threshold below 1 as 1, so suggestions appear after the
        // first typed character.
        editTextView.setThreshold(0);
        editTextView.setAdapter(suggestionAdapter);
        // Picking a suggestion puts its text into the field before this listener runs. runSearch
        // therefore searches for the picked text, after the keyboard is hidden.
        editTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                assert imm != null;
                imm.hideSoftInputFromWindow(searchInput.getRootView().getWindowToken(), 0);
                runSearch();
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is consumed and starts a search. Key-up and all other
                // keys return false, so the field still handles them.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    assert imm != null;
                    imm.hideSoftInputFromWindow(searchInput.getRootView().getWindowToken(), 0);
                    runSearch();
                    return true;
                }
                return false;
            }
        });

        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Opens the settings screen. False is returned for every item, including
                        // this one.
                        if (item.getItemId() == R.id.menuSettings) {
                            Intent intent = new Intent(subtitles7.this, Settings.class);
                            startActivity(intent);
                        }

                        return false;
                    }
                });

        // Second call: it rebinds the header from the values active now and starts another fetch.
        bindHeaderViews();

        // Tapping the header either opens the configured link or searches for the header title.
        findViewById(R.id.relativeLayout)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMoreInfo();
                    }
                });

        // Each of the ten top rows works the same way: it copies its remote title (row N reads key
        // titleN) into the search field and runs a search.
        findViewById(R.id.relativeLayout4)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText)findViewById(R.id.txtSearch)).setText(remoteConfig.getString("title4"));
                        runSearch();
                    }
                });

        findViewById(R.id.relativeLayout5)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText)findViewById(R.id.txtSearch)).setText(remoteConfig.getString("title5"));
                        runSearch();
                    }
                });

        findViewById(R.id.relativeLayout6)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText)findViewById(R.id.txtSearch)).setText(remoteConfig.getString("title6"));
                        runSearch();
                    }
                });

        findViewById(R.id.relativeLayout7)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText)findViewById(R.id.txtSearch)).setText(remoteConfig.getString("title7"));
                        runSearch();
                    }
                });

        findViewById(R.id.relativeLayout8)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText)findViewById(R.id.txtSearch)).setText(remoteConfig.getString("title8"));
                        runSearch();
                    }
                });

        findViewById(R.id.relativeLayout9)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText)findViewById(R.id.txtSearch)).setText(remoteConfig.getString("title9"));
                        runSearch();
                    }
                });

        findViewById(R.id.relativeLayout10)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText)findViewById(R.id.txtSearch)).setText(remoteConfig.getString("title10"));
                        runSearch();
                    }
                });

        findViewById(R.id.relativeLayout11)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText)findViewById(R.id.txtSearch)).setText(remoteConfig.getString("title11"));
                        runSearch();
                    }
                });

        findViewById(R.id.relativeLayout12)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText)findViewById(R.id.txtSearch)).setText(remoteConfig.getString("title12"));
                        runSearch();
                    }
                });

        findViewById(R.id.relativeLayout13)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditText)findViewById(R.id.txtSearch)).setText(remoteConfig.getString("title13"));
                        runSearch();
                    }
                });

        // Runs last, after every view and listener is set, so the top list can be filled when the
        // fetch completes.
        applyRemoteConfig();
    }

    // Press back twice to leave the app

    public void onBackPressed() {

        // Trace: with lastBackPressTime 0, a press at time T shows the hint and stores T. A press
        // at T+2500 (2500 is not above 4000) leaves the app. A press at T+7500 shows the hint
        // again and stores the new time.
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastBackPressTime > 4000) {
            lastBackPressTime = currentTime;
            Snackbar snackbar = Snackbar
                    .make(findViewById(android.R.id.content), "Please press back again to exit.", Snackbar.LENGTH_LONG).setDuration(3000);
            snackbar.getView().setBackgroundResource(R.color.colorPrimaryDark);
            snackbar.show();

        } else {

            // Sends the user to the home screen without finishing this activity, which stays in
            // its task.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

    }

    // Opens the configured more-info link, or searches the header title when there is none

    private void openMoreInfo() {
        // An empty string means no link is set, and the header title is searched instead.
        String url = remoteConfig.getString("more_info");
        if (TextUtils.isEmpty(url)) {
            String text = remoteConfig.getString("title");
            ((EditText)findViewById(R.id.txtSearch)).setText(text);
            runSearch();
        } else {
            // ACTION_VIEW lets whichever app handles the URL's scheme open it.
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        }
    }

    // List adapter

    class SubtitlesAdapter extends BaseAdapter {
        /**
         * Draws rows from subtitles by position while taking the count from subtitleLabels.
         */
        private final LayoutInflater inflater;
        private final Context context;

        SubtitlesAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return subtitleLabels.size();
        }

        @Override
        public Object getItem(int i) {
            return subtitleLabels.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so onItemClick picks the subtitle by position, not by id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused, so every text field is set below to overwrite values
            // from the previous row.
            if (view == null) {
                view = inflater.inflate(R.layout.item_subtitle, viewGroup, false);
            }

            TextView name = view.findViewById(R.id.txt_name);
            TextView lang = view.findViewById(R.id.txt_lang);
            TextView release = view.findViewById(R.id.txt_release);
            TextView downloadCount = view.findViewById(R.id.txt_downloadctn);
            TextView tvdate = view.findViewById(R.id.txt_date);

            // Trace: "2019-03-05 10:20:30" becomes "05.03.2019". A date that doesn't match the
            // first pattern shows as an empty string.
            String newString = reformatDate("yyyy-MM-dd hh:mm:ss", "dd.MM.yyyy", subtitles.get((int) i).getDate());

            // Trace: the name "Show" Episode: Pilot loses its first quote, giving Show" Episode:
            // Pilot. The remaining quote then becomes " -", giving Show - Episode: Pilot, and the
            // colon becomes " -", giving Show - Episode - Pilot.
            String replaceFileType = subtitles.get((int) i).getMovieName().replaceFirst("\"", "");
            replaceFileType = replaceFileType.replace("\"", " -");
            replaceFileType = replaceFileType.replace(":", " -");
            name.setText(replaceFileType);

            // Only the first space anywhere in the name is removed. Trace: " Movie 2020" becomes
            // "Movie 2020" and "Movie 2020 x264" becomes "Movie2020 x264".
            String replaceReleaseType = subtitles.get((int) i).getReleaseName().replaceFirst(" ", "");
            release.setText(replaceReleaseType);


            lang.setText(subtitles.get((int) i).getLanguageName());
            downloadCount.setText(subtitles.get((int) i).getDownloadCount());
            tvdate.setText(newString);

            return view;
        }

    }

    // Action on Item Click

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // On API 21 and later, a confirmation dialog leads to a DownloadManager download. Older
        // versions hand the link to another app instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Returns at once. onRequestPermissionsResult takes no action, so the dialog below is
            // shown whatever the user answers.
            requestStoragePermission();
            AlertDialog alertDialog = new AlertDialog.Builder(subtitles7.this, R.style.AlertDialogStyle).create();
            alertDialog.setTitle("Would you like to download this subtitle?");
            alertDialog.setMessage(subtitles.get((int) position).getMovieName());
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "DOWNLOAD",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                                Uri Download_Uri = Uri.parse(subtitles.get((int) position).getDownloadLink());

                                DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                                request.setTitle(subtitles.get((int) position).getReleaseName());
                                request.setDescription("Downloading");
                                // The notification shows during the download and stays after it
                                // completes, and the file is listed in the system downloads UI.
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                request.setVisibleInDownloadsUi(true);
                                request.allowScanningByMediaScanner();

                                // The subtitle's file name is resolved inside the public Downloads
                                // folder. A name that resolves outside it makes resolveInDirectory
                                // throw, which lands in the catch below.
                                File destination = resolveInDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), subtitles.get((int) position).getFileName());
                                request.setDestinationUri(Uri.fromFile(destination));
                                Objects.requireNonNull(mgr).enqueue(request);

                            } catch (Exception e) {

                                // Any exception while building or enqueuing the request, such as a
                                // bad link or file name, ends here and shows a six-second
                                // snackbar.
                                Snackbar snackbar = Snackbar
                                        .make(findViewById(android.R.id.content), "Something went wrong, try it again.", Snackbar.LENGTH_LONG).setDuration(6000);
                                snackbar.getView().setBackgroundResource(R.color.colorPrimaryDark);
                                snackbar.show();

                            }
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        } else {
            // Pre-Lollipop path: no dialog or permission step; the link is opened by whichever app
            // handles it.
            String url = subtitles.get((int) position).getDownloadLink();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    // Broadcast Receive ###Download Complete###

    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each completion broadcast shows a dialog with three choices: open the downloads UI,
            // cancel, or rate the app.
            new AlertDialog.Builder(subtitles7.this, R.style.AlertDialogStyle)
                    .setTitle("Download complete!")
                    .setMessage("Would you like to open download folder?")
                    .setPositiveButton("OPEN", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                // Opens the system downloads list. Any failure to start it shows a
                                // snackbar.
                                Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                                startActivity(intent);
                            }catch (Exception e){
                                Snackbar snackbar = Snackbar
                                        .make(findViewById(android.R.id.content), "Something went wrong, try it again.", Snackbar.LENGTH_LONG).setDuration(6000);
                                snackbar.getView().setBackgroundResource(R.color.colorPrimaryDark);
                                snackbar.show();

                            }
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton("RATE THIS APP", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                                // Builds a market link from this app's package name. When no
                                // installed app handles that scheme, startActivity throws
                                // ActivityNotFoundException and a snackbar is shown.
                                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    Snackbar snackbar = Snackbar
                                            .make(findViewById(android.R.id.content), "Something went wrong.", Snackbar.LENGTH_LONG).setDuration(6000);
                                    snackbar.getView().setBackgroundResource(R.color.colorPrimaryDark);
                                    snackbar.show();
                                }
                        }
                    })
                    .create().show();
        }
    };

    // Resolves a file name inside the given directory

    private static File resolveInDirectory(File directory, String fileName) throws IOException {
        // Trace with directory /d and name a.srt: /d/a.srt starts with "/d/" and is returned. With
        // ../a.srt the canonical path is /a.srt, which fails the check and throws IOException.
        File target = new File(directory, fileName);
        // The separator is appended so that a sibling such as /d2/x, whose path also starts with
        // /d, is rejected.
        String directoryPath = directory.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(directoryPath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    // Converts a date between two patterns; empty when it can't be parsed

    private static String reformatDate(String oldPattern, String newPattern, String oldDate) {
        SimpleDateFormat oldFormat, newFormat;
        String newDate = "";

        // Both formats use the device locale. A string that fails to parse leaves newDate as the
        // empty string set above.
        oldFormat = new SimpleDateFormat(oldPattern, Locale.getDefault());
        newFormat = new SimpleDateFormat(newPattern, Locale.getDefault());
        try {
            newDate = newFormat.format(oldFormat.parse(oldDate));
        } catch (ParseException pe) {
        }

        return newDate;
    }

    // Method to show results and data on screen

    @Override
    public void dismissProgress(int count) {
        // Closes the last search's dialog. progressDialog is null until the first search starts.
        if (null != progressDialog) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void showSearchResults(List<Subtitle> searchResults) {
        // Both lists are replaced together, keeping them the same length. The adapter reads the
        // subtitleLabels field on every call, so it picks up the new list object.
        subtitles = searchResults;
        subtitleLabels = new ArrayList<String>();
        for (Subtitle subtitle : searchResults) {

            // Trace: a result with title "Film", language code "en" and link L gives the label
            // "Film LANG:en L". getItem returns this label, while getView draws from subtitles
            // instead.
            String label = subtitle.getTitle() + " " + "LANG:" + subtitle.getLanguageCode() + " " + subtitle.getDownloadLink();

            subtitleLabels.add(label);
        }
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
        adapter.notifyDataSetChanged();
        // After refreshing, the list scrolls back to the first result.
        getListView().setSelection(0);

        // The progress dialog is already closed, so the empty-result snackbar is the only visible
        // outcome of the search.
        if (subtitleLabels.isEmpty()) {


            Snackbar snackbar = Snackbar
                    .make(findViewById(android.R.id.content), "The search did not return any results.", Snackbar.LENGTH_LONG).setDuration(3000);
            snackbar.getView().setBackgroundResource(R.color.colorPrimaryDark);
            snackbar.show();

        }


    }

    /**
     * Reads the query from the search field, blocks the screen with a non-cancelable dialog, and
     * starts a search whose results arrive through the listener callbacks.
     */
    private void runSearch() {
        EditText queryField = findViewById(R.id.txtSearch);
        String query = queryField.getText().toString();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("SEARCH: " + query);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The progress bar is looked up after show, when the dialog's views exist, and its spinner
        // is tinted with a fixed color.
        ProgressBar progressBar = progressDialog.findViewById(android.R.id.progress);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#D50000"), PorterDuff.Mode.SRC_IN);
        // Options come from the launching request, while the query comes from the field; the
        // second argument of the new request is left null.
        subtitleFetcher.setOptions(searchRequest.getOptions());
        subtitleFetcher.setRequest(new SearchRequest(query, null));
        subtitleFetcher.search();
        // The top list is set to GONE so the result list gets the space. The toolbar icon or a
        // successful fetch makes it visible again.
        topListScrollView = findViewById(R.id.scrollView1);
        topListScrollView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Unregistering matches the registration in onCreate. The fetcher is closed only if its
        // construction succeeded.
        super.onDestroy();
        unregisterReceiver(downloadCompleteReceiver);
        if (null != subtitleFetcher) {
            subtitleFetcher.close();
        }
    }

    // Requests permission to write to storage on Android 6.0 and later

    private void requestStoragePermission() {
        // Runtime permission requests exist only from API 23, so nothing happens on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 786);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    // Binds the header views and fills them from remote config

    private void bindHeaderViews() {
        // Binds the header views and fills them from the values active at call time.
        titleView = findViewById(R.id.tvTitle);
        descriptionView = findViewById(R.id.tvDescription);
        moreButton = findViewById(R.id.btnMore);
        spacerView = findViewById(R.id.spacja0101);

        // An empty title hides the whole header container with GONE and also makes its three text
        // views invisible.
        if (TextUtils.isEmpty(remoteConfig.getString("title"))) {
            findViewById(R.id.relativeLayout).setVisibility(View.GONE);
            titleView.setVisibility(View.INVISIBLE);
            descriptionView.setVisibility(View.INVISIBLE);
            moreButton.setVisibility(View.INVISIBLE);


        } else {
            findViewById(R.id.relativeLayout).setVisibility(View.VISIBLE);
            titleView.setText(remoteConfig.getString("title"));
            descriptionView.setText(remoteConfig.getString("description"));
            moreButton.setText(remoteConfig.getString("lang"));
            spacerView.setVisibility(View.VISIBLE);
        }

        // The views above were already filled. Values this fetch activates are seen by later
        // getString calls, such as the next call to this method or the top-list rows.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                task.getResult();
            }
        });
    }
}
