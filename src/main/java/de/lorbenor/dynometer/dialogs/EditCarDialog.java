/*
 * Shows the car form prefilled from the arguments Id, Name, Weight, Cw and A. On OK it rebuilds a
 * CarEntry that keeps the original Id and passes it to onFinishEditDialog. As in the add dialog,
 * the OK handler is installed in onResume so that failed input keeps the dialog open.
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

public class EditCarDialog extends DialogFragment {

    LayoutInflater inflater;
    View view;
    /**
     * Kept from the arguments so the edited entry keeps its identity.
     */
    long id;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_car, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.action_edit_car);

        // Arguments must be present; Bundle returns 0 or null for missing keys.
        id = getArguments().getLong("Id");
        ((EditText) view.findViewById(R.id.nameText)).setText(getArguments().getString("Name"));
        ((EditText) view.findViewById(R.id.weightText)).setText(Long.toString(getArguments().getLong("Weight")));
        ((EditText) view.findViewById(R.id.cwText)).setText(Double.toString(getArguments().getDouble("Cw")));
        ((EditText) view.findViewById(R.id.aText)).setText(Double.toString(getArguments().getDouble("A")));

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

        AlertDialog d = (AlertDialog) getDialog();
        // The button is only available after the dialog is shown.
        Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dismiss once everything is OK.
                CarEntry entry;

                try {
                    String name = ((EditText) view.findViewById(R.id.nameText)).getText().toString();
                    String weight = ((EditText) view.findViewById(R.id.weightText)).getText().toString();
                    String cw = ((EditText) view.findViewById(R.id.cwText)).getText().toString();
                    String a = ((EditText) view.findViewById(R.id.aText)).getText().toString();

                    // An empty weight fails later in Long.parseLong and is caught; unlike adding,
                    // zero values are accepted.
                    if (name.isEmpty() || cw.isEmpty() || a.isEmpty())
                        throw new IllegalArgumentException("Some fields have not been filled out correctly!");

                    // Parse errors for weight, cw or A are caught below and keep the dialog open.
                    entry = new CarEntry(id, name, Long.parseLong(weight), Double.parseDouble(cw), Double.parseDouble(a));
                } catch (Exception ex) {
                    return;
                }

                // The activity must implement CarDialogListener, or this cast throws
                // ClassCastException.
                CarDialogListener listener = (CarDialogListener) getActivity();
                listener.onFinishEditDialog(entry);
                getDialog().dismiss();
            }
        });
    }
}
