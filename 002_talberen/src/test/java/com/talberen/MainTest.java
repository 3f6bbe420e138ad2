/*
 * Starts the optimiser's command line in a child JVM with the test class path and checks only its
 * exit status. It must be 0 for a folder holding one PNG, and 1 when the argument names that PNG
 * file instead of a folder.
 */
package com.talberen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path temp;

    private static int runMain(String argument) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.talberen.Main", argument)
                .inheritIO().start();
        try {
            // The 60-second wait fails the test instead of blocking if the program never returns,
            // and destroyForcibly in finally ends the child in every case.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "la ligne de commande ne se termine pas");
            return process.exitValue();
        } finally {
            process.destroyForcibly();
        }
    }

    /** The command line returns to the prompt after the splash: 0 on success, 1 on a path that is not a folder. */
    @Test
    void commandLineEndsWithItsExitCode() throws Exception {
        File root = temp.resolve("images").toFile();
        TestImages.picture(new File(root, "x.png"), 60, 40, "png");
        assertEquals(0, runMain(root.getPath()));
        assertEquals(1, runMain(new File(root, "x.png").getPath()));
    }
}
