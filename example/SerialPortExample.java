/*
 * Runs a serial port from the command line, taking the device path from the first argument and the
 * baud rate from the second. The listener prints each received chunk as UTF-8 text. Each line read
 * from standard input is passed to write as hex text. At end of input, the executor given to the
 * port is shut down and allowed one second before close.
 */
import android_serialport_api.ASerialPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Opens the serial port of its arguments (path, baud rate), prints each chunk received and sends
 * each line of standard input as hex; closes the port at the end of the input.
 */
public class SerialPortExample {

    public static void main(final String[] args) throws Exception {
        ExecutorService executor = Executors.newCachedThreadPool();
        ASerialPort port = new ASerialPort(executor,
                result -> System.out.println("received: " + new String(result, StandardCharsets.UTF_8))) {

            @Override
            public String getDevicePath() {
                return args[0];
            }

            @Override
            public int getBaudrate() {
                // Integer.parseInt throws NumberFormatException for a non-numeric second argument.
                return Integer.parseInt(args[1]);
            }
        };
        port.open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Lines go to the hex overload, so they must be hex text, for example 48656C6C6F
                // for Hello.
                port.write(line);
            }
        } finally {
            // Lets the open and the queued writes run before the port closes; the read loop stays.
            executor.shutdown();
            executor.awaitTermination(1, TimeUnit.SECONDS);
            port.close();
        }
    }
}
