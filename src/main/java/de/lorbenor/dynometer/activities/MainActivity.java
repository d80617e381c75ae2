/*
 * Start screen that lists the stored cars. Tapping a car opens DynoActivity for it, and a long
 * press offers edit or delete. The options menu opens the add, about, backup and restore dialogs
 * or the settings and help screens. As a CarDialogListener, the activity receives results from
 * those dialogs; each callback writes to the repository and rebuilds the list. The repository is
 * open between onResume and onPause.
 */
package de.lorbenor.dynometer.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import de.lorbenor.dynometer.R;
import de.lorbenor.dynometer.db.CarEntry;
import de.lorbenor.dynometer.db.DataRepository;
import de.lorbenor.dynometer.dialogs.AboutDialog;
import de.lorbenor.dynometer.dialogs.AddCarDialog;
import de.lorbenor.dynometer.dialogs.BackupDialog;
import de.lorbenor.dynometer.dialogs.CarDialogListener;
import de.lorbenor.dynometer.dialogs.EditCarDialog;
import de.lorbenor.dynometer.dialogs.RestoreDialog;
import de.lorbenor.dynometer.helper.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The car dialogs report back through onFinishAddDialog, onFinishEditDialog and
 * onFinishRestoreDialog.
 */
public class MainActivity extends AppCompatActivity implements CarDialogListener
{
    private DataRepository dataSource;
    private AdView mAdView;
    public static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Each of the six permissions is passed to Helper.RequestPermissions separately.
     */
    private void RequestPermissions()
    {
        Helper.RequestPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION);
        Helper.RequestPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        Helper.RequestPermissions(this, Manifest.permission.BLUETOOTH);
        Helper.RequestPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Helper.RequestPermissions(this, Manifest.permission.INTERNET);
        Helper.RequestPermissions(this, Manifest.permission.WAKE_LOCK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen always on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(R.string.app_name);

        // Runs on every onCreate, before the ad and the repository are set up.
        RequestPermissions();

        //Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getString(R.string.activity_banner_ad_unit_id));
        // The Thread is only used as a Runnable; its run() executes directly on the UI thread.
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                mAdView = (AdView) findViewById(R.id.ad_view);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }));

        // Only created here; onResume opens it.
        dataSource = new DataRepository(this);

        ListView listView = (ListView) findViewById(R.id.carListView);
        // Lets a long press on a car row open the edit/delete menu.
        registerForContextMenu(listView);

        listView.setOnItemClickListener(  new AdapterView.OnItemClickListener()
        {
            public void onItemClick( final AdapterView<?> parent, View v, final int position, final long id)
            {
                // Each row item is the HashMap built in showAllCarEntries, and its "CarEntry" key
                // holds the car.
                Object object = parent.getAdapter().getItem(position);

                if (object != null) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> hMap = (HashMap<String, Object>) object;
                    CarEntry clickedCarEntry = (CarEntry) hMap.get("CarEntry");

                    Intent intent = new Intent(MainActivity.this, DynoActivity.class);
                    // DynoActivity receives the car through its id in the "CarId" extra.
                    intent.putExtra("CarId", clickedCarEntry.getId());
                    MainActivity.this.startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        dataSource.open();
        // The list reloads on every resume, so changes made in other screens show up.
        showAllCarEntries();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataSource.close();
    }

    private void showAllCarEntries() {
        List<CarEntry> carEntriesList = dataSource.getAllCarEntries();
        ListView carEntriesListView = (ListView) findViewById(R.id.carListView);
        // Each row map holds the car object and a one-line summary under the keys bound to the
        // adapter below.
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();

        for(CarEntry carEntry : carEntriesList)
        {
            HashMap<String, Object> datum = new HashMap<>();
            datum.put("CarEntry", carEntry);
            String desc = "";
            // A car weighing 1200 with cw 0.3 and A 2.2 gives the localized weight label followed
            // by ": 1200kg, CW: 0.3, A: 2.2".
            desc += getString(R.string.weight) + ": " + carEntry.getWeight() + "kg";
            desc += ", CW: " + carEntry.getCw();
            desc += ", A: " + carEntry.getA();
            datum.put("Description", desc);
            data.add(datum);
        }

        // SimpleAdapter writes the toString() of each bound value into its TextView, so the car's
        // own string form becomes the first line and the summary the second.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this,
                data,
                android.R.layout.simple_list_item_2,
                new String[]{"CarEntry", "Description"},
                new int[]{android.R.id.text1, android.R.id.text2});

        carEntriesListView.setAdapter(simpleAdapter);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        if ( id == R.id.action_add ) {
            // The dialog reports its new car through onFinishAddDialog.
            AddCarDialog addCarDialog = new AddCarDialog();
            addCarDialog.show(getSupportFragmentManager(), "add_car_dialog");
        } else if ( id == R.id.action_about ) {
            AboutDialog aboutDialog = new AboutDialog();
            aboutDialog.show(getSupportFragmentManager(), "about_dialog");
        } else if ( id == R.id.action_settings ) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if ( id == R.id.action_help ) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if ( id == R.id.action_backup ) {
            BackupDialog backupDialog = new BackupDialog();
            // The repository is closed just before show() and reopened right after it returns.
            dataSource.close();
            backupDialog.show(getSupportFragmentManager(), "backup_dialog");
            dataSource.open();
        } else if ( id == R.id.action_restore ) {
            RestoreDialog restoreDialog = new RestoreDialog();
            dataSource.close();
            restoreDialog.show(getSupportFragmentManager(), "restore_dialog");
            dataSource.open();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Called back after a restore, so the list shows the cars read from the restored data.
     */
    public void onFinishRestoreDialog() {
        showAllCarEntries();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(v.getId() == R.id.carListView) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_editdelete, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The position of the long-pressed row in the car list.
        int index = info.position;

        ListView carEntriesListView = (ListView) findViewById(R.id.carListView);

        Object object = carEntriesListView.getItemAtPosition(index);

        // The same map shape as in the click listener; the car sits under "CarEntry".
        @SuppressWarnings("unchecked")
        HashMap<String, Object> hMap = (HashMap<String, Object>) object;
        CarEntry carEntry = (CarEntry) hMap.get("CarEntry");

        switch (item.getItemId()) {
            case R.id.delete:
                // Reloading removes the deleted car's row.
                dataSource.deleteCarEntry(carEntry.getId());
                showAllCarEntries();
                break;
            case R.id.edit:
                EditCarDialog editCarDialog = new EditCarDialog();
                // These argument keys pass the car's current values to EditCarDialog. The id lets
                // onFinishEditDialog update that same record.
                Bundle bundle = new Bundle();
                bundle.putLong("Id", carEntry.getId());
                bundle.putString("Name", carEntry.getName());
                bundle.putLong("Weight", carEntry.getWeight());
                bundle.putDouble("Cw", carEntry.getCw());
                bundle.putDouble("A", carEntry.getA());
                editCarDialog.setArguments(bundle);
                editCarDialog.show(getSupportFragmentManager(), "car_dialog");
                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onFinishAddDialog(CarEntry carEntry) {
        // Only name, weight, cw and A are passed on, so any id on the dialog's entry is not used.
        dataSource.createCarEntry(carEntry.getName(), carEntry.getWeight(), carEntry.getCw(), carEntry.getA());
        showAllCarEntries();
    }

    @Override
    public void onFinishEditDialog(CarEntry carEntry) {
        // The car's id selects which stored record is overwritten with the edited values.
        dataSource.updateCarEntry(carEntry.getId(), carEntry.getName(), carEntry.getWeight(), carEntry.getCw(), carEntry.getA());
        showAllCarEntries();
    }
}
