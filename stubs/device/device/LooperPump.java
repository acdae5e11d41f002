/*
 * Stand-in for time passing on the device path under Robolectric. The main looper is paused and
 * SystemClock (which every connect, scan and receive timeout uses) moves only when the test
 * idles it, while the app's workers and the device stand-ins run on real threads. pumpUntil
 * idles the main looper in small steps alongside real time, so the fake clock keeps pace with
 * the real one, until a condition holds or a real-time deadline passes.
 */
package device;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class LooperPump {

    private static final long STEP_MILLIS = 20;

    /** True once done holds; false if it still does not after realTimeoutMillis of real time. */
    public static boolean pumpUntil(BooleanSupplier done, long realTimeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + realTimeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            Thread.sleep(STEP_MILLIS);
        }
        return true;
    }
}
