/*
 * Runs the installer's main class in a separate JVM whose working directory is an empty temporary
 * folder, then checks what it left on disk. Each of the five bundled jars must match, byte for
 * byte, the resource of the same name under /APP/ on the class path. Three of them must also name
 * a main class in their manifest that the jar contains.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CL_ApplicationTest {
    @TempDir
    Path folder;

    /** Runs the installer in its own JVM, from an empty working directory, as a user does. */
    @Test
    void copiesTheFiveBundledJarsIntoTheWorkingDirectory() throws Exception {
        // The child JVM uses the test JVM's java.home and class path, so it reads the same /APP/
        // resources that the comparison below opens.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process installer = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Application.CL_Application")
                .directory(folder.toFile()).inheritIO().start();
        try {
            // waitFor returns false after 60 seconds instead of throwing, so a hung installer
            // fails here; the finally block kills the process either way.
            assertTrue(installer.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, installer.exitValue());
        } finally {
            installer.destroyForcibly();
        }

        String[] names = { "JZalsaBex.jar", "JGIFStudio.jar", "JImageDownloader.jar", "JTalbeRen.jar", "JVisio.jar" };
        for (String name : names) {
            try (InputStream bundled = getClass().getResourceAsStream("/APP/" + name)) {
                assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(folder.resolve(name)), name);
            }
        }
        String[][] programs = { { "JZalsaBex.jar", "com.zalsabex.Main" }, { "JTalbeRen.jar", "com.talberen.Main" },
                { "JVisio.jar", "com.telnetor.Main" } };
        for (String[] program : programs) {
            try (JarFile jar = new JarFile(new File(folder.toFile(), program[0]))) {
                assertEquals(program[1], jar.getManifest().getMainAttributes().getValue("Main-Class"));
                // Main-Class holds a dotted name, and swapping dots for slashes and adding .class
                // gives its entry path: a.b.Main becomes a/b/Main.class.
                assertTrue(jar.getEntry(program[1].replace('.', '/') + ".class") != null);
            }
        }
    }
}
