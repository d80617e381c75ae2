package de.lorbenor.dynometer;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import de.lorbenor.dynometer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromTheManifestWithItsTitleAndAnEmptyCarList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Dynometer", activity.getTitle().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.carListView)).getCount());
    }
}
