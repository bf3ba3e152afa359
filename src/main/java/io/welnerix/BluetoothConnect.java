/*
 * Keeps one shared link to a Bluetooth LE device and exchanges short command packets with it,
 * reporting every event to registered listeners. StartScan first obtains the headset profile proxy
 * and then scans. Each scan result's manufacturer-specific advertising data is parsed into a
 * BleScanMessage, and the BLE-to-classic address pair is stored in m_mapDevice. Connect opens GATT
 * and requests an MTU; service discovery then finds the write, read and notify characteristics and
 * turns on notifications. After that, a worker thread opens an RFCOMM socket to the paired classic
 * address. GATT and scan callbacks hand their results to m_cHandler on the main looper. Listeners
 * are notified only from there, and incoming packets are decoded there by their first byte.
 */
package io.welnerix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothConnect {
    /*
    CONNECTION_NONE：没有开始连接
    CONNECTION_OK：已经连接
    CONNECTION_FAILED：连接失败
    CONNECTION_CONNECTING：连接中
    CONNECTION_SCANNING：扫描中
    CONNECTION_CONNECTED: 已经连接，但是还没初始化完成
    */
    public static final int CONNECTION_NONE = 0x00;
    public static final int CONNECTION_OK = 0x01;
    public static final int CONNECTION_FAILED = 0x02;
    public static final int CONNECTION_CONNECTING = 0x03;
    public static final int CONNECTION_CONNECTED = 0x04;
    /**
     * Set when GATT reports disconnected or disconnecting; the list above does not include it.
     */
    public static final int CONNECTION_DISCONNECT = 0x05;
    public static final int CONNECTION_SCANNING = 0x06;

    /**
     * Connect posts MSG_STATUS_CNT_TIME_OUT with this delay in milliseconds. If the status is
     * still not CONNECTION_OK when it fires, the attempt is torn down as failed.
     */
    private static final int CONNECT_BT_DEVICE_TIME_OUT = 15000;

    /**
     * These are used only as the what codes of m_cHandler messages. Each value is distinct, so
     * removeMessages and hasMessages act on exactly one kind of message.
     */
    private static final int MSG_STATUS_CHANGED = 0x00012367;
    private static final int MSG_STATUS_READ_DATA = 0x00012368;
    private static final int MSG_STATUS_SEND_DATA = 0x00012369;
    private static final int MSG_SCAN_BT_DEVICE = 0x00001235;
    private static final int MSG_FAST_CONNECT = 0x00001236;
    private static final int MSG_STATUS_CNT_TIME_OUT = 0x00012370;
    private static final int MSG_DELAY_SEND = 0x00012371;
    private static final int MSG_CONNECT_EDR = 0x00012372;

    /**
     * Shared 3000 ms delay: for rescanning after getProfileProxy fails, for FastConnect, and for
     * retrying after Connect finds no device or no classic address.
     */
    private static final int SCAN_BT_DEVICE_DELAY = 3000;

    /**
     * Base interval for retrying queued writes. Send multiplies it by m_iSendFailedCount + 1, so
     * with no failures the retry waits 500 ms and after two consecutive failures it waits 1500 ms.
     */
    private static final int DELAY_SEND_TIME = 500;

    /**
     * Created lazily by GetInstance without locking.
     */
    private static BluetoothConnect m_cInstance = null;

    protected Context m_cContext;
    /**
     * Lowercased name prefix that scan results must match; null accepts any non-null name.
     */
    protected String m_strScanBluetoothName;
    /**
     * Scan results with this address are connected to automatically, and FastConnect targets it.
     * It is overwritten with the connected device's address once services are ready.
     */
    protected String m_strAutoConnectAddress;
    /**
     * Iterated only inside m_cHandler on the main thread. A listener added twice receives every
     * callback twice.
     */
    protected List<BluetoothConnectInterface> m_lsInterface = new ArrayList<BluetoothConnectInterface>();
    /**
     * Maps each BLE address seen in the current scan to its classic address. The value is "" when
     * the advertisement did not parse. Connect and ConnectEdr read the classic address from here,
     * and StartScan clears the map.
     */
    protected Map<String, String> m_mapDevice = new HashMap<String, String>();

    private static final String TAG = BluetoothConnect.class.getSimpleName();

    // BLE相关ID
    private static final UUID UUID_BLE_SERVICE = UUID.fromString("0000aaf0-0000-1000-8000-00805f9b34fb");   // 服务
    private static final UUID UUID_BLE_WRITE = UUID.fromString("0000aaf1-0000-1000-8000-00805f9b34fb");    // 写
    private static final UUID UUID_BLE_READ = UUID.fromString("0000aaf2-0000-1000-8000-00805f9b34fb");     // 读
    private static final UUID UUID_BLE_NOTIFY = UUID.fromString("0000aaff-0000-1000-8000-00805f9b34fb");    // 通知
    /**
     * Standard client characteristic configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
     * to it asks the peripheral to send notifications.
     */
    private static final UUID UUID_BLE_NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // 通知描述

    /**
     * Serial Port Profile UUID used by ConnectEdr to open the RFCOMM socket.
     */
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Written by UpdateStatus from both the GATT callback thread and the main thread; always holds
     * one of the CONNECTION_ constants.
     */
    protected int m_iBluetoothConnectStatus;
    protected BluetoothAdapter m_cBluetoothAdapter;
    protected BluetoothDevice m_cBluetoothDevice;
    protected BluetoothGatt m_cBluetoothGatt;
    // 服务相关
    protected BluetoothGattCharacteristic m_cNotifyCharacteristic; // 通知特征
    protected BluetoothGattCharacteristic m_cWriteCharacteristic; // 写特征
    protected BluetoothGattCharacteristic m_cReadCharacteristic; // 读特征值
    /**
     * Filled asynchronously by the profile listener in StartScan. Until then IsConnectHfp reports
     * false and StartScan does not scan.
     */
    protected BluetoothHeadset m_cBluetoothHfp = null;

    /**
     * Two receive buffers: the GATT thread appends to m_lsReadDataList while the main thread
     * drains the other. The append and the swap hold the lock of m_lsReadDataList1.
     */
    private List<byte[]> m_lsReadDataList1 = new ArrayList<byte[]>();
    private List<byte[]> m_lsReadDataList2 = new ArrayList<byte[]>();
    /**
     * Points at whichever of the two buffers is currently being filled.
     */
    private List<byte[]> m_lsReadDataList = m_lsReadDataList1;
    /**
     * Packets written successfully, held until the main thread reports them through OnSendData and
     * clears the list.
     */
    private List<byte[]> m_lsSendDataList = new ArrayList<byte[]>();
    /**
     * FIFO of packets waiting to be retried; only the head is retried. UpdateStatus empties it on
     * every status change, so queued writes do not survive a reconnect.
     */
    private List<byte[]> m_lsDelaySendDataList = Collections.synchronizedList(new ArrayList<byte[]>());

    /**
     * Consecutive write failures. Reset to 0 on any successful write and used to stretch the retry
     * delay.
     */
    private int m_iSendFailedCount = 0;

    /**
     * Every listener callback runs in this main-looper handler. Returning false lets
     * Handler.handleMessage run afterwards, which does nothing by default.
     */
    protected final Handler m_cHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message cMessage) {
            switch (cMessage.what) {
                case MSG_SCAN_BT_DEVICE:
                    // Reached when the headset proxy arrives or a delayed retry fires; restarts
                    // the scan with the stored, already lowercased name.
                    StartScan(m_strScanBluetoothName);
                    break;

                case MSG_FAST_CONNECT:
                    FastConnect();
                    break;

                // 蓝牙连接状态变化
                case MSG_STATUS_CHANGED:
                    // The status is read when the message is handled, not when it was posted. Two
                    // quick changes therefore deliver the latest status twice.
                    for (BluetoothConnectInterface cInterface : m_lsInterface) {
                        // 通知蓝牙状态改变
                        cInterface.OnBluetoothStatusChanged(m_iBluetoothConnectStatus);
                    }
                    break;

                case MSG_STATUS_READ_DATA:
                    // 接收数据消息
                    List<byte[]> lsTemp = m_lsReadDataList;

                    synchronized (m_lsReadDataList1) {
                        if (m_lsReadDataList == m_lsReadDataList1) {
                            m_lsReadDataList = m_lsReadDataList2;
                        }
                        else {
                            m_lsReadDataList = m_lsReadDataList1;
                        }
                    }

                    // Each packet first goes raw to OnReceiveData. It is then decoded by its first
                    // byte, which echoes the request code sent by the Get methods below: 3 mode, 5
                    // status, 6 battery, 7 distance, 8 user logs, 16 current log, 11 calibration,
                    // 85 version.
                    for (byte[] ucBuff : lsTemp) {
                        for (BluetoothConnectInterface cInterface : m_lsInterface) {
                            // 通知收到数据
                            cInterface.OnReceiveData(ucBuff);
                        }

                        int iLength = ucBuff.length;

                        // An empty packet is still reported raw but cannot be decoded.
                        if (iLength <= 0) {
                            continue;
                        }

                        switch (ucBuff[0]) {
                            // 获取工作模式
                            case 3:
                                // The mode reply must be exactly two bytes: the code, then the
                                // mode value.
                                if (iLength == 2) {
                                    for (BluetoothConnectInterface cInterface : m_lsInterface) {
                                        // 通知收到模式信息
                                        cInterface.OnGetMode(ucBuff[1]);
                                    }
                                }
                                break;

                            // 获取眼镜状态
                            case 5:
                                // Exactly five bytes: the code followed by four status bytes,
                                // which are passed on in order.
                                if (iLength == 5) {
                                    for (BluetoothConnectInterface cInterface : m_lsInterface) {
                                        // 通知收到状态信息
                                        cInterface.OnGetGlassesStatus(ucBuff[1], ucBuff[2], ucBuff[3], ucBuff[4]);
                                    }
                                }
                                break;

                            // 获取电池电量
                            case 6:
                                if (iLength == 2) {
                                    for (BluetoothConnectInterface cInterface : m_lsInterface) {
                                        // 通知电池电量信息
                                        cInterface.OnBluetoothBatteryCapacity(ucBuff[1]);
                                    }
                                }
                                break;

                            // 获取瞳距
                            case 7:
                                if (iLength == 3) {
                                    // Bytes 1 and 2 are read through Utils.GetLittleByteShort.
                                    short iDistance = Utils.GetLittleByteShort(ucBuff, 1);

                                    for (BluetoothConnectInterface cInterface : m_lsInterface) {
                                        // 通知瞳距信息
                                        cInterface.OnGetDistance(iDistance);
                                    }
                                }
                                break;

                            // 获取用户数据
                            case 8:
                                if (iLength > 1) {
                                    List<GlassesUserLog> lsLogs = new ArrayList<GlassesUserLog>();
                                    // Layout: byte 0 is the code, byte 1 is an unsigned record
                                    // count, bytes 2 and 3 are not read, and 16-byte records start
                                    // at offset 4. For a count of 2 the packet must be 36 bytes,
                                    // with records at offsets 4 and 20. Any other length is
                                    // dropped silently.
                                    int iCount = ucBuff[1] & 0xff;

                                    if (iLength == 16 * iCount + 4) {
                                        for (int i = 0; i < iCount; ++i) {
                                            GlassesUserLog cLog = new GlassesUserLog();
                                            cLog.FromBytes(ucBuff, 4 + i * 16);
                                            lsLogs.add(cLog);
                                        }

                                        for (BluetoothConnectInterface cInterface : m_lsInterface) {
                                            // 通知用户数据
                                            cInterface.OnGetUserLogList(lsLogs);
                                        }
                                        // 收到用户数据后发送命令 9
                                        Send(new byte[]{9}, false);
                                    }
                                }
                                break;

                            // 获取当前用户数据
                            case 16:
                                // Needs the code plus one full 16-byte record starting at offset
                                // 1.
                                if (iLength >= 17) {
                                    GlassesUserLog cLog = new GlassesUserLog();

                                    cLog.FromBytes(ucBuff, 1);

                                    for (BluetoothConnectInterface cInterface : m_lsInterface) {
                                        // 通知当前用户数据
                                        cInterface.OnGetNowUserLog(cLog);
                                    }
                                }
                                break;

                            case 11:
                                GlassesCalibration cCalibration = new GlassesCalibration();

                                cCalibration.FromBytes(ucBuff, 1);

                                for (BluetoothConnectInterface cInterface : m_lsInterface) {
                                    // 通知校准的数据
                                    cInterface.OnCalibration(cCalibration);
                                }
                                break;

                            case 85:
                                // Byte 1 is a signed length, so 128 or more fails this test.
                                // Example: [85, 3, '1', '.', '0'] is 5 bytes = 3 + 2, which yields
                                // the string "1.0".
                                if (iLength > 1 && iLength == ucBuff[1] + 2) {
                                    StringBuilder cBuilder = new StringBuilder();

                                    for (int i = 0; i < ucBuff[1]; ++i) {
                                        cBuilder.append((char) ucBuff[2 + i]);
                                    }

                                    for (BluetoothConnectInterface cInterface : m_lsInterface) {
                                        // 通知版本
                                        cInterface.OnGetVersion(cBuilder.toString());
                                    }
                                }
                                break;
                        }
                    }

                    // Emptied after dispatch so it is ready when the next swap makes it the fill
                    // target again.
                    lsTemp.clear();
                    break;

                // 发送数据
                case MSG_STATUS_SEND_DATA:
                    // A batch of successful writes is reported in one pass. Later
                    // MSG_STATUS_SEND_DATA messages may then find the list already empty.
                    for (byte[] ucBuff : m_lsSendDataList) {
                        for (BluetoothConnectInterface cInterface : m_lsInterface) {
                            // 通知发送
                            cInterface.OnSendData(ucBuff);
                        }
                    }

                    m_lsSendDataList.clear();
                    break;

                case MSG_DELAY_SEND:
                    // Retries only the queue head. Send with bDelay true removes it on success and
                    // schedules the next retry while anything remains.
                    if (m_lsDelaySendDataList.size() > 0) {
                        byte[] ucBuff = m_lsDelaySendDataList.get(0);

                        Send(ucBuff, true);
                    }
                    break;

                case MSG_CONNECT_EDR:
                    // BluetoothSocket.connect blocks, so the classic connection is made off the
                    // main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 连接经典蓝牙
                            ConnectEdr();
                        }
                    }).start();
                    break;

                case MSG_STATUS_CNT_TIME_OUT:
                    // Disconnect and StopScan remove this message. If it does fire, only a
                    // connection that has not reached CONNECTION_OK is torn down.
                    if (m_iBluetoothConnectStatus != CONNECTION_OK) {
                        OnServicesDiscoveredFailed();
                    }
                    break;
            }

            return false;
        }
    });

    // 回调函数
    protected ScanCallback m_cScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice cDevice = result.getDevice();
            String strName = cDevice.getName();
            String strAddress = cDevice.getAddress();

            // Once an address is recorded, its later results in the same scan are ignored.
            // Advertisements that parsed but carried no classic address are not recorded and are
            // parsed again each time.
            if (m_mapDevice.containsKey(strAddress)) {
                return;
            }

            BleScanMessage bleMessage = isFilterBleDevice(result.getScanRecord().getBytes());
            // Three outcomes. Unparsable data is recorded with "" so it is skipped from now on. A
            // parse without a classic address is treated as no match. A full parse stores the
            // BLE-to-classic pair for Connect.
            if (bleMessage == null) {
                m_mapDevice.put(strAddress, "");
            } else if (TextUtils.isEmpty(bleMessage.getEdrAddr())) {
                bleMessage = null;
            } else {
                m_mapDevice.put(strAddress, bleMessage.getEdrAddr());
            }

            // 名字匹配上了
            if (strName != null && bleMessage != null && (m_strScanBluetoothName == null || strName.toLowerCase().startsWith(m_strScanBluetoothName))) {
                for (BluetoothConnectInterface cInterface : m_lsInterface) {
                    // 通知发现设备
                    cInterface.OnBluetoothFound(strName, strAddress);
                }

                // 是否地址匹配，地址都一样自动连接
                if (strAddress.equalsIgnoreCase(m_strAutoConnectAddress)) {
                    Connect(strAddress);
                }
            }
        }
    };

    /**
     * Walks the advertisement's structures, each laid out as [length][type][length-1 data bytes].
     * Only the first type 255 (manufacturer-specific) structure is examined. Example: 02 01 06 05
     * FF 34 12 AA BB skips the first structure, finds type 255 at index 3, takes data 34 12 AA BB,
     * reads vid 0x1234 and parses AA BB. Returns null if no such structure parses.
     */
    protected BleScanMessage isFilterBleDevice(byte[] bytes) {
        BleScanMessage message = null;
        if (bytes != null && bytes.length > 0) {
            int startIndex = 0;
            int totalLen = bytes.length;
            while (startIndex + 2 <= totalLen) {
                int currentLen = bytes[startIndex] & 0xff;
                // A structure length of 0 or 1 (no data), or one not shorter than the whole
                // record, ends the walk.
                if (currentLen <= 1 || currentLen >= totalLen) {
                    break;
                }
                int frameType = bytes[startIndex + 1] & 0xff;
                if (frameType != 255) {
                    startIndex += currentLen + 1;
                    continue;
                }
                // The declared structure must fit within the record before its data is copied.
                if (currentLen + startIndex + 1 > totalLen) {
                    // 长度域错误
                    Log.e(TAG, "-isFilterBleDevice- totalLen is error.");
                    break;
                }
                byte[] dataField = new byte[currentLen - 1];
                System.arraycopy(bytes, startIndex + 2, dataField, 0, dataField.length);
                if (dataField.length > 2) {
                    byte[] vidData = new byte[2];
                    System.arraycopy(dataField, 0, vidData, 0, vidData.length);
                    // Vendor id, little-endian from the first two data bytes.
                    int vid = ((0xff & vidData[1]) << 8) | (0xff & vidData[0]);
                    int messageLen = dataField.length - 2;
                    if (messageLen > 0) {
                        if (messageLen + 3 > currentLen) {
                            Log.e(TAG, "-isFilterBleDevice- messageLen is over limit.");
                            break;
                        }
                        byte[] messageData = new byte[messageLen];
                        System.arraycopy(dataField, 2, messageData, 0, messageData.length);
                        // The hash layout, applied to the whole data field including vid, is tried
                        // first. Only if it fails is the flag layout tried on the bytes after the
                        // vid.
                        int messageType = 3;
                        message = parseBleScanMsg(messageType, messageData, dataField);
                        if (message == null) {
                            messageType = 2;
                            message = parseBleScanMsg(messageType, messageData, dataField);
                        }

                        if (message != null) {
                            switch (messageType) {
                                case 2:
                                    message.setVid(vid);

                                    // The flag layout is accepted only when its type 0 record
                                    // equals this fixed string; anything else is rejected.
                                    String flagFilterVal = "MSLAIG";
                                    String flagContent = message.getFlagContent();
                                    // 标志内容必须与过滤值一致
                                    if (TextUtils.isEmpty(flagContent) || TextUtils.isEmpty(flagFilterVal) || !flagContent.equals(flagFilterVal)) {
                                        message = null;
                                    }
                                    break;
                                case 3:
                                default:
                                    break;
                            }
                        }
                        // Whatever the outcome, the walk ends after the first
                        // manufacturer-specific structure.
                        break;
                    } else {
                        break;
                    }
                }
                break;
            }
        }
        return message;
    }

    private BleScanMessage parseBleScanMsg(int messageType, byte[] messageData, byte[] dataField) {
        switch (messageType) {
            case 2:
                return parseWithFlagFilter(messageData);
            case 3:
                return parseWithHashFilter(dataField);
            default:
                return null;
        }
    }

    /**
     * The data is a nested list of [length][type][length-1 bytes] records of types 0 to 4. A
     * record that runs past the end, or has no data, makes the whole result null even if earlier
     * records parsed. Example: 07 00 followed by six ASCII bytes sets the flag content.
     */
    private BleScanMessage parseWithFlagFilter(byte[] data) {
        if (data == null || data.length <= 0) {
            return null;
        }
        int startIndex = 0;
        int totalLen = data.length;
        BleScanMessage message = null;
        while (startIndex + 2 <= totalLen) {
            int currentLen = data[startIndex] & 0xff;
            // A zero length ends the walk and keeps what was parsed so far.
            if (currentLen <= 0) {
                break;
            }
            int type = data[startIndex + 1] & 0xff;
            byte[] messageData = new byte[currentLen - 1];
            // A length of 1 gives an empty data array, which rejects the whole advertisement.
            if (messageData.length <= 0 || messageData.length + startIndex + 2 > totalLen) {
                message = null;
                break;
            }
            System.arraycopy(data, startIndex + 2, messageData, 0, messageData.length);
            // Move past the length byte, the type byte and the data.
            startIndex += messageData.length + 2;
            if (message == null) {
                message = new BleScanMessage();
            }
            switch (type) {
                case 0:
                    message.setFlagContent(new String(messageData));
                    break;
                case 1:
                    // The paired flag is taken only from a record with exactly one data byte.
                    if (messageData.length == 1) {
                        message.setPairedFlag(messageData[0] & 0xff);
                        break;
                    }
                    break;
                case 2:
                    message.setPhoneVirtualAddress(messageData);
                    break;
                case 3:
                    // pid is little-endian from bytes 0 and 1; byte 2 equal to 1 turns on
                    // showDialog.
                    if (messageData.length >= 3) {
                        message.setPid(((0xff & messageData[1]) << 8) | (0xff & messageData[0]));
                        message.setShowDialog((0xff & messageData[2]) == 1);
                        break;
                    }
                    break;
                case 4:
                    // The first six bytes become the classic address. The continue moves on to the
                    // next record when no status byte follows.
                    if (messageData.length >= 6) {
                        byte[] edrData = new byte[6];
                        System.arraycopy(messageData, 0, edrData, 0, edrData.length);
                        message.setEdrAddr(Utils.hexDataConvertToAddress(edrData));
                        if (messageData.length < 7) {
                            continue;
                        }
                        message.setEdrStatus(messageData[6] & 0xff);
                        if (messageData.length >= 8) {
                            // 左耳电量和左耳充电状态
                            int leftQuantity = messageData[7] & 127;
                            boolean isLeftCharge = ((messageData[7] >> 7) & 1) == 1;
                            message.setLeftCharging(isLeftCharge);
                            message.setLeftDeviceQuantity(leftQuantity);
                            break;
                        }
                    }
                default:
                    break;
            }
        }
        return message;
    }

    /**
     * The hash layout is exactly 29 bytes: vid, uid and pid as two-byte fields, one version/type
     * byte, then fields chosen by device type. Each two-byte field goes to Utils.bytesToInt with
     * its bytes swapped.
     */
    private BleScanMessage parseWithHashFilter(byte[] bytes) {
        if (bytes == null || bytes.length != 29) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        byte[] data = new byte[2];
        buffer.get(data);
        int vid = Utils.bytesToInt(data[1], data[0]);
        buffer.get(data);
        int uid = Utils.bytesToInt(data[1], data[0]);
        buffer.get(data);
        int pid = Utils.bytesToInt(data[1], data[0]);
        byte versionType = buffer.get();
        int versionTypeValue = versionType & 0xff;
        BleScanMessage message = new BleScanMessage();
        message.setVid(vid).setUid(uid).setPid(pid).setShowDialog(true);
        // The high nibble is the device type and the low nibble is the version; for example 0x31
        // gives type 3, version 1.
        message.setDeviceType((versionType >> 4) & 0xff).setVersion(versionTypeValue & 15);
        return parseTwsADV(bytes, message);
    }

    private BleScanMessage parseTwsADV(byte[] bytes, BleScanMessage message) {
        if (bytes == null) {
            return null;
        }

        int deviceType = message.getDeviceType();

        // Types 0, 2 and 4 use the Ver1 layout, 1 the charging-case layout, 3 the Ver2 layout. Any
        // other type is returned with only the header fields set.
        switch (deviceType) {
            case 0:
            case 2:
            case 4:
                return parseWithTwsVer1(bytes, message);
            case 1:
                return parseWithChargingBin(bytes, message);
            case 3:
                parseWithTwsVer2(bytes, message);
                break;
        }
        return message;
    }

    // 解析方式Ver1
    private BleScanMessage parseWithTwsVer1(byte[] bytes, BleScanMessage message) {
        // After the 7 header bytes come the 6-byte classic address, status, left, right, case and
        // seq bytes. Versions 1 and 2 then have a connect-way byte and 2 skipped bytes; other
        // versions skip 3 bytes. An 8-byte hash ends the layout, which uses all 29 bytes in both
        // cases.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // 跳过前7个字节的厂商信息
        buffer.get(new byte[7]);
        byte[] data = new byte[6];
        buffer.get(data);
        String edrAddress = Utils.hexDataConvertToAddress(data);
        int status = Utils.byteToInt(buffer.get());
        // 左耳
        byte leftQuantityAndStatus = buffer.get();
        // In each level byte, bit 7 is the charging flag and the low seven bits are the level.
        int leftStatus = (leftQuantityAndStatus >> 7) & 1;
        int leftQuantity = leftQuantityAndStatus & 127;
        // 右耳
        byte rightQuantityAndStatus = buffer.get();
        int rightStatus = (rightQuantityAndStatus >> 7) & 1;
        int rightQuantity = rightQuantityAndStatus & 127;
        // 充电仓电量及状态
        byte chargingBinCapacityAndStatus = buffer.get();
        int chargingBinStatus = (chargingBinCapacityAndStatus >> 7) & 1;
        int chargingBinquantity = chargingBinCapacityAndStatus & 127;
        // seq 包序号 按字节
        byte seq = buffer.get();
        // 版本一、二使用一个字节表示连接方式
        int connectWay = 0;
        if (message.getVersion() == 1 || message.getVersion() == 2) {
            connectWay = buffer.get() & 1;
        }
        // 版本一、二跳过两个字节，其他版本跳过三个字节
        if (message.getVersion() == 1 || message.getVersion() == 2) {
            data = new byte[2];
        } else {
            data = new byte[3];
        }
        buffer.get(data);
        data = new byte[8];
        buffer.get(data);

        message.setEdrAddr(edrAddress);
        message.setSeq(Utils.byteToInt(seq));
        message.setAction(status);
        message.setEdrStatus(status);
        message.setLeftCharging(leftStatus == 1);
        message.setLeftDeviceQuantity(leftQuantity);
        message.setRightCharging(rightStatus == 1);
        message.setRightDeviceQuantity(rightQuantity);
        message.setDeviceCharging(chargingBinStatus == 1);
        message.setChargingBinQuantity(chargingBinquantity);
        message.setHash(data);

        // Version 1 treats connect-way 0 as "connection allowed". Version 2 stores the raw bit.
        // Other versions set neither field.
        if (message.getVersion() == 1) {
            message.setEnableConnect(connectWay == 0);
        } else if (message.getVersion() == 2) {
            message.setConnectWay(connectWay);
        }

        return message;
    }

    //充电仓解析
    private BleScanMessage parseWithChargingBin(byte[] bytes, BleScanMessage message) {
        // Same 29-byte frame as Ver1, except the status byte also carries flags and the byte after
        // seq is a mode byte.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // 跳过前7个字节的厂商信息
        buffer.get(new byte[7]);
        byte[] data = new byte[6];
        buffer.get(data);
        String edrAddress = Utils.hexDataConvertToAddress(data);
        // TWS标志、充电仓状态及动作
        byte twsFlagAndAction = buffer.get();
        int twsStatus = (twsFlagAndAction >> 7) & 1;
        int chargingBinStatus = (twsFlagAndAction >> 6) & 1;
        // Bit 7 is the TWS flag, bit 6 the case status, and the low four bits the action.
        int status = twsFlagAndAction & 0b0001111;
        // 左耳
        byte leftQuantityAndStatus = buffer.get();
        int leftStatus = (leftQuantityAndStatus >> 7) & 1;
        int leftQuantity = leftQuantityAndStatus & 127;
        // 右耳
        byte rightQuantityAndStatus = buffer.get();
        int rightStatus = (rightQuantityAndStatus >> 7) & 1;
        int rightQuantity = rightQuantityAndStatus & 127;
        // 充电仓电量及状态
        byte chargingBinCapacityAndStatus = buffer.get();
        int chargebinStatus = (chargingBinCapacityAndStatus >> 7) & 1;
        int chargebinquantity = chargingBinCapacityAndStatus & 127;
        // seq 包序号 按字节
        byte seq = buffer.get();
        // 常亮模式标志位
        byte alwaysOnFlag = buffer.get();
        // Only bit 7 of this byte is kept, as the case mode.
        int alwaysOnModeFlag = (alwaysOnFlag >> 7) & 1;
        // 跳过两个字节
        data = new byte[2];
        buffer.get(data);
        data = new byte[8];
        buffer.get(data);

        message.setEdrAddr(edrAddress);
        message.setSeq(Utils.byteToInt(seq));
        message.setTwsFlag(twsStatus);
        message.setChargingBinStatus(chargingBinStatus);
        message.setAction(status);
        message.setEdrStatus(status);
        message.setLeftCharging(leftStatus == 1);
        message.setLeftDeviceQuantity(leftQuantity);
        message.setRightCharging(rightStatus == 1);
        message.setRightDeviceQuantity(rightQuantity);
        message.setDeviceCharging(chargebinStatus == 1);
        message.setChargingBinQuantity(chargebinquantity);
        message.setChargingBinMode(alwaysOnModeFlag);
        message.setHash(data);

        return message;
    }

    // 解析方式Ver2
    private void parseWithTwsVer2(byte[] bytes, BleScanMessage message) {
        // Reads only 10 of the 29 bytes and sets no classic address. onScanResult therefore treats
        // these advertisements as no match.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // 跳过前7个字节的厂商信息
        buffer.get(new byte[7]);
        // 左耳电量及状态
        byte leftQuantityAndStatus = buffer.get();
        int leftStatus = (leftQuantityAndStatus >> 7) & 1;
        int leftQuantity = leftQuantityAndStatus & 127;
        // 右耳电量及状态
        byte rightQuantityAndStatus = buffer.get();
        int rightStatus = (rightQuantityAndStatus >> 7) & 1;
        int rightQuantity = rightQuantityAndStatus & 127;
        // twsFlag、action
        byte flagAndAction = buffer.get();
        int status = flagAndAction & 0b0001111;
        int twsFlag = (flagAndAction >> 7) & 1;
        int mainDevFlag = (flagAndAction >> 6) & 1;
        // 是否允许连接
        int connectFlag = (flagAndAction >> 5) & 0b001;

        message.setTwsFlag(twsFlag);
        message.setMainDevFlag(mainDevFlag);
        message.setEnableConnect(connectFlag == 1);
        message.setAction(status);
        message.setLeftCharging(leftStatus == 1);
        message.setLeftDeviceQuantity(leftQuantity);
        message.setRightCharging(rightStatus == 1);
        message.setRightDeviceQuantity(rightQuantity);
    }

    public static BluetoothConnect GetInstance() {
        if (m_cInstance == null) {
            m_cInstance = new BluetoothConnect();
        }

        return m_cInstance;
    }

    /**
     * CONNECTION_CONNECTED, where the link is up but services are not ready, still returns false.
     */
    public boolean IsConnectBle() {
        return m_iBluetoothConnectStatus == CONNECTION_OK;
    }

    private boolean IsConnectHfp(BluetoothDevice cDevice) {
        if (m_cBluetoothHfp == null) {
            return false;
        }

        // Returns false until the headset proxy from StartScan has arrived.
        return m_cBluetoothHfp.getConnectionState(cDevice) == BluetoothAdapter.STATE_CONNECTED;
    }

    /*
       代表服务发现失败
        */
    protected void OnServicesDiscoveredFailed() {
        // 断开连接
        Disconnect();
        // 设备清空
        m_cBluetoothDevice = null;
        // 清空写特征值
        m_cWriteCharacteristic = null;
        // 清空读特征值
        m_cReadCharacteristic = null;
        // With all three characteristics cleared, a later Connect cannot reuse stale ones.
        // UpdateStatus then empties the retry queue as the status moves to failed.
        m_cNotifyCharacteristic = null;
        // 跟新状态为连接失败
        UpdateStatus(CONNECTION_FAILED);
    }

    /**
     * Works only in CONNECTION_OK. A new packet (bDelay false) is written directly only when
     * nothing is queued; otherwise it is appended so order is kept. bDelay true means the packet
     * is the queue head being retried. Returns true only for a write accepted now, so a queued
     * packet returns false even though it will be retried.
     */
    protected boolean Send(byte[] ucBuff, boolean bDelay) {
        // 是否连接
        if (m_iBluetoothConnectStatus == CONNECTION_OK) {
            // 延时发送数据
            if (bDelay || m_lsDelaySendDataList.size() <= 0) {
                // 设置特征值
                boolean bRet = m_cWriteCharacteristic.setValue(ucBuff);

                // 发送失败
                if (!bRet) {
                    StringBuilder cStringBuilder = new StringBuilder();

                    cStringBuilder.append("0x");

                    for (byte ucByte : ucBuff) {
                        cStringBuilder.append(String.format("%02X", ucByte));
                    }

                    Log.w(TAG, "m_cWriteCharacteristic.setValue failed: " + cStringBuilder);

                    // A retried packet already sits at the queue head, so only new packets are
                    // appended.
                    if (!bDelay) {
                        m_lsDelaySendDataList.add(ucBuff);
                    }

                    ++m_iSendFailedCount;
                }
                else {
                    // 写数据
                    bRet = m_cBluetoothGatt.writeCharacteristic(m_cWriteCharacteristic);

                    // 发送失败
                    if (!bRet) {
                        StringBuilder cStringBuilder = new StringBuilder();

                        cStringBuilder.append("0x");

                        for (byte ucByte : ucBuff) {
                            cStringBuilder.append(String.format("%02X", ucByte));
                        }

                        Log.w(TAG, "m_cBluetoothGatt.writeCharacteristic(m_cWriteCharacteristic) failed: " + cStringBuilder);

                        if (!bDelay) {
                            m_lsDelaySendDataList.add(ucBuff);
                        }

                        ++m_iSendFailedCount;
                    }
                    else {
                        // Only a retry removes the head, because the head is the packet just
                        // written.
                        if (bDelay) {
                            m_lsDelaySendDataList.remove(0);
                        }

                        m_iSendFailedCount = 0;
                        m_lsSendDataList.add(ucBuff);

                        m_cHandler.sendEmptyMessage(MSG_STATUS_SEND_DATA);
                    }
                }

                if (m_lsDelaySendDataList.size() > 0) {
                    // Each time the queue is non-empty after a write, another retry is scheduled.
                    // Three consecutive failures give a 2000 ms delay.
                    m_cHandler.sendEmptyMessageDelayed(MSG_DELAY_SEND, DELAY_SEND_TIME * (m_iSendFailedCount + 1));
                }

                return bRet;
            }
            else {
                // Queued behind earlier packets and written later by MSG_DELAY_SEND.
                m_lsDelaySendDataList.add(ucBuff);
                return false;
            }
        }

        return false;
    }

    /**
     * Must run before StartScan, which reads m_cContext to reach the adapter. Connect in turn uses
     * the adapter that StartScan obtains.
     */
    public void Init(Context cContext) {
        m_cContext = cContext;
        m_cBluetoothAdapter = null;
        m_cBluetoothDevice = null;
        m_cBluetoothGatt = null;
        m_cNotifyCharacteristic = null;
        m_cWriteCharacteristic = null;
        m_cReadCharacteristic = null;
        m_strAutoConnectAddress = null;
        m_strScanBluetoothName = null;
        m_iBluetoothConnectStatus = CONNECTION_NONE;
    }

    /**
     * No duplicate check is made. The list is iterated by the handler on the main thread.
     */
    public void AddCallBack(BluetoothConnectInterface cInterface) {
        m_lsInterface.add(cInterface);
    }

    public void RemoveCallBack(BluetoothConnectInterface cInterface) {
        m_lsInterface.remove(cInterface);
    }

    /**
     * Does nothing if the status is unchanged. Otherwise it drops queued writes and pending
     * retries before storing the status, and listeners learn of it later through the handler.
     */
    private void UpdateStatus(int iStatus) {
        if (m_iBluetoothConnectStatus != iStatus) {
            // 清空发送队列
            m_lsDelaySendDataList.clear();
            m_cHandler.removeMessages(MSG_DELAY_SEND);
            m_iBluetoothConnectStatus = iStatus;
            // 跟新状态
            m_cHandler.sendEmptyMessage(MSG_STATUS_CHANGED);
        }
    }

    /*
       开始扫描
        */
    public boolean StartScan(String strName) {
        Log.d(TAG, "开始扫描: " + strName);

        if (strName != null) {
            // 转换成小写
            strName = strName.toLowerCase();
        }

        // Cancels pending rescans and fast connects. Clearing the map makes every device eligible
        // to be reported again.
        m_cHandler.removeMessages(MSG_SCAN_BT_DEVICE);
        m_cHandler.removeMessages(MSG_FAST_CONNECT);
        m_mapDevice.clear();
        // 需要扫描的名字 set
        m_strScanBluetoothName = strName;

        // 检查设备是否支持ble
        if (!m_cContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.w(TAG, "不支持BLE");
            return false;
        }

        // 检查蓝牙适配器是否为空
        if (m_cBluetoothAdapter == null) {
            final BluetoothManager cBluetoothManager = (BluetoothManager) m_cContext.getSystemService(Context.BLUETOOTH_SERVICE);   // 蓝牙管理器
            m_cBluetoothAdapter = cBluetoothManager.getAdapter();// 获取蓝牙适配器
        }

        // 蓝牙配置文件
        if (m_cBluetoothHfp == null) {
            // On the first call the scan does not start yet; true is returned after the proxy
            // request. When the proxy connects, MSG_SCAN_BT_DEVICE calls StartScan again and this
            // time takes the else branch. If the request is refused, a retry is scheduled after 3
            // s and false is returned.
            boolean bValue = m_cBluetoothAdapter.getProfileProxy(
                    m_cContext, new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (profile == BluetoothProfile.HEADSET) {
                                m_cBluetoothHfp = (BluetoothHeadset) proxy;
                                m_cHandler.sendEmptyMessage(MSG_SCAN_BT_DEVICE);
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {

                        }
                    }, BluetoothProfile.HEADSET);

            if (!bValue) {
                m_cHandler.sendEmptyMessageDelayed(MSG_SCAN_BT_DEVICE, SCAN_BT_DEVICE_DELAY);
                return false;
            }
        }
        else {
            // Reached only once the headset proxy exists.
            m_cBluetoothAdapter.getBluetoothLeScanner().startScan(m_cScanCallback);
            // 设置状态为扫描中
            UpdateStatus(CONNECTION_SCANNING);
        }

        return true;
    }

    /*
       快速连接
        */
    public void FastConnect(String strAddress) {
        // Repeated calls restart the 3 s delay, so only the last address is used.
        m_strAutoConnectAddress = strAddress;
        // 需要快速连接的地址 set
        m_cHandler.removeMessages(MSG_FAST_CONNECT);
        m_cHandler.sendEmptyMessageDelayed(MSG_FAST_CONNECT, SCAN_BT_DEVICE_DELAY);
    }

    /**
     * Runs on the main thread from MSG_FAST_CONNECT. It does nothing if the adapter is not yet
     * obtained or the address is not in the upper-case colon form that checkBluetoothAddress
     * accepts.
     */
    private void FastConnect() {
        if (m_cBluetoothAdapter != null) {
            if (BluetoothAdapter.checkBluetoothAddress(m_strAutoConnectAddress)) {
                // 连接
                Connect(m_strAutoConnectAddress);
            }
        }
    }

    public boolean Connect(String strAddress) {
        // Uppercased to match the form in which the scan map keys are stored.
        strAddress = strAddress.toUpperCase();

        String strEdrAddress = null;
        // Any previous GATT client and pending timeout are dropped first.
        Disconnect();
        m_cBluetoothDevice = m_cBluetoothAdapter.getRemoteDevice(strAddress);   // 连接设备

        if (m_cBluetoothDevice == null) {
            OnServicesDiscoveredFailed();
            m_cHandler.sendEmptyMessageDelayed(MSG_SCAN_BT_DEVICE, SCAN_BT_DEVICE_DELAY);
            return false;
        }

        // A device not seen in the current scan, or seen without a classic address, has no entry
        // here.
        if (m_mapDevice.containsKey(strAddress)) {
            strEdrAddress = m_mapDevice.get(strAddress);
        }

        BluetoothDevice edrDevice = null;
        if (!TextUtils.isEmpty(strEdrAddress)) {
            edrDevice = m_cBluetoothAdapter.getRemoteDevice(strEdrAddress);
        }

        // Without a classic address no GATT connection is opened. The fast-connect retry uses
        // m_strAutoConnectAddress, which need not equal strAddress.
        if (edrDevice == null) {
            m_cHandler.sendEmptyMessageDelayed(MSG_FAST_CONNECT, SCAN_BT_DEVICE_DELAY);
            return false;
        }

        // From API 23 the LE transport is requested explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            m_cBluetoothGatt = m_cBluetoothDevice.connectGatt(m_cContext, false, m_cGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        else {
            m_cBluetoothGatt = m_cBluetoothDevice.connectGatt(m_cContext, false, m_cGattCallback);
        }

        // 设置蓝牙状态为连接中
        UpdateStatus(CONNECTION_CONNECTING);

        // Disconnect above removed any pending timeout, so each Connect arms a fresh 15 s window.
        if (!m_cHandler.hasMessages(MSG_STATUS_CNT_TIME_OUT)) {
            Log.i(TAG, "设置超时: " + CONNECT_BT_DEVICE_TIME_OUT);
            m_cHandler.sendEmptyMessageDelayed(MSG_STATUS_CNT_TIME_OUT, CONNECT_BT_DEVICE_TIME_OUT);
        }

        return true;
    }

    /*
       蓝牙回调处理Callback
        */
    protected BluetoothGattCallback m_cGattCallback = new BluetoothGattCallback() {
        // Runs on a Bluetooth callback thread, not the main thread. The connection continues in a
        // chain: connected leads to an MTU request, a successful MTU change starts service
        // discovery, and completed discovery sets CONNECTION_OK.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) { // 连接
                String address = m_cBluetoothDevice.getAddress();
                Log.i(TAG, "Connected to GATT server. name: " + m_cBluetoothDevice.getName() + " | address: " + address);
                UpdateStatus(CONNECTION_CONNECTED);

                // Service discovery starts only from onMtuChanged, so a refused MTU request fails
                // the whole connection.
                if (!m_cBluetoothGatt.requestMtu(512)) {
                    Log.e(TAG, "requestMtu failed");
                    OnServicesDiscoveredFailed();
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 取消连接
                // Clearing the device makes GetConnectDevice and ConnectEdr see no device after a
                // drop.
                if (m_cBluetoothDevice != null) {
                    Log.i(TAG, "Disconnected from GATT server name: " + m_cBluetoothDevice.getName() + " | address: " + m_cBluetoothDevice.getAddress());
                    m_cBluetoothDevice = null;
                }

                // 蓝牙连接状态为断开链接
                UpdateStatus(CONNECTION_DISCONNECT);

                // Reconnects only if the auto-connect address is a key in the current scan's map.
                if (m_mapDevice.containsKey(m_strAutoConnectAddress)) {
                    FastConnect(m_strAutoConnectAddress);
                }
            }
            else if (newState== BluetoothProfile.STATE_DISCONNECTING) {
                // 蓝牙连接状态为断开链接
                UpdateStatus(CONNECTION_DISCONNECT);
                if (m_mapDevice.containsKey(m_strAutoConnectAddress)) {
                    FastConnect(m_strAutoConnectAddress);
                }
            }
        }

        // The service, the write, read and notify characteristics, and the notify descriptor are
        // all required; any missing one fails the connection.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onServicesDiscovered: " + status);

                BluetoothGattService service = gatt.getService(UUID_BLE_SERVICE);

                if (service == null) {
                    OnServicesDiscoveredFailed();
                    return;
                }

                m_cWriteCharacteristic = service.getCharacteristic(UUID_BLE_WRITE);

                if (m_cWriteCharacteristic == null) {
                    OnServicesDiscoveredFailed();
                    return;
                }

                m_cReadCharacteristic = service.getCharacteristic(UUID_BLE_READ);

                if (m_cReadCharacteristic == null) {
                    OnServicesDiscoveredFailed();
                    return;
                }

                m_cNotifyCharacteristic = service.getCharacteristic(UUID_BLE_NOTIFY);

                if (m_cNotifyCharacteristic == null) {
                    OnServicesDiscoveredFailed();
                }
                else {
                    // 启用通知
                    m_cBluetoothGatt.setCharacteristicNotification(m_cNotifyCharacteristic, true);

                    BluetoothGattDescriptor cDescriptor = m_cNotifyCharacteristic.getDescriptor(UUID_BLE_NOTIFY_DESCRIPTOR);

                    if (cDescriptor == null) {
                        OnServicesDiscoveredFailed();
                        return;
                    }

                    // 设置描述
                    cDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    m_cBluetoothGatt.writeDescriptor(cDescriptor);
                    // 设置状态为连接成功
                    UpdateStatus(CONNECTION_OK);
                    // 自动连接地址为链接设备
                    m_strAutoConnectAddress = m_cBluetoothDevice.getAddress();
                    // StopScan also cancels the connect timeout. Because the status is already OK,
                    // StopScan leaves it unchanged.
                    m_cHandler.sendEmptyMessage(MSG_CONNECT_EDR);
                    StopScan();
                }
            }
            else {
                Log.e(TAG, "onServicesDiscovered received: " + status);

                // 代表服务发现失败
                OnServicesDiscoveredFailed();
            }
        }

        // Blocks this callback thread, polling once a second, until the main thread has taken the
        // previous read message. The value is then appended under the buffer lock and a new read
        // message is posted.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            while (m_cHandler.hasMessages(MSG_STATUS_READ_DATA)) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // 读取数据（这里为接受数据）
            byte[] value = characteristic.getValue();
            synchronized (m_lsReadDataList1) {
                m_lsReadDataList.add(value);
            }
            m_cHandler.sendEmptyMessage(MSG_STATUS_READ_DATA);
        }

        // Any negotiated MTU is accepted; only the status decides whether discovery starts.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            // 0 BluetoothGatt.GATT_SUCCESS
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (!m_cBluetoothGatt.discoverServices()) { // 服务发现启动失败
                    Log.e(TAG, "Attempting to start service discovery failed");
                    OnServicesDiscoveredFailed();
                }
            }
            else {
                Log.e(TAG, "onMtuChanged failed： mtu: " + mtu + " | status: " + status);
                OnServicesDiscoveredFailed();
            }
        }
    };

    /*
       断开连接
        */
    public void Disconnect() {
        // close releases the client after disconnect. Nulling the field makes repeated calls
        // harmless. The status and m_cBluetoothDevice are left as they are.
        if (m_cBluetoothGatt != null) {
            m_cBluetoothGatt.disconnect();
            m_cBluetoothGatt.close();
            m_cBluetoothGatt = null;
        }

        // Removing the timeout stops an attempt that was abandoned from later being reported as
        // failed.
        m_cHandler.removeMessages(MSG_STATUS_CNT_TIME_OUT);
    }

    /**
     * Cancels pending timeouts, rescans and fast connects as well as the scan itself. The status
     * goes back to NONE only when it was SCANNING, so calling this while connecting or connected
     * keeps the link state.
     */
    public void StopScan() {
        m_cHandler.removeMessages(MSG_STATUS_CNT_TIME_OUT);
        m_cHandler.removeMessages(MSG_SCAN_BT_DEVICE);
        m_cHandler.removeMessages(MSG_FAST_CONNECT);

        if (m_cBluetoothAdapter != null) {
            m_cBluetoothAdapter.getBluetoothLeScanner().stopScan(m_cScanCallback);
        }

        if (m_iBluetoothConnectStatus == CONNECTION_SCANNING) {
            UpdateStatus(CONNECTION_NONE);
        }
    }

    public int GetConnectStatus() {
        return m_iBluetoothConnectStatus;
    }

    public void Destroy() {
        StopScan();
        // 特征值回复空
        m_cNotifyCharacteristic = null;
        m_cWriteCharacteristic = null;
        m_cReadCharacteristic = null;
        // 主动断开
        Disconnect();

        if (m_cBluetoothDevice != null) {
            m_cBluetoothDevice = null;
        }

        // Also drops status, data and send notifications that were still pending, so listeners may
        // not hear the final status. Listeners and the singleton stay in place.
        m_cHandler.removeCallbacksAndMessages(null);
    }

    public BluetoothDevice GetConnectDevice() {
        return m_cBluetoothDevice;
    }

    public boolean UpdateGlassesConfig(GlassesConfig cConfig) {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // The payload comes from GlassesConfig.ToBytes with argument 1. The result follows Send,
        // so it is false when the packet is only queued.
        return Send(cConfig.ToBytes((byte) 1), false);
    }

    public boolean ChangeGlassesMode(byte ucMode) {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // Modes outside 1 to 3 are replaced by 1; for example 0, 5 or a negative byte all send
        // mode 1.
        if (ucMode < 1 || ucMode > 3) {
            ucMode = 1;
        }

        byte[] ucBuff = new byte[] {
                2, ucMode
        };

        return Send(ucBuff, false);
    }

    public boolean GetGlassesMode() {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // The reply is decoded in MSG_STATUS_READ_DATA under code 3 and reaches OnGetMode.
        return Send(new byte[] { 3 }, false);
    }

    public boolean SetGlassesStatus(byte ucRender, byte ucLowBlue, byte ucBrightness, byte ucEye) {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // Command 4 carries the four status bytes in this order. No reply with code 4 is decoded;
        // reading them back uses GetGlassesStatus.
        byte[] ucBuff = new byte[] {
                4, ucRender, ucLowBlue, ucBrightness, ucEye
        };

        return Send(ucBuff, false);
    }

    public boolean GetGlassesStatus() {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // The reply with code 5 reaches OnGetGlassesStatus.
        return Send(new byte[] { 5 }, false);
    }

    public boolean GetGlassesBattery() {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // The reply with code 6 reaches OnBluetoothBatteryCapacity.
        return Send(new byte[] { 6 }, false);
    }

    public boolean GetGlassesVersion() {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // 0x55 is 85, the code under which the version string reply is decoded.
        return Send(new byte[] { 0x55 }, false);
    }

    public boolean GetGlassesDistance() {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // The reply with code 7 carries a 16-bit distance for OnGetDistance.
        return Send(new byte[] { 7 }, false);
    }

    public boolean GetUserLog() {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // A well-formed reply triggers OnGetUserLogList and then sends command 9 automatically.
        return Send(new byte[] { 8 }, false);
    }

    public boolean GetNowUserLog() {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // The reply with code 16 carries one record for OnGetNowUserLog.
        return Send(new byte[] { 16 }, false);
    }

    public boolean PlaySound(byte ucSound) {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // No reply to command 10 is decoded.
        byte[] ucBuff = new byte[] {
                10, ucSound
        };

        return Send(ucBuff, false);
    }

    public boolean Calibration() {
        if (m_iBluetoothConnectStatus != CONNECTION_OK) {
            return false;
        }

        // The reply with code 11 is parsed into GlassesCalibration for OnCalibration.
        return Send(new byte[] { 11 }, false);
    }

    protected void ConnectEdr() {
        // The field is copied to a local first because the GATT thread may set it to null while
        // this worker thread runs.
        BluetoothDevice cDevice = m_cBluetoothDevice;
        String strEdrAddress = cDevice == null ? null : m_mapDevice.get(cDevice.getAddress());

        // No classic address means there is nothing to connect over RFCOMM.
        if (TextUtils.isEmpty(strEdrAddress)) {
            return;
        }

        BluetoothDevice cEdrDevice = m_cBluetoothAdapter.getRemoteDevice(strEdrAddress);

        // 耳机已连接时不再连接
        if (IsConnectHfp(cEdrDevice)) {
            return;
        }

        try {
            // connect blocks this worker thread until the link is made or throws; a failure is
            // only logged.
            BluetoothSocket cSocket = cEdrDevice.createRfcommSocketToServiceRecord(UUID_SPP);
            cSocket.connect();
        }
        catch (IOException e) {
            Log.e(TAG, "ConnectEdr failed: " + strEdrAddress + " | " + e.getMessage());
        }
    }
}
