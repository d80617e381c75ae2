/*
 * Holds one test definition read from XML (type, speed range, target distance) together with the
 * run state of its measurement: start time, start distance and the linked DynoEntry. updateDyno is
 * called with each sensor sample; the first call while startTime is 0 fixes the start, and every
 * call writes elapsed duration and covered distance into the DynoEntry. For ELASTICITY and POWER
 * tests, start and end are corrected by extrapolating with the current acceleration when the speed
 * has already passed the threshold. Type must be set before getName or updateDyno, and dynoEntry
 * before updateDyno.
 */
package de.lorbenor.dynometer.xml;

import de.lorbenor.dynometer.db.DynoEntry;
import de.lorbenor.dynometer.db.DynoState;
import de.lorbenor.dynometer.db.SensorData;
import de.lorbenor.dynometer.helper.Helper;

import java.util.Calendar;

public class TestEntry {

    private String id;
    private String name;
    private double startSpeed;
    private double endSpeed;
    private double startDistance;

    private String type;

    private DynoEntry dynoEntry;

    /**
     * 0 means no run has started; setting it back to 0 makes the next updateDyno start over.
     */
    private long startTime = 0L;
    private double endDistance;

    /**
     * Selects mph instead of km/h, only for the speed range text.
     */
    private boolean useMiles = false;

    public TestEntry() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        String appendix = "";
        // The switch requires type to be set. With speeds of 25 and 50 m/s shown in km/h, an
        // ELASTICITY test is named 90-180 and a POWER test gets its name in front, as in name
        // 90-180; other types use the name alone.
        switch (getType()){
            case "ELASTICITY":
                appendix = getStartToEndSpeed();
                break;
            case "POWER":
                appendix = getStartToEndSpeed();
                appendix = name + " " + appendix;
                break;
            default:
                appendix = name;
                break;
        }
        return appendix;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getStartSpeed() {
        return startSpeed;
    }

    public void setStartSpeed(double startSpeed) {
        this.startSpeed = startSpeed;
    }

    public double getEndSpeed() {
        return endSpeed;
    }

    public void setEndSpeed(double endSpeed) {
        this.endSpeed = endSpeed;
    }

    public double getStartDistance() {
        return startDistance;
    }

    public void setStartDistance(double startDistance) {
        this.startDistance = startDistance;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public DynoEntry getDynoEntry() {
        return dynoEntry;
    }

    public void setDynoEntry(DynoEntry dynoEntry) {
        this.dynoEntry = dynoEntry;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public double getEndDistance() {
        return endDistance;
    }

    public void setEndDistance(double endDistance) {
        this.endDistance = endDistance;
    }

    public boolean getUseMiles() {
        return useMiles;
    }

    public void setUseMiles(boolean useMiles) {
        this.useMiles = useMiles;
    }

    public void updateDyno(long actTime, SensorData sensorData){
        if (getStartTime() == 0){
            double startTimeDiff = 0;
            if ((getType().equals(TestType.ELASTICITY.name()) || getType().equals(TestType.POWER.name()))){
                // If the speed is already above the start speed, the crossing is back-dated: at 12
                // m/s with start speed 10 and acceleration 4 it lies 0.5 s ago, so the start time
                // is set 500 ms before now.
                if (sensorData.predictedSpeed > getStartSpeed() && sensorData.predictedAcc != 0) {
                    double speedDiff = sensorData.predictedSpeed  - getStartSpeed();
                    startTimeDiff = speedDiff / sensorData.predictedAcc;
                }
            }

            // The start is taken from the current wall-clock time in milliseconds, and actTime is
            // measured against it below.
            setStartTime(Helper.doubleToLong(Calendar.getInstance().getTimeInMillis() - (startTimeDiff * 1000)));
            setStartDistance(sensorData.predictedDistance);
        }

        double elapsedTime =  (actTime - getStartTime()) / 1000.0;
        dynoEntry.setDuration(elapsedTime);
        // Distance is the predicted distance covered since the recorded start.
        dynoEntry.setDistance(sensorData.predictedDistance - getStartDistance());

        if ((getType().equals(TestType.ELASTICITY.name()) || getType().equals(TestType.POWER.name()))){
            // Overshoot past the end speed is removed from the duration: at 31 m/s with end speed
            // 30 and acceleration 2, 0.5 s is subtracted.
            if (sensorData.predictedSpeed > getEndSpeed() && sensorData.predictedAcc != 0){
                double speedDiff = sensorData.predictedSpeed - getEndSpeed();
                double timeDiff = speedDiff / sensorData.predictedAcc;
                dynoEntry.setDuration(elapsedTime - timeDiff);
            }
        }
    }

    @Override
    public String toString() {
        // A selected entry shows READY instead of its value; without a linked DynoEntry the text
        // is empty.
        if (dynoEntry != null){
            if (dynoEntry.getState().equals(DynoState.SELECTED.name())){
                return "READY";
            }else{
                return dynoEntry.getValue();
            }
        }else {
            return "";
        }
    }

    /**
     * Speeds are held in m/s and rounded to whole units, so 25 and 50 give 90-180 in km/h or
     * 56-112 in mph.
     */
    public String getStartToEndSpeed(){
        return (useMiles) ? (Helper.msToMPH(startSpeed) + "-" + Helper.msToMPH(endSpeed)) :  (Helper.msToKPH(startSpeed) + "-" + Helper.msToKPH(endSpeed)) ;
    }
}
