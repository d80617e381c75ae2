/*
 * Collects a new car's name, weight, cw and A, and hands a CarEntry with id 0 to the host activity
 * through CarDialogListener. The OK handler is attached in onResume, replacing the builder's
 * default, so a click does not auto-dismiss. Invalid input leaves the dialog open without a
 * message.
 */
package de.lorbenor.dynometer.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.lorbenor.dynometer.R;
import de.lorbenor.dynometer.db.CarEntry;

public class AddCarDialog extends DialogFragment {

    LayoutInflater inflater;
    /**
     * Inflated in onCreateDialog and read later by the click handler.
     */
    View view;

    /**
     * The null parent is deliberate for dialog content, hence the suppressed lint warning.
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_car, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.action_new_car);

        // Null listener here; onResume installs the real handler.
        builder
                .setView(view)
                .setPositiveButton("OK", null);
        builder
                .setView(view)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Buttons exist only once the dialog is shown, which is why this runs in onResume.
        AlertDialog d = (AlertDialog) getDialog();
        Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss once everything is OK.
                CarEntry entry;

                // Empty or non-numeric fields throw on parse and are caught; zero values throw
                // explicitly, e.g. weight "0" keeps the dialog open.
                try {
                    String name = ((EditText) view.findViewById(R.id.nameText)).getText().toString();
                    long weight = Long.parseLong(((EditText) view.findViewById(R.id.weightText)).getText().toString());
                    double cw = Double.parseDouble(((EditText) view.findViewById(R.id.cwText)).getText().toString());
                    double a = Double.parseDouble(((EditText) view.findViewById(R.id.aText)).getText().toString());
                    // Built before the zero check, but dropped if that check throws.
                    entry = new CarEntry(0, name, weight, cw, a);

                    if (name.isEmpty() || weight == 0 || cw == 0 || a == 0) throw new IllegalArgumentException("Some fields have not been filled out correctly!");
                } catch (Exception ex) {
                    return;
                }

                // The activity must implement CarDialogListener, or this cast throws
                // ClassCastException.
                CarDialogListener listener = (CarDialogListener) getActivity();
                listener.onFinishAddDialog(entry);
                getDialog().dismiss();
            }
        });
    }
}
