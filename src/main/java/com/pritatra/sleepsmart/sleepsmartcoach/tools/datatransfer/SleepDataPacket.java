/*
 * Decodes the concatenated transfer bytes into per-minute pressure series. The data is a 12-byte
 * header whose first four bytes give a length, followed by 6-byte records that each hold two
 * 3-byte little-endian values. Each record becomes two consecutive one-minute entries with the
 * same values, with times counted back from endTime.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer;

import android.text.format.DateUtils;
import java.util.ArrayList;
import java.util.Arrays;

public class SleepDataPacket {

    private ArrayList<Long> timestamps;
    private ArrayList<Integer> airAvgs;
    private ArrayList<Integer> airMaxSubMins;
    private int packetCount;
    private long startTime;

    public SleepDataPacket(byte[] data, long endTime) {
        byte[] infoPacket;
        byte[] dataPacket;

        infoPacket = Arrays.copyOfRange(data, 0, 12);
        // Math.min keeps the range valid for data shorter than 12 bytes; copyOfRange then pads
        // infoPacket with zeros, giving a declared count of (0 - 12) / 6 = -2, which is clamped to
        // 0.
        dataPacket = Arrays.copyOfRange(data, Math.min(12, data.length), data.length);

        int declaredCount = (((infoPacket[0] & 0xFF) << 24) + ((infoPacket[1] & 0xFF) << 16)
                + ((infoPacket[2] & 0xFF) << 8) + (infoPacket[3] & 0xFF) - 12) / 6;
        // Clamped to the full records actually present; e.g. a declared length of 132 gives (132 -
        // 12) / 6 = 20, but 90 data bytes allow only 15.
        packetCount = Math.max(0, Math.min(declaredCount, dataPacket.length / 6));

        // count back from the whole minute of endTime, two minutes per record
        startTime = endTime - (endTime % DateUtils.MINUTE_IN_MILLIS) - (packetCount * 2 * DateUtils.MINUTE_IN_MILLIS);

        timestamps = new ArrayList<>();
        airAvgs = new ArrayList<>();
        airMaxSubMins = new ArrayList<>();

        // Example: endTime 10:07:30 rounds to 10:07:00, and 15 records span 30 minutes, so the
        // entries run from 09:37:00 to 10:06:00.
        for (int i = 0; i < packetCount; i++) {
            int base = i * 6;

            // inserting TIME_STAMP value
            timestamps.add(startTime);
            // inserting AIR_AVG value
            airAvgs.add((dataPacket[base] & 0xFF) + ((dataPacket[base + 1] & 0xFF) << 8) + ((dataPacket[base + 2] & 0xFF) << 16));
            // inserting AIR_MAXSUBMIN value
            airMaxSubMins.add((dataPacket[base + 3] & 0xFF) + ((dataPacket[base + 4] & 0xFF) << 8) + ((dataPacket[base + 5] & 0xFF) << 16));

            startTime += DateUtils.MINUTE_IN_MILLIS;

            // inserting TIME_STAMP value
            timestamps.add(startTime);
            // inserting AIR_AVG value
            airAvgs.add((dataPacket[base] & 0xFF) + ((dataPacket[base + 1] & 0xFF) << 8) + ((dataPacket[base + 2] & 0xFF) << 16));
            // inserting AIR_MAXSUBMIN value
            airMaxSubMins.add((dataPacket[base + 3] & 0xFF) + ((dataPacket[base + 4] & 0xFF) << 8) + ((dataPacket[base + 5] & 0xFF) << 16));

            // After the loop, startTime has advanced back to the whole minute of endTime, which is
            // what getStartTime returns.
            startTime += DateUtils.MINUTE_IN_MILLIS;
        }
    }

    public int getPacketCount() {
        return this.packetCount;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getTimestamp(int index) {
        return timestamps.get(index);
    }

    public int getAirAvg(int index) {
        return airAvgs.get(index);
    }

    public int getAirMaxSubMin(int index) {
        return airMaxSubMins.get(index);
    }

    /**
     * Returns the packet's own list, not a copy.
     */
    public ArrayList<Long> getTimestamps() {
        return timestamps;
    }

    public ArrayList<Integer> getAirAvgs() {
        return airAvgs;
    }

    public ArrayList<Integer> getAirMaxSubMins() {
        return airMaxSubMins;
    }
}
