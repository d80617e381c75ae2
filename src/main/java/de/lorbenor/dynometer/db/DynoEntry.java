/*
 * Holds one dyno run: its identity, owning car and test, measured duration, distance, top speed
 * and power, plus its type and state strings. getValue turns these into a short result text whose
 * format depends on the type. The constructor leaves date, useMiles and context unset, so they
 * must come through setters. getValue needs context set before it runs on a POWER entry.
 */
package de.lorbenor.dynometer.db;

import android.content.Context;

import de.lorbenor.dynometer.R;
import de.lorbenor.dynometer.helper.Helper;

public class DynoEntry {

    private long id;
    private String name;
    private String date;
    private double duration;
    private double distance;
    private double vmax;
    private long horsepower;
    private String type;
    private String state;

    private long carid;
    private String testid;

    /**
     * Boxed so that "never set" stays null; getValue treats null as km/h.
     */
    private Boolean useMiles;

    /**
     * Read only by getValue, to fetch the PS unit string for POWER results; getValue on such an
     * entry fails with a NullPointerException until setContext has been called.
     */
    private Context context;

    public DynoEntry(long id, String name, String type, String state,
                     double duration, double distance, double vmax,
                     long horsepower, long carid, String testid) {
        this.id = id;
        this.name  = name;
        this.type = type;
        this.state = state;
        this.duration = duration;
        this.distance = distance;
        this.vmax = vmax;
        this.horsepower = horsepower;
        this.carid = carid;
        this.testid = testid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCarId() {
        return carid;
    }

    public void setCarId(long id) {
        this.carid = id;
    }

    public String getTestId() {
        return testid;
    }

    public void setTestId(String id) {
        this.testid = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getVmax() {
        return vmax;
    }

    public void setVmax(double vmax) {
        this.vmax = vmax;
    }

    /**
     * Unboxes useMiles, so calling this before setUseMiles throws a NullPointerException.
     */
    public boolean getUseMiles() {
        return useMiles;
    }

    public void setUseMiles(boolean useMiles) {
        this.useMiles = useMiles;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getHorsepower() {
        return horsepower;
    }

    public void setHorsepower(long horsepower) {
        this.horsepower = horsepower;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        // String conversion yields the name alone, not the result text.
        return getName();
    }

    /**
     * Result text per type: POWER gives horsepower with unit and duration, ELASTICITY the duration
     * only, VMAX the converted top speed with unit, and DISTANCE the duration with either speed or
     * distance. Any other type returns an empty string.
     */
    public String getValue()
    {
        //Build the result string for the test type
        String s = "";
        double speedMulti = Helper.msToKPH;
        String speedUnit = "km/h";
        if (useMiles != null && useMiles)
        {
            speedMulti = Helper.msToMPH;
            speedUnit = "mph";
        }

        // Converted once up front, although only VMAX and finished DISTANCE results use it; the
        // conversion factor is the one chosen just above.
        long speed = Helper.doubleToLong(getVmax() * speedMulti);

        // A switch on a null String throws a NullPointerException, so type must be set.
        switch (type)
        {
            case "POWER":
                s = getHorsepower() + context.getString(R.string.PS) +", " + Helper.formatSeconds(getDuration());
                break;
            case "ELASTICITY":
                s = Helper.formatSeconds(getDuration());
                break;
            case "VMAX":
                s = speed + speedUnit ;
                break;
            case "DISTANCE":
                // A finished distance run reports time at the final speed, and an unfinished one
                // reports time with the distance reached so far. state must be non-null here.
                if(getState().equals(DynoState.FINISHED.name()))
                    s = Helper.formatSeconds(getDuration()) + " @ " + speed + speedUnit;
                else
                    s = Helper.formatSeconds(getDuration()) + " @ " + Helper.formatMeter(getDistance());
                break;
        }

        return s;
    }
}
