/*
 * Holds one logged sample of a dyno run: elapsed duration, distance, speed, horsepower and
 * acceleration, tied to its run by dynoid. It is a plain value holder, plus two accessors that
 * clamp negative readings.
 */
package de.lorbenor.dynometer.db;

public class DynoLogEntry {

    private long id;
    private double duration;
    private double distance;
    private double speed;
    private long horsepower;
    private double acc;

    /**
     * Links the sample to its run; stored as given, with no check.
     */
    private long dynoid;
    public DynoLogEntry(long id, double duration, double distance, double speed, long horsepower, double acc, long dynoid) {
        this.id = id;
        this.duration = duration;
        this.distance = distance;
        this.speed = speed;
        this.horsepower = horsepower;
        this.acc = acc;
        this.dynoid = dynoid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDynoId() {
        return dynoid;
    }

    public void setDynoId(long id) {
        this.dynoid = id;
    }

    public double getDuration() {
        return this.duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getDistance() {
        return this.distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getSpeed() {
        return this.speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public long getHorsepower() {
        return this.horsepower;
    }

    public void setHorsepower(long horsepower) {
        this.horsepower = horsepower;
    }

    public double getAcc() {
        return this.acc;
    }

    public void setAcc(double acc) {
        this.acc = acc;
    }

    /**
     * Clamps zero or negative power to 0 and widens to double, e.g. -12 gives 0.0 and 85 gives
     * 85.0.
     */
    public double getPositiveHorsepower() { return (this.horsepower <= 0) ? 0 : this.horsepower; }
    /**
     * Same clamp for acceleration: -0.4 gives 0.0, and 1.2 stays 1.2.
     */
    public double getPositiveAcc() { return (this.acc <=0) ? 0 : this.acc; }
}
