package com.dormerio.edifierdances.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=LaunchApp`. Puts the server and the speaker stand-ins in place,
 * launches the manifest's launcher activity with the real App, lets the app run, taps the views
 * named in -Dtap (ids, comma-separated, e.g. -Dtap=agreeBt), writes target/screen.png and prints
 * the texts on screen. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SpeakerApp.class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        StandInServer.get().start();
        Phone phone = new Phone();
        phone.launch();
        phone.run(Long.getLong("run.ms", 3000));
        String app = RuntimeEnvironment.getApplication().getPackageName();
        for (String id : System.getProperty("tap", "").split(",")) {
            if (id.isEmpty()) continue;
            phone.tap(RuntimeEnvironment.getApplication().getResources().getIdentifier(id.trim(), "id", app));
            phone.run(Long.getLong("run.ms", 3000));
        }
        phone.shot("target/screen.png");
        System.out.println("screen: " + phone.top().getClass().getSimpleName());
        for (String text : phone.texts()) System.out.println("  " + text);
    }
}
