/*
 * Shared, mutable sensor state. Callers write the GPS and OBD speeds, accelerations, accelerometer
 * Z and the fix flag into the public fields. predictAccDistanceSpeed then dead-reckons speed and
 * distance between measurements. calculateHorsepower combines a run's distance and time, the
 * latest predicted speed and the car's drag values into a power estimate. The expected order is:
 * write fresh readings and set newDataAvailable, call predict repeatedly, then read predictedSpeed
 * or compute power.
 */
package de.lorbenor.dynometer.db;

import android.location.Location;
import android.util.Log;

import de.lorbenor.dynometer.helper.Helper;
import de.lorbenor.dynometer.xml.TestEntry;

import java.util.Calendar;

public class SensorData {

    public static final String LOG_TAG = SensorData.class.getSimpleName();
    public static final double kwToHp = 1.36;

    public Location actGpsLocation;
    public Location lastGpsLocation;
    public double actSpeedUpdateTime;
    public double lastSpeedUpdateTime;
    public double deltaGpsSpeedUpdateTime;
    public double deltaObdSpeedUpdateTime;
    public double deltaSpeedUpdateTime;
    public double lastGpsSpeed;
    public double actGpsSpeed;
    public long actGpsUpdateTime;
    public long lastGpsUpdateTime;
    public double lastObdSpeed;
    public double actObdSpeed;
    public long actObdUpdateTime;
    public long lastObdUpdateTime;
    public double lastPredictedDistance = 0;
    public double predictedDistance = 0;
    public double predictedDistanceDelta = 0;
    public double predictedAcc = 0;
    public double predictedSpeed = 0;
    /**
     * Set by whoever writes fresh readings; predict consumes it once and clears it.
     */
    public boolean newDataAvailable = false;
    public long avgSmoothing = 10;
    public double expSmoothingAlpha = 0.8;

    public double actGpsAcceleration = 0;
    public double actGpsDistance = 0;
    /**
     * Volatile so that a write on one thread is visible to readers on others; while false, GPS
     * acceleration counts as 0.
     */
    public volatile boolean hasGpsFix = false;
    public double actObdAcceleration = 0;
    public double actAccSensorZ = 0;

    /**
     * Each call advances the prediction by the wall-clock time since the previous call.
     */
    public void predictAccDistanceSpeed(boolean use_obd, String predictMethod) {


        // A fresh measurement resets the integration to measured speed and GPS distance, so drift
        // only builds up between updates.
        if (newDataAvailable) {

            if (use_obd) predictedSpeed = actObdSpeed;
            else predictedSpeed = actGpsSpeed;
            predictedDistance = actGpsDistance;
            newDataAvailable = false;
        }

        actSpeedUpdateTime = Calendar.getInstance().getTimeInMillis();
        // On the first call the delta is 0, so there is no jump from the epoch.
        if (lastSpeedUpdateTime == 0) lastSpeedUpdateTime = actSpeedUpdateTime;
        // Milliseconds to seconds, e.g. 250 ms gives 0.25.
        deltaSpeedUpdateTime = (actSpeedUpdateTime - lastSpeedUpdateTime) / 1000;
        if (Double.isNaN(lastSpeedUpdateTime)) lastSpeedUpdateTime = actSpeedUpdateTime;


        // An unknown method string leaves predictedAcc at its previous value.
        if (predictMethod.equals("acc")) predictedAcc = actAccSensorZ;

        if (predictMethod.equals("delta")) predictedAcc = getDeltaAcc(use_obd);

        // Fusion uses the accelerometer at standstill and averages both sources when |Z| > 1 (Z=2,
        // delta=1 gives 1.5); otherwise it keeps the delta value.
        if (predictMethod.equals("fusion")) {

            predictedAcc = getDeltaAcc(use_obd);

            //If car stands still or we start accelerating use accelerometer
            if (predictedSpeed == 0) predictedAcc = actAccSensorZ;
                //Otherwise use both values averaged
            else if (Math.abs(actAccSensorZ) > 1) predictedAcc = (actAccSensorZ + getDeltaAcc(use_obd)) / 2;
        }

        //predictedVelocity
        predictedSpeed += predictedAcc * deltaSpeedUpdateTime;

        //predictedDistance & predictedDistanceDelta
        predictedDistance += predictedSpeed * deltaSpeedUpdateTime;
        // Distance uses the already-updated speed, e.g. speed 10, acc 2, dt 0.5 gives speed 11 and
        // a distance step of 5.5.
        predictedDistanceDelta = predictedDistance - lastPredictedDistance;


        // Clamped after integrating, so the clamp affects only the next step.
        if (predictedSpeed < 0.55) predictedSpeed = 0;
        if (predictedSpeed > 277.5) predictedSpeed = 277.5;

        // Saved for the next call's delta and time difference.
        lastPredictedDistance = predictedDistance;
        lastSpeedUpdateTime = actSpeedUpdateTime;

        Log.d(LOG_TAG, String.format("Acc: %1$s, Soeed: %2$s, Distance: %3$s",predictedAcc, predictedSpeed, predictedDistance));
    }

    /**
     * Takes OBD acceleration when OBD is used, and otherwise takes GPS acceleration only while
     * there is a fix.
     */
    private double getDeltaAcc(boolean use_obd){

            if(use_obd) return actObdAcceleration;
            else if (!hasGpsFix) return 0;
            else return actGpsAcceleration;
    }

    private double getDeltaAccUpdateTime(boolean use_obd){

        if(use_obd) return deltaObdSpeedUpdateTime;
        else return deltaGpsSpeedUpdateTime;
    }

    /**
     * Returns 0 for runs shorter than 0.5 s, for a NaN speed, or when any exception is caught.
     */
    public double calculateHorsepower(TestEntry test, CarEntry car, DynoEntry dyno)
    {
        double result = 0;
        if (dyno.getDuration() < 0.5 || Double.isNaN(predictedSpeed)) return result;

        try {


            double  airDensity= 1.2,
                    airResistance,
                    rollingResistance,
                    roadSlope,
                    accSwing = 1.07,
                    fAcc,
                    X = 0,
                    F_FW,
                    P;

            double s = dyno.getDistance();

            double v1 = test.getStartSpeed();
            double t = dyno.getDuration();
            // Constant acceleration from s = v1·t + a·t²/2, e.g. s=100, v1=0, t=10 gives a=2.
            double a = 2.0 * (s - v1 * t) / Math.pow(t, 2);

            double cw = car.getCw();
            double A = car.getA();

            //fAir
            double v2 = predictedSpeed;
            // Drag force, 0.5·ρ·cw·A·v², evaluated at the predicted final speed.
            airResistance = (airDensity / 2.0) * cw * A * Math.pow(v2, 2.0);

            double massKg =  (car.getWeight());

            //µr
            rollingResistance = 0.013;
            // A slope angle of 0 makes the slope force 0 and the cosine factor 1, so the road is
            // treated as flat.
            double beta = (0 * Math.PI / 180);
            rollingResistance = (massKg * 9.81) * rollingResistance * Math.cos(beta);

            roadSlope = (massKg * 9.81) * Math.sin(beta);

            fAcc = (accSwing * massKg * a);

            F_FW = ((airResistance + rollingResistance + roadSlope + fAcc) );

            // Work is force times distance; dividing by t gives watts, and /1000 gives kW, which
            // Helper converts to horsepower.
            X= F_FW * s;

            P=(X / t) / 1000;

            result = Helper.kwToHp(P);


        }catch (Exception ex)
        {
            Log.e(LOG_TAG, "Exception occurred while power calculation: " + ex);
        }

        return result;
    }
}
