/*
 * Lifecycle states of a dyno run; DynoEntry compares its state string against FINISHED.name().
 */
package de.lorbenor.dynometer.db;

public enum DynoState {
    SELECTED,
    STARTED,
    FINISHED,
    ABORTED
}
