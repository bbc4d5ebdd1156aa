/*
 * Runs the launch test from a plain main method; arguments reach the Robolectric test through a
 * system property.
 */
package com.lansano.wake_up;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as a phone would, from the manifest's launcher intent, and prints
 * what the main screen shows. Each argument "HH:MM/days/title" stores an enabled alarm first.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader: the alarms go by property.
        System.setProperty("wake_up.alarms", String.join("\n", args));
        // JUnit runs the start test under Robolectric; failures are printed, and the exit code is
        // 0 only on success.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String[] alarms = System.getProperty("wake_up.alarms").split("\n");
        for (int i = 0; i < alarms.length; i++) {
            // Appending "//" with limit -1 guarantees three fields: "07:30" gives ["07:30","",""],
            // so days and title are empty rather than out of bounds.
            String[] alarm = (alarms[i] + "//").split("/", -1);
            // With no arguments, the joined property is "", splitting to one empty entry that is
            // skipped; the index i becomes the stored alarm's id.
            if (!alarm[0].isEmpty()) {
                MainActivityTest.store(String.valueOf(i), alarm[0], alarm[1], alarm[2], "1", "0");
            }
        }
        System.out.println("Main screen (time|repeat|title|on or off):");
        MainActivityTest.rows(MainActivityTest.launch()).forEach(System.out::println);
    }
}
