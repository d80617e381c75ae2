/*
 * Robolectric tests drive MainActivity through its options menu, dialogs, context menu and list
 * taps, then check both the visible car list and what DataRepository holds. Each test opens a
 * repository on the test application, seeds cars straight into it, and only then builds the
 * activity so the list shows those rows when it starts. The helpers openDialog, fillCar and ok
 * click a menu item or a dialog's positive button and then idle the main looper, so work posted by
 * the click has run before the asserts. carList, openDialog, ok and contextItem are
 * package-visible so other tests can reuse them.
 */
package de.lorbenor.dynometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbenor.dynometer.activities.DynoActivity;
import de.lorbenor.dynometer.activities.HelpActivity;
import de.lorbenor.dynometer.activities.MainActivity;
import de.lorbenor.dynometer.db.CarEntry;
import de.lorbenor.dynometer.db.DataRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opened anew before each test; the seeding calls go through it before setupActivity, and the
     * asserts read through it to see what the activity stored.
     */
    private DataRepository db;

    @Before
    public void openDatabase() {
        // Built on the same application the activity runs in, so the rows created here are the
        // ones MainActivity lists.
        db = new DataRepository(RuntimeEnvironment.getApplication());
        db.open();
    }

    @Test
    public void startsFromTheManifestWithItsTitleAndAnEmptyCarList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Dynometer", activity.getTitle().toString());
        assertEquals(0, carList(activity).getCount());
    }

    @Test
    public void listsTheStoredCarsWithTheirFigures() {
        db.createCarEntry("Golf", 1300, 0.32, 2.2);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Asks the adapter for row 0 directly with no view to recycle, because the ListView has no
        // child rows until the window is measured and laid out.
        View row = carList(activity).getAdapter().getView(0, null, carList(activity));
        assertEquals("Golf", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // The second line is built from the seeded figures 1300, 0.32 and 2.2.
        assertEquals("Weight: 1300kg, CW: 0.32, A: 2.2",
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // At phone size the ad stand-in leaves the list its room.
        View window = activity.getWindow().getDecorView();
        // Without an exact measure and layout pass the list keeps height 0 and creates no child
        // views, so neither assert below could hold.
        window.measure(View.MeasureSpec.makeMeasureSpec(1050, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1050, 1800);
        assertTrue(carList(activity).getHeight() > 0);
        assertEquals(1, carList(activity).getChildCount());
    }

    @Test
    public void addsACarThroughTheDialogButNotWithoutAName() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = openDialog(activity, R.id.action_add);
        // An empty name keeps the dialog open and stores nothing; the same dialog is then refilled
        // and confirmed with a name.
        fillCar(dialog, "", "1300", "0.32", "2.2");
        assertTrue(dialog.isShowing());
        assertTrue(db.getAllCarEntries().isEmpty());

        fillCar(dialog, "Golf", "1300", "0.32", "2.2");
        assertFalse(dialog.isShowing());
        List<CarEntry> cars = db.getAllCarEntries();
        assertEquals(1, cars.size());
        assertEquals(1300, cars.get(0).getWeight());
        // A delta of 0 asserts the doubles come back exactly as typed.
        assertEquals(0.32, cars.get(0).getCw(), 0);
        assertEquals(2.2, cars.get(0).getA(), 0);
        assertEquals(1, carList(activity).getCount());
    }

    @Test
    public void editOverwritesTheSameCar() {
        db.createCarEntry("Golf", 1300, 0.32, 2.2);
        db.createCarEntry("Polo", 1100, 0.31, 2.0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Position 1 is Polo, the second car created; the looper is idled so the edit dialog is
        // showing before it is fetched.
        activity.onContextItemSelected(contextItem(R.id.edit, 1));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Polo", ((EditText) dialog.findViewById(R.id.nameText)).getText().toString());
        assertEquals("1100", ((EditText) dialog.findViewById(R.id.weightText)).getText().toString());

        fillCar(dialog, "Polo GTI", "1200", "0.3", "2.1");
        List<CarEntry> cars = db.getAllCarEntries();
        // Still two rows, with Golf first and the renamed car second, so editing updated Polo in
        // place instead of adding a car.
        assertEquals(2, cars.size());
        assertEquals("Golf", cars.get(0).getName());
        assertEquals("Polo GTI", cars.get(1).getName());
        assertEquals(1200, cars.get(1).getWeight());
    }

    @Test
    public void deleteRemovesTheCarFromListAndDatabase() {
        db.createCarEntry("Golf", 1300, 0.32, 2.2);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Delete needs no confirmation here: the row and the stored car are gone right after the
        // context item is handled.
        activity.onContextItemSelected(contextItem(R.id.delete, 0));
        assertEquals(0, carList(activity).getCount());
        assertTrue(db.getAllCarEntries().isEmpty());
    }

    @Test
    public void tappingACarOpensItsDynoScreen() {
        db.createCarEntry("Golf", 1300, 0.32, 2.2);
        db.createCarEntry("Polo", 1100, 0.31, 2.0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = carList(activity);
        // Clicks position 1 with an id argument of 0; the expected extra is the id of the
        // repository's second entry, not that argument.
        list.performItemClick(null, 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(db.getAllCarEntries().get(1).getId(), started.getLongExtra("CarId", -1));
    }

    @Test
    public void aboutShowsNameAndVersionUntilOk() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = openDialog(activity, R.id.action_about);
        assertEquals("Dynometer 1.0",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ok(dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void helpOpensWithItsText() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The help screen is built from the very intent MainActivity started, so its extras reach
        // it as in the app.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        assertEquals(activity.getString(R.string.help_text),
                ((TextView) help.findViewById(R.id.helpText)).getText().toString());
    }

    @Test
    public void restoreBringsBackTheBackedUpCars() {
        db.createCarEntry("Golf", 1300, 0.32, 2.2);
        db.createCarEntry("Polo", 1100, 0.31, 2.0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The backup is written only after the confirm dialog's OK.
        ok(openDialog(activity, R.id.action_backup));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backup saved"));

        activity.onContextItemSelected(contextItem(R.id.delete, 0));
        fillCar(openDialog(activity, R.id.action_add), "Fiesta", "1000", "0.33", "2.0");
        // After deleting Golf and adding Fiesta the list reads Polo, Fiesta, so the data now
        // differs from the backup.
        assertEquals("Polo", carName(activity, 0));
        assertEquals("Fiesta", carName(activity, 1));

        ok(openDialog(activity, R.id.action_restore));
        // Restore replaces the current rows with the backup: Fiesta is gone and Golf is back
        // before Polo.
        assertEquals(2, carList(activity).getCount());
        assertEquals("Golf", carName(activity, 0));
        assertEquals("Polo", carName(activity, 1));

        // Adding after a restore still works: the new car becomes the third row and the third
        // stored entry.
        fillCar(openDialog(activity, R.id.action_add), "Fiesta", "1000", "0.33", "2.0");
        assertEquals("Fiesta", carName(activity, 2));
        assertEquals(3, db.getAllCarEntries().size());
    }

    @Test
    public void restoreWithoutABackupLeavesTheData() {
        db.createCarEntry("Golf", 1300, 0.32, 2.2);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // No backup was made in this test, so restore reports it and the list and database keep
        // Golf.
        ok(openDialog(activity, R.id.action_restore));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No backup found"));
        assertEquals("Golf", carName(activity, 0));
        assertEquals(1, db.getAllCarEntries().size());
    }

    static ListView carList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.carListView);
    }

    private static String carName(MainActivity activity, int position) {
        // Pulls the name out of the list item's string form: an item printing as {CarEntry=Golf,
        // x=y} yields Golf, since the match stops at the first comma or closing brace.
        return carList(activity).getItemAtPosition(position).toString().replaceAll(".*CarEntry=([^,}]*).*", "$1");
    }

    static AlertDialog openDialog(MainActivity activity, int menuId) {
        // The looper is idled before fetching because the dialog is only shown once the click's
        // posted work has run.
        shadowOf(activity).clickMenuItem(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fillCar(AlertDialog dialog, String name, String weight, String cw, String a) {
        ((EditText) dialog.findViewById(R.id.nameText)).setText(name);
        ((EditText) dialog.findViewById(R.id.weightText)).setText(weight);
        ((EditText) dialog.findViewById(R.id.cwText)).setText(cw);
        ((EditText) dialog.findViewById(R.id.aText)).setText(a);
        ok(dialog);
    }

    static void ok(AlertDialog dialog) {
        // getButton returns the button only for a dialog that is showing; idling afterwards lets
        // the click's effects land before the caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MenuItem contextItem(int id, final int position) {
        // The activity reads the chosen row from the item's menu info, so the item returns
        // AdapterContextMenuInfo with the given position, no target view and id 0.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }
}
