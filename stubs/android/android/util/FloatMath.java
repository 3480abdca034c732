package android.util;

/**
 * Stand-in for android.util.FloatMath, which left the Android SDK at API 23 while TTMapView still
 * calls it. Float versions of the java.lang.Math functions that the SDK uses.
 */
public final class FloatMath {

    private FloatMath() {
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
