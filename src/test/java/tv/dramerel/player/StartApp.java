/*
 * The start command (see README): MainActivity under Robolectric against the stand-ins in stubs/;
 * it runs for -Dseconds (default 20) and prints what the screen shows.
 */
package tv.dramerel.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppRun app = new AppRun();
        app.until(Long.getLong("seconds", 20) * 1000, () -> false);
        System.out.println("---- screen ----\n" + app.screen() + "----------------");
    }
}
