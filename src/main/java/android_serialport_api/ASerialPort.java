/*
 * Opens a serial device on a thread from a supplied executor, then reads it in a loop and hands
 * each chunk of bytes to a listener, while writes are queued on the same executor. Subclasses
 * supply the device path and baud rate, and the flag defaults to 0. The volatile isRun flag is
 * shared by the reading task, the write tasks and close(), and the port and stream setup and
 * teardown lock on this instance. Writes only reach the port after the reading task has opened it,
 * and close() clears isRun and closes both streams and the port.
 */
package android_serialport_api;

import cn.com.mineza.common.CommonSDKInterface;
import cn.com.mineza.common.utils.CConvertUtils;
import cn.com.mineza.common.utils.CLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

public abstract class ASerialPort implements ISerialPort {

    /**
     * May be null, in which case bytes read from the port are dropped.
     */
    private ISerialPortListener listener;
    private ExecutorService executorService;
    /**
     * Set true only once the SerialPort is built, and cleared by close() or when the current
     * port's reading task ends.
     */
    private volatile boolean isRun;
    private OutputStream outputStream;
    private InputStream inputStream;
    private SerialPort serialport;

    public ASerialPort(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public ASerialPort(ExecutorService executorService, ISerialPortListener listener) {
        this.executorService = executorService;
        this.listener = listener;
    }

    public abstract String getDevicePath();

    public abstract int getBaudrate();

    public int getFlag() {
        return 0;
    }

    @Override
    public void open() {
        if (executorService == null) {
            CLog.e(CommonSDKInterface.TAG, "executorService = null");
            return;
        }

        executorService.execute(new Runnable() {

            @Override
            public void run() {
                // Unlocked fast path; it is checked again under the lock because two queued open
                // tasks could both pass this check before either sets isRun.
                if (isRun) {
                    CLog.w(CommonSDKInterface.TAG, "No need to repeat open");
                    return;
                }

                InputStream input;
                synchronized (ASerialPort.this) {
                    if (isRun) {
                        CLog.w(CommonSDKInterface.TAG, "No need to repeat open");
                        return;
                    }

                    File device = new File(getDevicePath());
                    try {
                        serialport = new SerialPort(device, getBaudrate(), getFlag());
                        // If construction throws, isRun stays false and the task returns without
                        // reading, so later writes are dropped with an error log.
                        isRun = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    inputStream = serialport.getInputStream();
                    outputStream = serialport.getOutputStream();
                    // Kept as a local copy so the finally block can tell whether the shared
                    // streams still belong to this open.
                    input = inputStream;
                }

                byte[] buffer = new byte[1024];
                try {
                    CLog.d(CommonSDKInterface.TAG, getDevicePath() + " SerialPort. wait to read !!!");

                    /*
                     * 返回数据的长度
                     * 1. 并不是会每一次数据都会有回调的
                     * 2. 回调的时候并不是全部的数据一次就返回回来的
                     * 3. 所以需要考虑 怎么做 粘包，分包，数据组合。。。。
                     */
                    int size = 0;
                    // This loop holds its executor thread until isRun turns false or the stream
                    // ends. Writes queued behind it need another free thread.
                    while (isRun && size != -1) {
                        System.out.println("read...");
                        // One read may return only part of what the device sent, so a single
                        // message can arrive split over several onResult calls.
                        size = input.read(buffer);
                        System.out.println("read len = " + size);
                        /*
                         * -1: 表示结束
                         */
                        if (size != -1) {
                            // Copies exactly size bytes because the buffer is reused, so a 5-byte
                            // read hands the listener a 5-byte array and not 1024 bytes.
                            byte[] data = new byte[size];
                            System.arraycopy(buffer, 0, data, 0, size);
                            if (listener != null) {
                                listener.onResult(data);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A reopen may already hold new streams; only the current port's task releases.
                    synchronized (ASerialPort.this) {
                        if (inputStream == input) {
                            releaseIO();
                            isRun = false;
                        }
                    }
                }

                CLog.d(CommonSDKInterface.TAG, "SerialPort. End serialport while");
            }
        });
    }

    /**
     * Each stream is closed in its own try, so a failure closing input still lets output be
     * closed. The fields are left set after closing.
     */
    private void releaseIO() {
        try {
            if (inputStream != null) {
                inputStream.close();
                CLog.d(CommonSDKInterface.TAG, "SerialPort.inputStream.close()");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (outputStream != null) {
                outputStream.close();
                CLog.d(CommonSDKInterface.TAG, "SerialPort.outputStream.close()");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void write(String dataHex) {
        // The hex text is turned into bytes by CConvertUtils and then goes through the byte write
        // path, newline included.
        write(CConvertUtils.hexString2Bytes(dataHex));
    }

    @Override
    public void write(final byte[] data) {
        if (executorService == null) {
            return;
        }
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // isRun is checked when the task runs, not when it is queued, so a write
                    // queued before the port opens is logged and dropped.
                    if (isRun) {
                        outputStream.write(data);
                        // Every payload is followed by a single newline byte before the flush.
                        outputStream.write("\n".getBytes());
                        outputStream.flush();
                        CLog.d(CommonSDKInterface.TAG, "SerialPort. write success");
                    } else {
                        CLog.e(CommonSDKInterface.TAG, "SerialPort. Please call open() first");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void close() {
        // Takes the same lock as open's setup, so close() cannot run while the port and streams
        // are half built.
        synchronized (this) {
            isRun = false;
            releaseIO();
            if (serialport != null) {
                serialport.close();
            }
        }
    }
}
