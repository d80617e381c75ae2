package de.lorbenor.dynometer.dialogs;

import java.io.File;
import java.io.IOException;

/**
 * Asks to confirm, then copies the backup back over the app's database and has the activity
 * show the restored data.
 */
public class RestoreDialog extends BackupDialog {

    @Override
    String getQuestion() {
        return "Replace all cars and runs with the backup?";
    }

    @Override
    String copyFiles(File database, File backup) throws IOException {
        if (!backup.exists()) return "No backup found at " + backup;
        copy(backup, database);
        ((CarDialogListener) getActivity()).onFinishRestoreDialog();
        return "Backup restored";
    }
}
