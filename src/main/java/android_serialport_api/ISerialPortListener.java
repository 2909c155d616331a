package android_serialport_api;

/**
 * Called on the read thread with each chunk read, up to 1024 bytes.
 */
public interface ISerialPortListener {
    /**
     * 串口 结果
     * @param result
     */
    void onResult(byte[] result);
}
