/*
 * Shows the app name and its installed version name in a dialog with a single OK button that only
 * closes it.
 */
package de.lorbenor.dynometer.dialogs;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import de.lorbenor.dynometer.R;

public class AboutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version;
        try {
            // Looks up this app's own package by name; the catch only covers a lookup that finds
            // nothing.
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The dialog still opens, with "?" where the version would be.
            version = "?";
        }
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.app_name) + " " + version)
                .setPositiveButton("OK", null)
                .create();
    }
}
