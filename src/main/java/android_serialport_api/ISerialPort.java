/*
 * Contract for a serial port: open, write hex text or raw bytes, then close.
 */
package android_serialport_api;

/**
 * A serial port that can be opened, written to and closed.
 */
public interface ISerialPort {

    void open();

    void write(String dataHex);

    void write(byte[] data);

    void close();
}
