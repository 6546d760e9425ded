/*
 * Checks ServiceHolder's crash handling. After init installs a default uncaught-exception handler,
 * the test calls that handler directly. It then expects one trace file in the directory named by
 * the private crashLogDir field and a crash report at the AppServer. setUp and tearDown save and
 * restore both the base URL property and the previous default handler, because init replaces the
 * process-wide handler.
 */
package com.valrolio.rtrivr2.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valrolio.rtrivr2.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServiceHolderTest {

    private final String baseUrl = System.getProperty("rtrivr2.baseUrl");
    private AppServer server;
    /**
     * The handler in place before init; tearDown puts it back so ServiceHolder's handler does not
     * outlive this test.
     */
    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        System.setProperty("rtrivr2.baseUrl", server.baseUrl());
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
        if (baseUrl == null) System.clearProperty("rtrivr2.baseUrl"); else System.setProperty("rtrivr2.baseUrl", baseUrl);
        server.stop();
    }

    @Test
    public void aCrashIsWrittenToATraceFileAndReported() throws Exception {
        // Storage is reported as mounted, so the handler has somewhere to write the trace file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceHolder.getInstance().init(RuntimeEnvironment.getApplication());
        // Calling the handler directly stands in for a real crash without killing a thread; the
        // message "boom" is what both checks below look for.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        // crashLogDir is a private static field, read by reflection; get(null) works because it is
        // static.
        Field dir = ServiceHolder.class.getDeclaredField("crashLogDir");
        dir.setAccessible(true);
        File[] traces = new File((String) dir.get(null)).listFiles();
        // Exactly one file, so the directory must start empty in this test.
        assertEquals(1, traces.length);
        // The name must contain no colon; it is passed as the message so a failure shows it.
        assertFalse(traces[0].getName(), traces[0].getName().contains(":"));
        assertTrue(new String(Files.readAllBytes(traces[0].toPath())).contains("IllegalStateException: boom"));
        // The report reaches the server from another thread; this polls up to 50 × 100 ms, about 5
        // s, before get(0) below would fail.
        for (int i = 0; i < 50 && server.crashReports().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.crashReports().get(0).get("crashLog").getAsString().contains("IllegalStateException: boom"));
    }
}
