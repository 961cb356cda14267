/*
 * Static bridge to the Android vibrator: init stores a context, and trigger fetches the vibrator
 * service from it on each call, then starts a one-shot vibration or cancels the current one.
 */
package engine;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The device's vibrator. The activity hands over its context at start (init).
 */
public final class DeviceControl {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * Vibrates for duration ms at strength 1..255 (0 or less: the device's default strength); a
     * duration of 0 or less stops the vibration.
     */
    public static void trigger(int duration, int strength) {
        // Reads the context stored by init, which must have run first.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (duration <= 0) {
            vibrator.cancel();
            return;
        }
        // Strengths above 255 are clamped to 255, the largest amplitude VibrationEffect accepts;
        // 400 becomes 255.
        int amplitude = strength > 0 ? Math.min(strength, 255) : VibrationEffect.DEFAULT_AMPLITUDE;
        vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
    }
}
