/*
 * Checks the run history list and the run plot. Runs are written straight into the database; the
 * history screen is opened either by a long press on the dyno screen's test row or from an intent
 * built by hand, and the plot by a click on a history row. Titles, list rows and graph series are
 * then compared as text, with the plot's title carried in the graph's tag.
 */
package de.lorbenor.dynometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import de.lorbenor.dynometer.activities.DynoHistoryActivity;
import de.lorbenor.dynometer.activities.DynoPlotActivity;
import de.lorbenor.dynometer.db.CarEntry;
import de.lorbenor.dynometer.db.DataRepository;
import de.lorbenor.dynometer.db.DynoEntry;

import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryPlotTest {

    private DataRepository db;
    private CarEntry car;

    @Before
    public void storeCar() {
        db = new DataRepository(RuntimeEnvironment.getApplication());
        db.open();
        db.createCarEntry("Golf", 1300, 0.32, 2.2);
        car = db.getAllCarEntries().get(0);
    }

    /**
     * The long press makes the dyno screen start the history activity, and the captured intent
     * builds it, so its extras come from the dyno screen.
     */
    private DynoHistoryActivity openHistory(String testName) {
        DynoScreen screen = new DynoScreen(car.getId());
        ListView tests = screen.testList();
        for (int i = 0; i < tests.getCount(); i++) {
            if (screen.test(testName) == tests.getItemAtPosition(i)) {
                tests.getOnItemLongClickListener().onItemLongClick(tests, null, i, 0);
            }
        }
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        return Robolectric.buildActivity(DynoHistoryActivity.class, intent).setup().get();
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void historyListsTheCarsRunsOfThatTestWithTheirAverageTime() {
        // Two 80-120 runs of 4.0 and 6.0 s and one 0-100 run of 9.0 s; only the 80-120 runs are
        // listed, and their average is (4.0 + 6.0) / 2 = 5.0 s.
        db.createDynoEntry("80-120", "ELASTICITY", "FINISHED", 4.0, 0, 0, 0, car.getId(), "80-120");
        db.createDynoEntry("0-100", "ELASTICITY", "FINISHED", 9.0, 0, 0, 0, car.getId(), "0-100");
        db.createDynoEntry("80-120", "ELASTICITY", "FINISHED", 6.0, 0, 0, 0, car.getId(), "80-120");
        DynoHistoryActivity history = openHistory("80-120");

        assertEquals("Golf | 80-120: 5.0s", history.getTitle().toString());
        ListView runs = (ListView) history.findViewById(R.id.dynoListView);
        assertEquals(2, runs.getCount());
        // Rows in creation order, each showing time, then name.
        assertEquals("4.0s | 80-120", row(runs, 0));
        assertEquals("6.0s | 80-120", row(runs, 1));
    }

    @Test
    public void deletingARunWorksTheAverageOutAgain() {
        db.createDynoEntry("100 m", "DISTANCE", "FINISHED", 7.0, 101, 30, 0, car.getId(), "distance_100");
        db.createDynoEntry("100 m", "DISTANCE", "FINISHED", 9.0, 102, 25, 0, car.getId(), "distance_100");
        DynoHistoryActivity history = openHistory("100 m");
        assertEquals("Golf | 100 m: 8.0s", history.getTitle().toString());

        // Deletes the first row, the 7.0 s run, so the average goes from (7.0 + 9.0) / 2 = 8.0 to
        // 9.0.
        history.onContextItemSelected(MainActivityTest.contextItem(R.id.delete, 0));
        assertEquals("Golf | 100 m: 9.0s", history.getTitle().toString());
        assertEquals(1, db.getAllDynoEntries(car, "distance_100").size());
    }

    private GraphView plot(String testName, String type, long horsepower) {
        // Stored under test id "t" with duration 2.0, distance 40 and vmax 30.
        DynoEntry run = db.createDynoEntry(testName, type, "FINISHED", 2.0, 40, 30, horsepower, car.getId(), "t");
        // Two log rows: at 1.0 s, 15 m, 25 m/s, half the horsepower and acceleration 3.0; at 2.0
        // s, 40 m, 30 m/s, full horsepower and acceleration -1.0.
        db.createDynoLogEntry(1.0, 15, 25, horsepower / 2, 3.0, run.getId());
        db.createDynoLogEntry(2.0, 40, 30, horsepower, -1.0, run.getId());
        DynoHistoryActivity history = Robolectric.buildActivity(DynoHistoryActivity.class, new Intent()
                .putExtra("CarId", car.getId()).putExtra("TestId", "t")
                .putExtra("TestName", testName).putExtra("TestType", type)).setup().get();
        ListView runs = (ListView) history.findViewById(R.id.dynoListView);
        // Each call adds another run under test id "t", so the last row is the run just created.
        runs.performItemClick(null, runs.getCount() - 1, 0);
        Intent intent = shadowOf(history).getNextStartedActivity();
        DynoPlotActivity plot = Robolectric.buildActivity(DynoPlotActivity.class, intent).setup().get();
        GraphView graph = (GraphView) plot.findViewById(R.id.graph);
        // Lets the test check the plot's title through the returned graph alone.
        graph.setTag(plot.getTitle().toString());
        return graph;
    }

    private static String points(Series<?> series) {
        StringBuilder text = new StringBuilder(series.getTitle() + ":");
        // Walks all points from the lowest to the highest x, appending "x/y" pairs after the
        // series title.
        Iterator<? extends DataPointInterface> points = series.getValues(series.getLowestValueX(), series.getHighestValueX());
        while (points.hasNext()) {
            DataPointInterface point = points.next();
            text.append(" ").append(point.getX()).append("/").append(point.getY());
        }
        return text.toString();
    }

    @Test
    public void plotShowsWhatTheRunsTypeMeasures() {
        GraphView elasticity = plot("80-120", "ELASTICITY", 0);
        assertEquals("Golf | 80-120: 2.0s", elasticity.getTag());
        // Elasticity plots speed in km/h over time: 25 and 30 m/s become 90 and 108.
        assertEquals("Speed: 1.0/90.0 2.0/108.0", points(elasticity.getSeries().get(0)));
        Series<?> acc = elasticity.getSecondScale().getSeries().get(0);
        // The acceleration of -1.0 comes out as 0.0 on the red second scale, whose top is 4.
        assertEquals("Acceleration (m/s): 1.0/3.0 2.0/0.0", points(acc));
        assertEquals(Color.RED, acc.getColor());
        assertEquals(4, elasticity.getSecondScale().getMaxY(false), 0);

        GraphView distance = plot("100 m", "DISTANCE", 0);
        // Distance runs plot the same speeds against distance, with the viewport spanning exactly
        // 15 to 40 m.
        assertEquals("Speed: 15.0/90.0 40.0/108.0", points(distance.getSeries().get(0)));
        assertEquals(15, distance.getViewport().getMinX(false), 0);
        assertEquals(40, distance.getViewport().getMaxX(false), 0);

        GraphView power = plot("Power 60-160", "POWER", 120);
        // Power runs put the horsepower in the title and plot 60 then 120 PS against time.
        assertEquals("Golf | 120PS", power.getTag());
        assertEquals("Power (PS): 1.0/60.0 2.0/120.0", points(power.getSeries().get(0)));
        assertEquals(10, power.getSecondScale().getMaxY(false), 0);

        GraphView topSpeed = plot("Top speed", "VMAX", 0);
        // Top-speed runs get no graph: the view is hidden and holds no series.
        assertEquals("Golf | No Graph!", topSpeed.getTag());
        assertEquals(View.INVISIBLE, topSpeed.getVisibility());
        assertEquals(0, topSpeed.getSeries().size());
    }
}
