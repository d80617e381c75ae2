/*
 * Static unit conversions, rounding and formatting helpers, plus two smoothing filters that keep
 * state and a permission request. The m/s to km/h or mph conversions round through doubleToLong,
 * so callers get whole numbers, while the reverse conversions return unrounded doubles.
 * exponentialSmoothing and averageSmoothing keep their history in instance fields, so each Helper
 * object is one independent filter and must be reused across samples for the smoothing to take
 * effect.
 */
package de.lorbenor.dynometer.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class Helper {
    public static final boolean ADFREE = false;

    /**
     * NaN marks that no sample has been smoothed yet; the first call to exponentialSmoothing
     * replaces it with that sample.
     */
    double expSmoothingLastValue = Double.NaN;
    /**
     * Sliding window of the latest samples for averageSmoothing, oldest first.
     */
    ArrayList<Double> avgSmoothingList = new ArrayList<>();

    public static long doubleToLong(double dbl){
        // Rounds to the nearest whole number with DecimalFormat's default half-even mode, so 2.5
        // gives 2 and 3.5 gives 4; a negative input keeps its minus sign, which parseLong accepts.
        DecimalFormat f = new DecimalFormat("##0");
        return Long.parseLong(f.format(dbl));
    }

    public static final double msToKPH = 3.6;
    public static final double msToMPH = 2.2369362920544;

    public static final double kwToHp = 1.36;


    public static long msToMPH(double ms){
        return doubleToLong(ms * msToMPH);
    }

    /**
     * Example: 25 m/s times 3.6 is 90, returned as 90.
     */
    public static long msToKPH(double ms){
        return doubleToLong(ms * msToKPH);
    }

    /**
     * Takes whole km/h, so 90 becomes 25.0 m/s.
     */
    public static double kphToMS(long kph){
        return kph / msToKPH;
    }

    public static double mphToMS(long mph){
        return mph / msToMPH;
    }

    public static double kwToHp(double kw){
        return kw * kwToHp;
    }

    public static double roundToOneComma(double n){
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        // Forcing '.' as the decimal separator lets parseDouble read the formatted text in any
        // locale; 12.345 becomes "12.3" and then 12.3.
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat("##0.0", otherSymbols);
        return Double.parseDouble(df.format(n));
    }

    public static String formatSeconds(double n){
        // The trailing s is a literal suffix, so 3.14 formats as 3.1s; the decimal mark follows
        // the default locale.
        DecimalFormat f = new DecimalFormat("##0.0s");
        return f.format(n);
    }

    public static String formatMeter(double n){
        DecimalFormat f = new DecimalFormat("##0m");
        return f.format(n);
    }

    public static double getAverageValue(ArrayList<Float> values){
        double avg = 0;
        for (double value : values) {
            // Each value is divided by the count before summing; an empty list skips the loop and
            // returns 0.
            avg += value / values.size();
        }
        return avg;
    }

    public double exponentialSmoothing(double actValue, double alpha){
        if (Double.isNaN(expSmoothingLastValue)){
            expSmoothingLastValue = actValue;
        }
        // With alpha 0.5, previous value 10 and new value 20 the result is 15; alpha 1 passes the
        // input through, and a smaller alpha weights history more.
        double smoothedValue = alpha * actValue + (1 - alpha) * expSmoothingLastValue;
        expSmoothingLastValue = smoothedValue;
        return smoothedValue;
    }

    public double averageSmoothing(double actValue, long size){
        avgSmoothingList.add(actValue);
        // Only the single oldest value is dropped per call, so with size 3 the inputs 1, 2, 3, 4
        // leave [2, 3, 4] and return 3.
        if (avgSmoothingList.size() > size)
            avgSmoothingList.remove(0);

        double smoothedValue = 0;
        for (double value : avgSmoothingList) {
            smoothedValue += value / avgSmoothingList.size();
        }

        return smoothedValue;
    }

    public static void RequestPermissions(Activity activity, String permission){
        final int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 0;
        // The request is made only when the permission is missing; the result comes back to the
        // activity's permission callback with request code 0.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(activity,
                    new String[] { permission },
                    REQUEST_PERMISSION_ACCESS_COARSE_LOCATION);
        }
    }
}
