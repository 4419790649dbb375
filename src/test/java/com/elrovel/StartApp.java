package com.elrovel;

import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;

/**
 * The start command: runs StartScenario, the server stand-in and the app under Robolectric, outside
 * the test suite. Screenshots go to target/screens (or the folder given as the first argument).
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("elrovel.screens", args.length > 0 ? args[0] : "target/screens");
        RunNotifier notifier = new RunNotifier();
        boolean[] failed = {false};
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure failure) {
                failed[0] = true;
                System.out.println("FAILED: " + failure.getTrace());
            }
        });
        new ElrovelTestRunner(StartScenario.class).run(notifier);
        // Robolectric's main thread is not a daemon thread.
        System.exit(failed[0] ? 1 : 0);
    }
}
