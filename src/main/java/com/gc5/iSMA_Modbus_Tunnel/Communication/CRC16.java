package com.gc5.iSMA_Modbus_Tunnel.Communication;

/**
 * Modbus RTU CRC-16: initial value 0xFFFF, reflected polynomial 0xA001. The frame carries the
 * result low byte first.
 */
public class CRC16 {
    public static int calc(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
