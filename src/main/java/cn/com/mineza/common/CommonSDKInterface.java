/*
 * Declares TAG, which, as an interface field, is implicitly public, static and final.
 */
package cn.com.mineza.common;

/**
 * Constants shared by the SDK's parts.
 */
public interface CommonSDKInterface {

    String TAG = "SerialPortSDK";
}
