/*
 * Implemented by the host activity; AddCarDialog calls onFinishAddDialog and EditCarDialog calls
 * onFinishEditDialog.
 */
package de.lorbenor.dynometer.dialogs;

import de.lorbenor.dynometer.db.CarEntry;

public interface CarDialogListener {
    void onFinishEditDialog(CarEntry carEntry);
    void onFinishAddDialog(CarEntry carEntry);
    void onFinishRestoreDialog();
}
