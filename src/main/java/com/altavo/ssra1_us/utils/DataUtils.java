/*
 * Static helpers that turn raw device bytes into a list of unsigned values or into 16-bit and
 * little-endian integers.
 */
package com.altavo.ssra1_us.utils;

import java.util.ArrayList;

public class DataUtils {

    /**
     * 获取十六进制 事件id（跳过前4个字节）
     */
    public static ArrayList<Integer> intToHex(byte[] buffer) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // Starts at index 4, so a buffer of 4 bytes or fewer gives an empty list; each byte is
        // masked to the range 0..255.
        for (int i = 4; i < buffer.length; i++) {
            list.add(buffer[i] & 0XFF);
        }
        return list;
    }

    public static int bytesToInt2(byte[] buf, int offset) {
        int p1 = buf[offset] & 0xff;
        int p2 = buf[offset + 1] & 0xff;
        // Unsigned big-endian: bytes 0x12 0x34 give 0x1234 = 4660.
        return p1 << 8 | p2;
    }

    public static int bytesToInt(byte[] bytes, int off) {
        int high = (bytes[off] & 0xFF);
        int low = (bytes[off + 1] & 0xFF);
        // A set top bit means a negative 16-bit value: bytes 0xFF 0xFE give 65534 - 65536 = -2.
        if ((bytes[off] & 0x80) == 0x80) {
            return (high << 8 | low) - 65536;
        } else {
            return high << 8 | low;
        }
    }


    public static int toInt(byte[] b) {
        int sum = 0;
        for (int i = 0; i < b.length; i++) {
            // Little-endian: byte i is shifted left by 8*i, so {0x01, 0x02} gives 1 + 512 = 513.
            sum = sum + ((b[i] & 0xff) << (8 * i));
        }
        return sum;
    }
}
