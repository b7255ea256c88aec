/*
 * Checks how SleepDataPacket parses a raw buffer: a 12-byte header whose bytes 2 and 3 hold a
 * big-endian length, followed by 6-byte records. The buffer helper sets byte b of record i to i ×
 * 16 + b + 1, so each three-byte field can be traced by eye.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SleepDataPacketTest {

    /**
     * declaredLength counts the header too: for two records it is 12 + 2 × 6 = 24.
     */
    private static byte[] buffer(int declaredLength, int records) {
        byte[] data = new byte[12 + records * 6];
        data[2] = (byte) (declaredLength >> 8);
        data[3] = (byte) declaredLength;
        for (int i = 0; i < records; i++) {
            for (int b = 0; b < 6; b++) {
                data[12 + i * 6 + b] = (byte) (i * 16 + b + 1);
            }
        }
        return data;
    }

    @Test
    public void recordsBecomeTwoMinuteSamplesCountedBackFromTheEndMinute() {
        // The end time of 10.5 minutes is cut to minute 10, and the 4 samples count back from it,
        // taking minutes 6 to 9.
        long end = 10 * 60000L + 30000L;
        SleepDataPacket packet = new SleepDataPacket(buffer(12 + 2 * 6, 2), end);

        assertEquals(2, packet.getPacketCount());
        assertEquals(4, packet.getTimestamps().size());
        assertEquals(6 * 60000L, packet.getTimestamp(0));
        assertEquals(9 * 60000L, packet.getTimestamp(3));
        // Each record yields two samples with the same values. Bytes 01 02 03, read low byte
        // first, give 0x030201 for the average, and bytes 04 05 06 give 0x060504.
        assertEquals(0x030201, packet.getAirAvg(0));
        assertEquals(0x030201, packet.getAirAvg(1));
        assertEquals(0x060504, packet.getAirMaxSubMin(1));
        // Record 1 starts at 0x11, so its samples read 0x131211 and 0x161514.
        assertEquals(0x131211, packet.getAirAvg(2));
        assertEquals(0x161514, packet.getAirMaxSubMin(3));
    }

    @Test
    public void aLengthBeyondTheBufferReadsOnlyTheRecordsPresent() {
        // The header declares 5 records but the buffer holds 1, so only that record is read,
        // giving 2 samples.
        SleepDataPacket packet = new SleepDataPacket(buffer(12 + 5 * 6, 1), 60000L * 100);
        assertEquals(1, packet.getPacketCount());
        assertEquals(2, packet.getAirAvgs().size());
        // A declared length of 0 yields no records, even though the buffer holds one.
        assertEquals(0, new SleepDataPacket(buffer(0, 1), 60000L).getPacketCount());
    }
}
