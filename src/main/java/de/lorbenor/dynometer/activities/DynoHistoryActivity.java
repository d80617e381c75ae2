/*
 * Shows the saved dyno runs for one car and one test, all taken from the launching intent, and
 * opens a run's graph when its row is tapped. onCreate builds the layout, starts the banner ad and
 * creates the repository. onResume opens the repository, reads the intent extras, loads the car
 * and fills the list. onPause closes the repository again. showAllDynoEntries rebuilds the adapter
 * after every load or delete, and for distance or elasticity runs it adds the mean duration to the
 * title. A long press on a row offers deletion.
 */
package de.lorbenor.dynometer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import de.lorbenor.dynometer.R;
import de.lorbenor.dynometer.adapter.DynoListAdapter;
import de.lorbenor.dynometer.db.CarEntry;
import de.lorbenor.dynometer.db.DataRepository;
import de.lorbenor.dynometer.db.DynoEntry;
import de.lorbenor.dynometer.helper.Helper;
import de.lorbenor.dynometer.xml.TestType;

import java.util.List;

public class DynoHistoryActivity extends AppCompatActivity
{
    /**
     * Opened in onResume and closed in onPause, so every query in this class runs while it is
     * open.
     */
    private DataRepository dataSource;
    private CarEntry carEntry;
    private DynoListAdapter adapter;
    /**
     * Read again from the default preferences on each resume and passed to every entry before
     * display.
     */
    private boolean use_miles = false;
    /**
     * testId filters the entries, testName goes into the title, and testType is forwarded to the
     * plot screen.
     */
    private String testType;
    private String testId;
    private String testName;
    private AdView mAdView;
    public static final String LOG_TAG = DynoHistoryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen always on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_dyno_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ListView listView = (ListView) findViewById(R.id.dynoListView);
        registerForContextMenu(listView);

        //Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getString(R.string.activity_banner_ad_unit_id));
        // The Thread is used only as a Runnable and is never started. Its run() executes on the UI
        // thread, at once, because onCreate already runs there.
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                mAdView = (AdView) findViewById(R.id.ad_view);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }));

        // Only created here; the connection is opened in onResume.
        dataSource = new DataRepository(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must come before getCarEntry and showAllDynoEntries, which both query the repository.
        dataSource.open();

        Intent intent = getIntent();
        testName = intent.getStringExtra("TestName");
        testType = intent.getStringExtra("TestType");
        testId = intent.getStringExtra("TestId");
        // A missing CarId extra falls back to 0.
        long carId = intent.getLongExtra("CarId", 0);

        carEntry = dataSource.getCarEntry(carId);

        // Sets the plain title first; showAllDynoEntries may replace it with one that has an
        // average. carEntry must be non-null here, since its name is read.
        setActivityTitle(Double.NaN);

        // Get preferences
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference key is the resource entry name of the miles switch's id, not a separate
        // string constant.
        use_miles = sPrefs.getBoolean(getResources().getResourceEntryName(R.id.pref_miles_switch), false);

        showAllDynoEntries();

        ListView listView = (ListView) findViewById(R.id.dynoListView);
        // Reassigned on every resume. The listener reads the adapter field at click time, so it
        // uses the adapter rebuilt after a delete.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = adapter.getItem(position);
                if (object != null) {
                    DynoEntry dynoEntry = (DynoEntry) object;
                    Intent intent = new Intent(DynoHistoryActivity.this, DynoPlotActivity.class);
                    intent.putExtra("CarName", carEntry.getName());
                    intent.putExtra("DynoId", dynoEntry.getId());
                    intent.putExtra("TestType", testType);
                    intent.putExtra("TestName", testName);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataSource.close();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the run list gets the delete menu; other views keep the default menu.
        if(v.getId() == R.id.dynoListView) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_delete, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int index = info.position;

        ListView dynoEntriesListView = (ListView) findViewById(R.id.dynoListView);
        // The row object at the long-pressed position is the DynoEntry the adapter holds there.
        DynoEntry dynoEntry = (DynoEntry) dynoEntriesListView.getItemAtPosition(index);

        switch (item.getItemId()) {
            case R.id.delete:
                dataSource.deleteDynoEntry(dynoEntry.getId());
                // Reloading rebuilds the adapter, so the deleted row disappears and the average in
                // the title is recalculated.
                showAllDynoEntries();
                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    private void showAllDynoEntries() {
        // A new adapter is created on each call instead of updating the old one.
        List<DynoEntry> dynoEntriesList = dataSource.getAllDynoEntries(carEntry, testId);
        ListView dynoEntriesListView = (ListView) findViewById(R.id.dynoListView);
        Resources res = getResources();
        adapter = new DynoListAdapter( DynoHistoryActivity.this, dynoEntriesList, res );
        dynoEntriesListView.setAdapter(adapter);

        if(dynoEntriesList.size() > 0) {
            boolean isTimerTest = false;
            double avgTime = 0;
            // Only the first entry's type decides whether a mean time is shown.
            if (dynoEntriesList.get(0).getType().equals(TestType.DISTANCE.name()) || dynoEntriesList.get(0).getType().equals(TestType.ELASTICITY.name())) {
                isTimerTest = true;
            }

            for (DynoEntry dyno : dynoEntriesList) {
                dyno.setUseMiles(use_miles);
                dyno.setContext(this);
                // Each duration is divided by the count before it is added, which gives the mean.
                // For example, 6.0 and 8.0 with two entries give 3.0 + 4.0 = 7.0.
                avgTime += dyno.getDuration() / dynoEntriesList.size();
            }

            // For other test types the title is left as it was.
            if(isTimerTest)
                setActivityTitle(avgTime);
        } else {
            // An empty list, for example after deleting the last run, drops the average from the
            // title.
            setActivityTitle(Double.NaN);
        }
    }

    /**
     * NaN means no average. Any other value is appended, for example "Car | Test: " followed by
     * Helper.formatSeconds(7.0).
     */
    private void setActivityTitle(double avgTime) {

        String title = carEntry.getName() + " | " + testName;
        if(!Double.isNaN(avgTime))
            title += ": " + Helper.formatSeconds(avgTime);

        setTitle(title);
    }
}
