/*
 * Tests start Main in a separate JVM inside a fresh temporary folder, copy chosen config files
 * into that folder, and read its merged stdout and stderr up to a marker line before checking the
 * expected log lines. One test then asks the process to terminate and checks the shutdown
 * messages. Another checks the fallback to a plain log4j.properties file, and the case where no
 * config is present. The last test builds DataFetchImpl in this JVM, finds its worker thread, and
 * checks that shutdown ends that thread within the join limit. Every process that gets started is
 * recorded so that the @After method can kill it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welsarix.iotmgmt.service.DataFetch;
import com.welsarix.iotmgmt.service.impl.DataFetchImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    private static final String LOG4J_FILE = "log4jWebSunRadiationFetch.properties";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 creates a new instance for each test, so this holds only the processes that the
     * current test started.
     */
    private final List<Process> started = new ArrayList<>();

    @After
    public void stopAll() {
        // Kills any child process that is still running, so a failed assertion does not leave a
        // JVM behind.
        started.forEach(Process::destroyForcibly);
    }

    /** Starts Main in its own JVM, as "java Main" in dir, holding the named files from src/main/config. */
    private Process start(File dir, String... configFiles) throws IOException {
        for (String name : configFiles) {
            // The name log4j.properties is filled from the same source file as LOG4J_FILE. This
            // lets a test check the fallback without a second source file.
            String source = name.equals("log4j.properties") ? LOG4J_FILE : name;
            // Files.copy throws if the target already exists, so a name passed twice fails here.
            Files.copy(Paths.get("src/main/config", source), dir.toPath().resolve(name));
        }
        // Uses the same Java installation and class path as the running test.
        String java = System.getProperty("java.home") + "/bin/java";
        // log4j's own start-up search is off, as the class path here holds the working directory.
        Process p = new ProcessBuilder(java, "-Dlog4j.defaultInitOverride=true",
                "-cp", System.getProperty("java.class.path"), "Main")
                .directory(dir).redirectErrorStream(true).start();
        started.add(p);
        return p;
    }

    /** Reads lines up to and including the first that starts with prefix, or to the end. */
    private static String readUntil(BufferedReader r, String prefix) throws IOException {
        StringBuilder out = new StringBuilder();
        // The matching line is appended before the break, so the result includes it.
        for (String line; (line = r.readLine()) != null; ) {
            out.append(line).append('\n');
            if (line.startsWith(prefix)) {
                break;
            }
        }
        return out.toString();
    }

    private static BufferedReader output(Process p) {
        return new BufferedReader(new InputStreamReader(p.getInputStream()));
    }

    @Test(timeout = 60000)
    public void startsLogsAndStopsOnSigterm() throws Exception {
        File dir = tmp.newFolder();
        Process p = start(dir, "dbaccess.properties", LOG4J_FILE);
        BufferedReader r = output(p);
        // Expected paths are built on the canonical form of the folder, plus a trailing slash.
        String path = dir.getCanonicalPath() + "/";

        String out = readUntil(r, "loop:");
        assertTrue(out, out.contains("Config file path: " + path + "\n"));
        assertTrue(out, out.contains("Log4j properties file: " + path + LOG4J_FILE + "\n"));
        assertTrue(out, out.contains("INFO  Main - ... WebSunRadiationFetch Starting"));
        assertTrue(out, out.contains("INFO  Main - ... Jar Release Date : 2020-02-07"));
        assertTrue(out, out.contains("DataFetchImpl - DataFetchThread started..."));

        // ProcessHandle.destroy asks for normal termination rather than a forced kill. This gives
        // Main's shutdown handling a chance to run and log.
        p.toHandle().destroy();
        // A prefix that no log line is expected to start with, so this reads until the process
        // closes its output.
        out = readUntil(r, "\0");
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertTrue(out, out.contains("INFO  Main - Shutting down ..."));
        assertTrue(out, out.contains("INFO  Main - Shut down successfully"));
        assertTrue(out, out.contains("INFO  Main - ... WebSunRadiationFetch Stopped"));
    }

    @Test(timeout = 60000)
    public void configFallsBackToPlainLog4jFileOrFindsNoConfig() throws Exception {
        File dir = tmp.newFolder();
        String out = readUntil(output(start(dir, "dbaccess.properties", "log4j.properties")), "loop:");
        assertTrue(out, out.contains("Log4j properties file: " + dir.getCanonicalPath() + "/log4j.properties\n"));
        assertTrue(out, out.contains("INFO  Main - ... WebSunRadiationFetch Starting"));

        // This run uses an empty folder, so no config files are present.
        out = readUntil(output(start(tmp.newFolder())), "loop:");
        assertTrue(out, out.contains("Config file path: not found!!"));
        assertFalse(out, out.contains("Log4j properties file:"));
    }

    @Test(timeout = 60000)
    public void shutdownEndsFetchThreadWithinOneDelay() throws Exception {
        // Diffing the thread sets before and after construction finds the threads it started. The
        // test assumes nothing else starts a thread at the same moment.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        DataFetch df = new DataFetchImpl();
        Set<Thread> fetchThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
        fetchThreads.removeAll(before);
        assertEquals(1, fetchThreads.size());
        Thread t = fetchThreads.iterator().next();
        // Waits until the thread is in a timed wait, so shutdown arrives during a wait rather than
        // before the thread runs.
        while (t.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }

        df.shutdownDataFetchThread();
        // Waits at most 11 seconds. If the thread is still alive after that, the next assertion
        // fails.
        t.join(11000);
        assertFalse(t.isAlive());
    }
}
