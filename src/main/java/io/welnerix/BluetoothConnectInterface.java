/*
 * Declares the callbacks through which a Bluetooth link to the glasses reports events: raw bytes
 * in and out, device readings and status values, discovered devices, and user logs and calibration
 * records delivered as parsed objects.
 */
package io.welnerix;

import java.util.List;

public interface BluetoothConnectInterface {

    void OnReceiveData(byte[] data);

    void OnSendData(byte[] data);

    void OnGetVersion(String strVersion);

    void OnGetDistance(int iDistance);

    void OnGetMode(int iMode);

    void OnGetNowUserLog(GlassesUserLog cLog);

    void OnGetUserLogList(List<GlassesUserLog> list);

    void OnBluetoothBatteryCapacity(int iCapacity);

    void OnBluetoothStatusChanged(int iStatus);

    void OnBluetoothFound(String strName, String strAddress);

    void OnGetGlassesStatus(int i8ChargeStatus, int i8Battery, int i8Work, int i8Sleep);

    void OnCalibration(GlassesCalibration cCalibration);
}
