/*
 * Wraps a jSerialComm port that is opened in the constructor and exposes its byte streams until
 * close.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A device opened as a raw serial line at a given baud rate; a read blocks until a byte comes.
 */
public class SerialPort {

    private final com.fazecast.jSerialComm.SerialPort port;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        port = com.fazecast.jSerialComm.SerialPort.getCommPort(device.getPath());
        port.setBaudRate(baudrate);
        // In semi-blocking mode a zero timeout makes a read wait without limit for at least one
        // byte, then return what is available.
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        // openPort reports failure by returning false, so that case becomes the IOException the
        // constructor declares.
        if (!port.openPort()) {
            throw new IOException("Cannot open " + device);
        }
    }

    public InputStream getInputStream() {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    public void close() {
        port.closePort();
    }
}
