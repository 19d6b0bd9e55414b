package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibrator (Nokia UI API), a device feature: it only keeps when the
 * last vibration ends.
 */
public class DeviceControl {

    private static long vibraUntil;

    public static void startVibra(int frequency, long duration) {
        if (frequency < 0 || frequency > 100 || duration < 0) {
            throw new IllegalArgumentException();
        }
        vibraUntil = System.currentTimeMillis() + duration;
    }
}
