package com.peltelin.GinasioRM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start: runs the app under Robolectric against the stand-in server and printer. It launches
 * the launcher as Android would, follows the screens it starts and prints the one that stays,
 * once the server's answers have arrived. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws InterruptedException {
        Activity screen = launch();
        for (Activity next = next(); next != null; next = next()) {
            screen = next;
        }
        int seen = -1;
        for (long quiet = 0; quiet < 1500; quiet += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            if (server.requests().size() != seen) {
                seen = server.requests().size();
                quiet = 0;
            }
            Thread.sleep(50);
        }
        System.out.println("==== " + screen.getClass().getSimpleName() + " ====");
        System.out.println(screenText(screen.getWindow().getDecorView()));
        if (screen instanceof OnVirtualGymConfigureTablet) {
            System.out.println("Clubes: " + OnVirtualGymConfigureTablet.AllGyms);
            System.out.println("Modos: " + Arrays.toString(OnVirtualGymConfigureTablet.modos));
            System.out.println("Estúdios: " + Arrays.toString(OnVirtualGymConfigureTablet.AllClassRoom));
        }
    }
}
