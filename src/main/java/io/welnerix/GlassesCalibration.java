/*
 * Holds one calibration record from the glasses, decoded field by field from a byte array and
 * formatted as multi-line text for display.
 */
package io.welnerix;

import androidx.annotation.NonNull;

public class GlassesCalibration {

    public static final int SIZE = 8;

    public byte m_i8CaliFlag;
    public byte m_i8XTalkCal;
    public short m_i16OffsetCal;
    public short m_i16RefTof;

    /**
     * Reads from iStart two single bytes, then two little-endian shorts at iStart+2 and iStart+4.
     * That covers 6 of the 8 bytes SIZE reserves per record. The array must reach at least
     * iStart+5.
     */
    public void FromBytes(byte[] i8Data, int iStart)
    {
        int iIndex = iStart;

        m_i8CaliFlag = i8Data[iIndex];
        iIndex += 1;
        m_i8XTalkCal = i8Data[iIndex];
        iIndex += 1;
        m_i16OffsetCal = Utils.GetLittleByteShort(i8Data, iIndex);
        iIndex += 2;
        m_i16RefTof = Utils.GetLittleByteShort(i8Data, iIndex);
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("Cali Flag: %d\nxtalk cal: %d\noffset cal: %d\nRefTof: %d", m_i8CaliFlag, m_i8XTalkCal, m_i16OffsetCal, m_i16RefTof);
    }

}
