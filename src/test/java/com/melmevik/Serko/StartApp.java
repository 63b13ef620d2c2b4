package com.melmevik.Serko;

import android.app.Activity;

import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.server.ApiServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android does (AppApplication, then the launcher MainActivity)
 * against the API replacement, saves a screenshot of the first screen and prints its texts.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = AppRunner.startServer();
        try {
            AppRunner.prepareDevice();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppRunner.idleUntil(() -> false, 1000);
            File screen = AppRunner.screenshot(activity, "start");
            System.out.println("Screenshot: " + screen.getAbsolutePath());
            System.out.println("Texts on the first screen:");
            for (String text : AppRunner.texts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            if (server != null) server.stop();
        }
    }
}
