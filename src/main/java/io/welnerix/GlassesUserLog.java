/*
 * Represents one 16-byte usage record from the glasses: viewing totals, average distances, a
 * switch count and the mode. ToBytes and FromBytes use the same little-endian layout, so a record
 * written by one is read back unchanged by the other. toString formats the record as labelled
 * text.
 */
package io.welnerix;

import androidx.annotation.NonNull;

public class GlassesUserLog {

    public static final int SIZE = 16;

    public byte    m_i8Mode;                // 当前模式
    public int     m_iFarTime;              //看远总时长
    public int     m_iNearTime;             //看近总时长
    public short   m_i16AverageFarDistance; //平均看远距离
    public short   m_i16AverageNearDistance;//平均看近距离
    public short   m_i16SwitchCount;        //看远看近切换次数

    /**
     * Writes the ints at offsets 0 and 4, the shorts at 8, 10 and 12, and the mode at 14. Byte 15
     * stays zero.
     */
    public byte[] ToBytes()
    {
        byte[] data = new byte[SIZE];
        int iIndex = 0;

        iIndex = Utils.SetLittleByte(data, iIndex, m_iFarTime);
        iIndex = Utils.SetLittleByte(data, iIndex, m_iNearTime);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i16AverageFarDistance);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i16AverageNearDistance);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i16SwitchCount);
        Utils.SetLittleByte(data, iIndex, m_i8Mode);

        return data;
    }

    /**
     * Uses the same offsets as ToBytes, relative to iStart, so consecutive records sit SIZE bytes
     * apart. The array must reach at least iStart+14.
     */
    public void FromBytes(byte[] i8Data, int iStart) {
        int iIndex = iStart;

        m_iFarTime = Utils.GetLittleByteInt(i8Data, iIndex);
        iIndex += 4;
        m_iNearTime = Utils.GetLittleByteInt(i8Data, iIndex);
        iIndex += 4;
        m_i16AverageFarDistance = Utils.GetLittleByteShort(i8Data, iIndex);
        iIndex += 2;
        m_i16AverageNearDistance = Utils.GetLittleByteShort(i8Data, iIndex);
        iIndex += 2;
        m_i16SwitchCount = Utils.GetLittleByteShort(i8Data, iIndex);
        iIndex += 2;
        m_i8Mode = i8Data[iIndex];
    }

    @NonNull
    @Override
    public String toString() {
        // The labels give times in milliseconds and distances in millimetres.
        return String.format("看远总时长: %d毫秒\n看近总时长: %d毫秒\n平均看远距离: %d毫米\n平均看近距离: %d毫米\n看远看近切换次数: %d\n当前模式: %d\n", m_iFarTime, m_iNearTime, m_i16AverageFarDistance, m_i16AverageNearDistance, m_i16SwitchCount, m_i8Mode);
    }

}
