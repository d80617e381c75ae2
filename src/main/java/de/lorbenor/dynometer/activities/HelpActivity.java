/*
 * Shows the static help layout and installs its toolbar as the action bar, with no other
 * behaviour.
 */
package de.lorbenor.dynometer.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import de.lorbenor.dynometer.R;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // The toolbar comes from the layout set on the line before, so this call must follow
        // setContentView.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
