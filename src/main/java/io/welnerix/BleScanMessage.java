package io.welnerix;

/**
 * One glasses advertisement as BluetoothConnect parses it, from the 29-byte hash layout or from
 * the MSLAIG-flagged TLV entries. Setters return this so they can be chained.
 */
public class BleScanMessage {

    private int m_iVid;
    private int m_iUid;
    private int m_iPid;
    private int m_iDeviceType;
    private int m_iVersion;
    private boolean m_bShowDialog;
    private String m_sFlagContent;
    private int m_iPairedFlag;
    private byte[] m_arrPhoneVirtualAddress;
    private String m_sEdrAddr;
    private int m_iEdrStatus;
    private int m_iSeq;
    private int m_iAction;
    private boolean m_bLeftCharging;
    private int m_iLeftDeviceQuantity;
    private boolean m_bRightCharging;
    private int m_iRightDeviceQuantity;
    private boolean m_bDeviceCharging;
    private int m_iChargingBinQuantity;
    private int m_iChargingBinStatus;
    private int m_iChargingBinMode;
    private int m_iTwsFlag;
    private int m_iMainDevFlag;
    private boolean m_bEnableConnect;
    private int m_iConnectWay;
    private byte[] m_arrHash;

    public BleScanMessage setVid(int value) {
        m_iVid = value;
        return this;
    }

    public BleScanMessage setUid(int value) {
        m_iUid = value;
        return this;
    }

    public BleScanMessage setPid(int value) {
        m_iPid = value;
        return this;
    }

    public BleScanMessage setDeviceType(int value) {
        m_iDeviceType = value;
        return this;
    }

    public int getDeviceType() {
        return m_iDeviceType;
    }

    public BleScanMessage setVersion(int value) {
        m_iVersion = value;
        return this;
    }

    public int getVersion() {
        return m_iVersion;
    }

    public BleScanMessage setShowDialog(boolean value) {
        m_bShowDialog = value;
        return this;
    }

    public BleScanMessage setFlagContent(String value) {
        m_sFlagContent = value;
        return this;
    }

    public String getFlagContent() {
        return m_sFlagContent;
    }

    public BleScanMessage setPairedFlag(int value) {
        m_iPairedFlag = value;
        return this;
    }

    public BleScanMessage setPhoneVirtualAddress(byte[] value) {
        m_arrPhoneVirtualAddress = value;
        return this;
    }

    public BleScanMessage setEdrAddr(String value) {
        m_sEdrAddr = value;
        return this;
    }

    public String getEdrAddr() {
        return m_sEdrAddr;
    }

    public BleScanMessage setEdrStatus(int value) {
        m_iEdrStatus = value;
        return this;
    }

    public BleScanMessage setSeq(int value) {
        m_iSeq = value;
        return this;
    }

    public BleScanMessage setAction(int value) {
        m_iAction = value;
        return this;
    }

    public BleScanMessage setLeftCharging(boolean value) {
        m_bLeftCharging = value;
        return this;
    }

    public BleScanMessage setLeftDeviceQuantity(int value) {
        m_iLeftDeviceQuantity = value;
        return this;
    }

    public BleScanMessage setRightCharging(boolean value) {
        m_bRightCharging = value;
        return this;
    }

    public BleScanMessage setRightDeviceQuantity(int value) {
        m_iRightDeviceQuantity = value;
        return this;
    }

    public BleScanMessage setDeviceCharging(boolean value) {
        m_bDeviceCharging = value;
        return this;
    }

    public BleScanMessage setChargingBinQuantity(int value) {
        m_iChargingBinQuantity = value;
        return this;
    }

    public BleScanMessage setChargingBinStatus(int value) {
        m_iChargingBinStatus = value;
        return this;
    }

    public BleScanMessage setChargingBinMode(int value) {
        m_iChargingBinMode = value;
        return this;
    }

    public BleScanMessage setTwsFlag(int value) {
        m_iTwsFlag = value;
        return this;
    }

    public BleScanMessage setMainDevFlag(int value) {
        m_iMainDevFlag = value;
        return this;
    }

    public BleScanMessage setEnableConnect(boolean value) {
        m_bEnableConnect = value;
        return this;
    }

    public BleScanMessage setConnectWay(int value) {
        m_iConnectWay = value;
        return this;
    }

    public BleScanMessage setHash(byte[] value) {
        m_arrHash = value;
        return this;
    }
}
