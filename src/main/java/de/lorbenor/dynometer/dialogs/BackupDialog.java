/*
 * Asks the user to confirm, then on OK copies one file onto another and reports the outcome in a
 * long toast. Here it copies the database to a fixed file on external storage; RestoreDialog
 * overrides the question and copyFiles, so both dialogs share this one OK handler.
 */
package de.lorbenor.dynometer.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import de.lorbenor.dynometer.db.DataRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks to confirm, then copies the app's database to a backup file on external storage.
 */
public class BackupDialog extends DialogFragment {

    /**
     * A fixed name in the root of external storage, so each backup replaces the previous one.
     */
    private static final String BACKUP_FILE = "dynometer_backup.db";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setMessage(getQuestion())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Both paths are built on each click, so the dialog keeps no state of its
                        // own.
                        File database = getActivity().getDatabasePath(DataRepository.DB_NAME);
                        File backup = new File(Environment.getExternalStorageDirectory(), BACKUP_FILE);
                        String message;
                        try {
                            message = copyFiles(database, backup);
                        } catch (IOException e) {
                            // An IOException becomes a toast instead of a crash; a null exception
                            // message shows as "Failed: null".
                            message = "Failed: " + e.getMessage();
                        }
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    /**
     * Package-private so RestoreDialog can ask a different question.
     */
    String getQuestion() {
        return "Back up all cars and runs?";
    }

    /**
     * Copies the database to the backup and returns what to tell the user.
     */
    String copyFiles(File database, File backup) throws IOException {
        copy(database, backup);
        return "Backup saved to " + backup;
    }

    static void copy(File from, File to) throws IOException {
        // FileOutputStream creates or truncates the target, so it ends up an exact copy of the
        // source; both streams close even if a read or write fails.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
        }
    }
}
