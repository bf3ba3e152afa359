/*
 * Holds the glasses' reminder settings and serializes them into a 21-byte command packet. Byte 0
 * is the caller's command code, followed by six little-endian shorts and then eight single bytes
 * in field order. The constructor only stores each value. ToBytes chains writes by feeding each
 * Utils.SetLittleByte return value, the next free index, into the following call.
 */
package io.welnerix;

public class GlassesConfig {

    public short m_i16FarDistance;      //看远的基准距离
    public short m_i16MeasuringInterval;//每隔时间测距
    public short m_i16ContinuousFarTime;//连续看远的提醒时间
    public short m_i16ContinuousNearTime;//连续看近的提醒时间
    public short m_i16LeftTime;//左眼强制戴眼镜时间
    public short m_i16RightTime;//右眼强制不戴眼镜时间
    public byte m_i8ForceAlert1;//强制戴眼镜提醒
    public byte m_i8ForceAlert2;//强制不戴眼镜提醒
    public byte m_i8RepeatRemind;//重复提醒
    public byte m_i8SoundEffect;//音效
    public byte m_i8MusicVolume;//音量大小
    public byte m_i8BootUpRemind;//开机提示
    public byte m_i8FarRemind;//远视力提醒
    public byte m_i8NearRemind;// 近视力提醒

    public GlassesConfig(short i16FarDistance, short i16MeasuringInterval, short i16ContinuousFarTime, short i16ContinuousNearTime, short i16LeftTime, short i16RightTime, byte i8ForceAlert1, byte i8ForceAlert2, byte i8RepeatRemind, byte i8SoundEffect, byte i8MusicVolume, byte i8BootUpRemind, byte i8FarRemind, byte i8NearRemind)
    {
        m_i16FarDistance = i16FarDistance;
        m_i16MeasuringInterval = i16MeasuringInterval;
        m_i16ContinuousFarTime = i16ContinuousFarTime;
        m_i16ContinuousNearTime = i16ContinuousNearTime;
        m_i16LeftTime = i16LeftTime;
        m_i16RightTime = i16RightTime;
        m_i8ForceAlert1 = i8ForceAlert1;
        m_i8ForceAlert2 = i8ForceAlert2;
        m_i8RepeatRemind = i8RepeatRemind;
        m_i8SoundEffect = i8SoundEffect;
        m_i8MusicVolume = i8MusicVolume;
        m_i8BootUpRemind = i8BootUpRemind;
        m_i8FarRemind = i8FarRemind;
        m_i8NearRemind = i8NearRemind;
    }

    /**
     * The sizes account for every byte: 1 command byte, plus six shorts at 2 bytes each (indexes 1
     * to 12), plus eight bytes (13 to 20), gives 21. Adding, removing or resizing a field means
     * changing the array length too. For example, m_i16FarDistance 500 (0x01F4) lands as
     * data[1]=0xF4, data[2]=0x01.
     */
    public byte[] ToBytes(byte cmd)
    {
        byte[] data = new byte[21];
        // Starts at 1 because byte 0 is reserved for cmd.
        int iIndex = 1;

        data[0] = cmd;
        iIndex = Utils.SetLittleByte(data, iIndex, m_i16FarDistance);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i16MeasuringInterval);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i16ContinuousFarTime);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i16ContinuousNearTime);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i16LeftTime);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i16RightTime);
        // These fields are byte, so the byte overload is chosen and each call advances the index
        // by one.
        iIndex = Utils.SetLittleByte(data, iIndex, m_i8ForceAlert1);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i8ForceAlert2);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i8RepeatRemind);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i8SoundEffect);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i8MusicVolume);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i8BootUpRemind);
        iIndex = Utils.SetLittleByte(data, iIndex, m_i8FarRemind);
        // The return value is dropped because this write fills data[20], the last slot.
        Utils.SetLittleByte(data, iIndex, m_i8NearRemind);

        return data;
    }

}
