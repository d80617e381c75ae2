/*
 * Draws one stored dyno run as a graph whose layout depends on the test type given in the intent.
 * onResume opens the repository and loads the run and its log samples. It then clears and styles
 * the graph and builds line series. Elasticity plots speed and acceleration against time, distance
 * plots speed against distance, and power plots horsepower and acceleration against time; any
 * other type hides the graph. Speeds are converted to mph or km/h according to the miles
 * preference. onPause closes the repository.
 */
package de.lorbenor.dynometer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import de.lorbenor.dynometer.R;
import de.lorbenor.dynometer.db.DataRepository;
import de.lorbenor.dynometer.db.DynoEntry;
import de.lorbenor.dynometer.db.DynoLogEntry;
import de.lorbenor.dynometer.helper.Helper;

import java.util.ArrayList;
import java.util.List;

public class DynoPlotActivity extends AppCompatActivity
{
    private DataRepository dataSource;
    /**
     * The run's log samples, reloaded from the repository on each resume.
     */
    private List<DynoLogEntry> dynoLogEntries;
    private DynoEntry dynoEntry;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen always on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_dyno_plot);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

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

        dataSource = new DataRepository(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dataSource.open();

        Intent intent = this.getIntent();
        // A missing DynoId extra falls back to 0.
        long dynoId = intent.getLongExtra("DynoId", 0);
        String carName = intent.getStringExtra("CarName");
        String testType = intent.getStringExtra("TestType");
        String testName = intent.getStringExtra("TestName");
        dynoEntry = dataSource.getDynoEntry(dynoId);
        // Both queries depend on the repository opened at the start of onResume.
        dynoLogEntries = dataSource.getAllDynoLogEntries(dynoId);

        // Get preferences
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the same preference key as the history screen, so both screens agree on units.
        boolean use_miles = sPrefs.getBoolean(getResources().getResourceEntryName(R.id.pref_miles_switch), false);

        GraphView graph = (GraphView) findViewById(R.id.graph);
        // The series of an earlier resume are removed, so each curve is drawn once.
        graph.removeAllSeries();
        graph.getSecondScale().removeAllSeries();
        // With manual bounds, the minimum and maximum X values set in each case below replace
        // automatic scaling.
        graph.getViewport().setXAxisBoundsManual(true);
        // Red labels for the second scale match the red acceleration series drawn on it.
        graph.getGridLabelRenderer().setVerticalLabelsSecondScaleColor(Color.RED);
        graph.getLegendRenderer().setVisible(true);
        graph.getLegendRenderer().setTextSize(20);
        // Semi-transparent dark red legend background, with an alpha of 150 out of 255.
        graph.getLegendRenderer().setBackgroundColor(Color.argb(150, 50, 0, 0));
        graph.getLegendRenderer().setTextColor(Color.WHITE);
        graph.getLegendRenderer().setFixedPosition(10, 10);

        // A missing TestType extra leaves testType null, and a Java switch on a null String throws
        // NullPointerException.
        switch (testType) {
            case "ELASTICITY":

                // The title shows the run's total duration.
                setTitle(carName + " | " + testName + ": " + Helper.formatSeconds(dynoEntry.getDuration()));
                ArrayList<DataPoint> speedDataPoints = new ArrayList<>();
                ArrayList<DataPoint> accDataPoints = new ArrayList<>();
                for (DynoLogEntry dynoLogEntry : dynoLogEntries) {
                    long speed;
                    if (use_miles) {
                        // Each sample's speed is converted to the chosen unit and stored as a
                        // whole number.
                        speed = Helper.msToMPH(dynoLogEntry.getSpeed());
                    } else {
                        speed = Helper.msToKPH(dynoLogEntry.getSpeed());
                    }

                    // The X value is the sample's duration passed through Helper.roundToOneComma;
                    // the Y value is the converted speed.
                    speedDataPoints.add(new DataPoint(Helper.roundToOneComma(dynoLogEntry.getDuration()), speed));

                    accDataPoints.add(new DataPoint(Helper.roundToOneComma(dynoLogEntry.getDuration()), Helper.roundToOneComma(dynoLogEntry.getPositiveAcc())));
                }

                // One point was added per log sample, so the array size matches the sample count.
                LineGraphSeries<DataPoint> speedSeries = new LineGraphSeries<>(speedDataPoints.toArray(new DataPoint[dynoLogEntries.size()]));
                speedSeries.setTitle("Speed");
                graph.addSeries(speedSeries);

                // The X axis spans exactly the series. The Y axis gets 10 units of headroom above
                // the peak, so a top speed of 120 gives a maximum of 130.
                graph.getViewport().setMinX(speedSeries.getLowestValueX());
                graph.getViewport().setMaxX(speedSeries.getHighestValueX());
                graph.getViewport().setMinY(speedSeries.getLowestValueY());
                graph.getViewport().setMaxY(speedSeries.getHighestValueY() + 10);

                LineGraphSeries<DataPoint> accSeries = new LineGraphSeries<>(accDataPoints.toArray(new DataPoint[dynoLogEntries.size()]));
                accSeries.setTitle("Acceleration (m/s)");
                accSeries.setColor(Color.RED);
                // Acceleration is drawn on the second scale, so its small values are not squeezed
                // against the speed axis.
                graph.getSecondScale().addSeries(accSeries);
                graph.getSecondScale().setMinY(0);
                // The scale runs from 0 to one above the peak, so a peak of 3.4 gives a maximum of
                // 4.4.
                graph.getSecondScale().setMaxY(accSeries.getHighestValueY()+1);

                graph.getGridLabelRenderer().setHorizontalAxisTitle("Time (s)");

                break;
            case "DISTANCE":

                setTitle(carName + " | " + testName + ": " + Helper.formatSeconds(dynoEntry.getDuration()));
                ArrayList<DataPoint> distanceDataPoints = new ArrayList<>();

                for (DynoLogEntry dynoLogEntry : dynoLogEntries) {
                    long speed;
                    if(use_miles) {
                        speed = Helper.msToMPH(dynoLogEntry.getSpeed());
                    } else {
                        speed = Helper.msToKPH(dynoLogEntry.getSpeed());
                    }

                    // Here the X axis is distance, not time.
                    distanceDataPoints.add(new DataPoint(Helper.roundToOneComma(dynoLogEntry.getDistance()), speed));
                }

                LineGraphSeries<DataPoint> distanceSeries = new LineGraphSeries<>(distanceDataPoints.toArray(new DataPoint[dynoLogEntries.size()]));
                distanceSeries.setTitle("Speed");
                // The bounds can be read before the series is added, because its points are fixed
                // when it is built.
                graph.getViewport().setMinX(distanceSeries.getLowestValueX());
                graph.getViewport().setMaxX(distanceSeries.getHighestValueX());
                graph.getViewport().setMinY(distanceSeries.getLowestValueY());
                // Unlike the elasticity case, no headroom is added above the top speed.
                graph.getViewport().setMaxY(distanceSeries.getHighestValueY());
                graph.addSeries(distanceSeries);

                graph.getGridLabelRenderer().setHorizontalAxisTitle("Distance");

                break;
            case "POWER":
                // The title shows the run's horsepower followed by the R.string.PS unit text.
                setTitle(carName + " | " + dynoEntry.getHorsepower() + getString(R.string.PS));

                ArrayList<DataPoint> hpDataPoints = new ArrayList<>();

                // The variable was declared in the ELASTICITY case. Java case labels share one
                // switch-block scope, so it is visible here but must be assigned again.
                accDataPoints = new ArrayList<>();

                for (DynoLogEntry dynoLogEntry : dynoLogEntries) {
                    // The Y value is each sample's positive horsepower, plotted against its
                    // rounded duration.
                    hpDataPoints.add(new DataPoint(Helper.roundToOneComma(dynoLogEntry.getDuration()), dynoLogEntry.getPositiveHorsepower()));
                    accDataPoints.add(new DataPoint(Helper.roundToOneComma(dynoLogEntry.getDuration()), Helper.roundToOneComma(dynoLogEntry.getPositiveAcc())));
                }

                LineGraphSeries<DataPoint> hpSeries = new LineGraphSeries<>(hpDataPoints.toArray(new DataPoint[dynoLogEntries.size()]));
                hpSeries.setTitle("Power (" + getString(R.string.PS) + ")");
                graph.getViewport().setMinX(hpSeries.getLowestValueX());
                graph.getViewport().setMaxX(hpSeries.getHighestValueX());
                graph.getViewport().setMinY(hpSeries.getLowestValueY());
                graph.getViewport().setMaxY(hpSeries.getHighestValueY());

                // accSeries is also reused from the ELASTICITY case's declaration.
                accSeries = new LineGraphSeries<>(accDataPoints.toArray(new DataPoint[dynoLogEntries.size()]));
                accSeries.setTitle("Acceleration (m/s)");
                accSeries.setColor(Color.RED);

                graph.addSeries(hpSeries);

                graph.getSecondScale().addSeries(accSeries);
                graph.getSecondScale().setMinY(0);
                // Unlike elasticity, the second scale is fixed to run from 0 to 10.
                graph.getSecondScale().setMaxY(10);

                graph.getGridLabelRenderer().setHorizontalAxisTitle("Time (s)");
                break;
            default:
                setTitle(carName + " | No Graph!");
                // INVISIBLE hides the graph but keeps its space in the layout.
                graph.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataSource.close();
    }
}
