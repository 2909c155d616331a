/*
 * Tests ASerialPort end to end against a pseudo-terminal pair made by a shell script. The port
 * opens one end, and the test reads and writes the other through a RandomAccessFile. All console
 * output is captured, so the port's progress is checked by counting log messages such as "wait to
 * read". Received chunks land in a queue that sendAndExpect drains until the whole text has
 * arrived. tearDown closes the port, stops the executor and the pair, then replays the captured
 * log to the real console.
 */
package android_serialport_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives ASerialPort as a caller does, over a pseudo-terminal pair, the test playing the device.
 */
public class ASerialPortTest {

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * The listener's target; one message may arrive split over several chunks.
     */
    private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    /**
     * Not final: getDevicePath reads it on each open, and the misuse test points it at a missing
     * file.
     */
    private String path = new File("target/ttyA").getAbsolutePath();
    private Process pair;
    private RandomAccessFile device;
    private ASerialPort port;

    @Before
    public void setUp() throws Exception {
        System.setOut(new PrintStream(log, true));
        // Standard error goes into the same buffer, so error lines count too.
        System.setErr(System.out);
        File end = new File("target/ttyB");
        // inheritIO sends the script's own output to the real console, not the capture buffer.
        pair = new ProcessBuilder("bash", "stubs/serial-pair.sh", path, end.getPath()).inheritIO().start();
        // await does not fail on timeout, but the RandomAccessFile below then throws if the end is
        // still missing.
        await(() -> end.exists() && new File(path).exists());
        device = new RandomAccessFile(end, "rw");
    }

    @After
    public void tearDown() throws Exception {
        // Assumes every test built a port; otherwise the field is null and close throws
        // NullPointerException.
        port.close();
        executor.shutdownNow();
        device.close();
        pair.destroy();
        pair.waitFor();
        System.setOut(out);
        System.setErr(err);
        out.print(log);
    }

    private ASerialPort port(ExecutorService executorService) {
        // Also stores the port in the field, so tearDown closes the last one built.
        port = new ASerialPort(executorService, chunks::add) {
            @Override
            public String getDevicePath() {
                return path;
            }

            @Override
            public int getBaudrate() {
                return 115200;
            }
        };
        return port;
    }

    private void open() throws InterruptedException {
        port(executor).open();
        // open is treated as done only once the log shows "wait to read".
        awaitLog("wait to read", 1);
    }

    private int logCount(String text) {
        // A split with limit -1 keeps trailing empty pieces, so n matches give n+1 pieces: "a x b
        // x" split on "x" gives 3 pieces, a count of 2.
        return new String(log.toByteArray(), StandardCharsets.UTF_8).split(Pattern.quote(text), -1).length - 1;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds and returns either way; callers check afterwards.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    private void awaitLog(String text, int count) throws InterruptedException {
        await(() -> logCount(text) >= count);
        // The recheck turns a timeout into a failure that names the awaited text.
        assertTrue(text, logCount(text) >= count);
    }

    private void sendAndExpect(String text) throws Exception {
        device.write(text.getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Appends chunks until the byte count reaches the text length; with ASCII that is one byte
        // per character.
        while (received.size() < text.length()) {
            byte[] chunk = chunks.poll(5, TimeUnit.SECONDS);
            assertTrue("nothing received", chunk != null);
            received.write(chunk);
        }
        assertEquals(text, received.toString("US-ASCII"));
    }

    private byte[] readDevice(int length) throws IOException {
        byte[] data = new byte[length];
        // readFully blocks until exactly length bytes arrive, bounded only by the test timeout.
        device.readFully(data);
        return data;
    }

    @Test(timeout = 20000)
    public void openHandsEveryChunkToTheListener() throws Exception {
        open();
        // stty reports the terminal's current speed, confirming that getBaudrate's value was
        // applied.
        Process stty = new ProcessBuilder("stty", "-F", path, "speed").start();
        assertEquals("115200", new Scanner(stty.getInputStream()).next());
        sendAndExpect("hello");
        sendAndExpect("world, again");
        // Killing the pair must end the read loop, shown by its closing log line.
        pair.destroy();
        awaitLog("End serialport while", 1);
    }

    @Test(timeout = 20000)
    public void writeHexSendsItsBytesAndANewline() throws Exception {
        open();
        // Five hex pairs decode to "Hello", and a newline follows, so six bytes are read.
        port.write("48656C6C6F");
        assertArrayEquals("Hello\n".getBytes(StandardCharsets.US_ASCII), readDevice(6));
        port.write("00ff7e");
        assertArrayEquals(new byte[] {0, (byte) 0xff, 0x7e, '\n'}, readDevice(4));
    }

    @Test(timeout = 20000)
    public void writeBytesSendsThemAndANewline() throws Exception {
        open();
        port.write(new byte[] {1, (byte) 0x80, '\n'});
        // A newline is appended even when the data already ends in one.
        assertArrayEquals(new byte[] {1, (byte) 0x80, '\n', '\n'}, readDevice(4));
        port.write(new byte[] {'o', 'k'});
        assertArrayEquals(new byte[] {'o', 'k', '\n'}, readDevice(3));
    }

    @Test(timeout = 20000)
    public void closeEndsTheReadLoopAndOpenWorksAgain() throws Exception {
        open();
        sendAndExpect("before");
        port.close();
        awaitLog("End serialport while", 1);
        // Reopening the same instance must start a second read loop, raising the "wait to read"
        // count to 2.
        port.open();
        awaitLog("wait to read", 2);
        sendAndExpect("after");
    }

    @Test(timeout = 20000)
    public void misuseIsLoggedAndLeavesThePortUsable() throws Exception {
        // A null executor must be logged rather than thrown.
        port(null).open();
        awaitLog("executorService = null", 1);

        port(executor).write("41");
        awaitLog("Please call open() first", 1);

        String openable = path;
        // A missing device makes open fail with a logged Exception and no read loop.
        path = new File("target/missing").getAbsolutePath();
        port.open();
        awaitLog("Exception", 1);
        assertEquals(0, logCount("wait to read"));

        path = openable;
        port.open();
        awaitLog("wait to read", 1);
        // A second open on an open port only logs, so "wait to read" still counts 1 below.
        port.open();
        awaitLog("No need to repeat open", 1);
        port.write("42");
        assertArrayEquals(new byte[] {'B', '\n'}, readDevice(2));
        assertEquals(1, logCount("wait to read"));
    }
}
