/*
 * Robolectric test of AudioMonitor fed by a scripted Robolectric audio source instead of a
 * microphone. Recording runs on its own thread while the test polls the source's silent-read
 * counter. The test then stops recording and checks the per-minute levels read back through
 * SleepDatabase, the single clip row and its WAV file. Every expected number follows from the
 * script: loud chunks, quiet chunks, then silence.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.hometab.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class AudioMonitorTest {

    /** 30 chunks of a ±1000 square wave (60 dB), then 20 of ±100 (40 dB), then silence. */
    private static class NightSource implements ShadowAudioRecord.AudioRecordSource {
        /**
         * reads is touched only by the recording thread; silentReads is volatile because the test
         * thread polls it.
         */
        int reads;
        volatile int silentReads;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            // After the 50 scripted chunks, each read waits 5 ms and returns 0 samples.
            if (reads == 50) {
                silentReads++;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            // The first 30 reads use amplitude 1000 and the next 20 use 100. A square wave's RMS
            // equals its amplitude, and 20·log10 of 1000 and 100 gives 60 and 40 dB.
            short amplitude = (short) (reads++ < 30 ? 1000 : 100);
            for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
            return size;
        }
    }

    @After
    public void clearSource() {
        // The source is static in the shadow, so it is cleared to keep it from reaching a later
        // test.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aRecordingLeavesMinuteLevelsAndKeepsTheNoisyStretchAsAPlayableClip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase database = SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase();
        NightSource source = new NightSource();
        ShadowAudioRecord.setSource(source);
        File dir = new File(context.getExternalFilesDir(null), "SoundData");

        long before = System.currentTimeMillis();
        AudioMonitor monitor = new AudioMonitor(database);
        monitor.setSavePath(dir.getPath() + "/");
        monitor.setSaveFiles(true);
        monitor.startRecording();
        // Waits for two silent reads, polling at most 2000 times at 5 ms, which is about 10
        // seconds.
        for (int i = 0; i < 2000 && source.silentReads < 2; i++) Thread.sleep(5);
        // The level reported is that of the last non-empty chunk, 40 dB.
        assertEquals(40.0, monitor.getSoundLevel(), 0.01);
        monitor.stopRecording();

        AudioLevelHistory history = SleepDatabase.getInstance(context).getAudioMinuteData(before - 60000, System.currentTimeMillis());
        double max = 0;
        for (int i = 0; i < history.timestamps.size(); i++) {
            assertEquals(0, history.timestamps.get(i) % 60000);
            assertTrue(history.averageLevels.get(i) >= 40.0 && history.averageLevels.get(i) <= 60.0);
            max = Math.max(max, history.maxLevels.get(i));
        }
        assertEquals(60.0, max, 0.01);
        // If all 50 chunks fall within one minute, the average is (30·60 + 20·40) / 50 = 52 dB.
        if (history.timestamps.size() == 1) assertEquals(52.0, history.averageLevels.get(0), 0.01);

        Cursor clip = database.rawQuery("SELECT PATH, AVG_AUDIO_LEVEL, MAX_AUDIO_LEVEL, NOISE_AREA FROM AUDIO_FILES", null);
        assertEquals(1, clip.getCount());
        clip.moveToFirst();
        // (30·60 + 10·40) / 40 = 55 dB, so the one clip holds the 30 loud chunks and the first 10
        // quiet ones.
        assertEquals((30 * 60.0 + 10 * 40.0) / 40, clip.getDouble(1), 0.01);
        assertEquals(60.0, clip.getDouble(2), 0.01);
        // 30 × 5.0 × 0.1 gives an expected noise area of 15.
        assertEquals(30 * 5.0 * 0.1, clip.getDouble(3), 0.01);
        try (RandomAccessFile wav = new RandomAccessFile(clip.getString(0), "r")) {
            byte[] header = new byte[44];
            wav.readFully(header);
            assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
            assertEquals("WAVE", new String(header, 8, 4, "US-ASCII"));
            // A 44-byte header plus 40 chunks of 1600 16-bit samples gives 44 + 128,000 = 128,044
            // bytes.
            assertEquals(44 + 40 * 1600 * 2, wav.length());
        }
        clip.close();
    }
}
