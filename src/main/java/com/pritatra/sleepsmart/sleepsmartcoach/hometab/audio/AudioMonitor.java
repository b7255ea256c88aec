/*
 * Measures microphone loudness on a background thread and turns it into database rows.
 * startRecording opens a 16 kHz mono 16-bit AudioRecord and starts a thread that reads chunks. For
 * each chunk, onChunk computes dB, publishes it through soundLevel, adds it to the current
 * wall-clock minute and, when saving is on, passes it to keepClip. stopRecording ends the loop,
 * waits for the thread, then flushes the last minute and closes any open clip. setSavePath must be
 * called before the first loud chunk while saving is on, since openClip builds its directory from
 * it.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.hometab.audio;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone through the night on its own thread. It keeps the current sound level
 * in dB, writes one AUDIO_MINUTE_DATA row a minute, and, when keeping files is on, saves each
 * noisy stretch as a WAV file with its AUDIO_FILES row.
 */
public class AudioMonitor {
    private static final int SAMPLE_RATE = 16000;
    /** A level of 1 (full scale 32767) is 0 dB; a quiet bedroom reads about 30 dB. */
    private static final double NOISY_DB = 55.0;
    /**
     * 1,600 samples, a tenth of a second, so the chunk counts are in 100 ms steps: 10 quiet chunks
     * end a clip after 1 s, and 300 chunks cap it at 30 s.
     */
    private static final int CHUNK_SAMPLES = SAMPLE_RATE / 10;
    /** A clip ends after this many quiet chunks in a row, or at its longest. */
    private static final int QUIET_CHUNKS_TO_END = 10;
    private static final int MAX_CLIP_CHUNKS = 300;

    private final SQLiteDatabase database;
    private String savePath;
    private boolean saveFiles;
    /**
     * Written by the recording thread and read from other threads, hence volatile; running also
     * tells the loop when to stop.
     */
    private volatile double soundLevel;
    private volatile boolean running;
    private Thread recordingThread;

    /**
     * Minute accumulators, filled by the recording thread and flushed once more by stopRecording
     * after the join.
     */
    private long startDate;
    private long minuteStamp;
    private double minuteSum;
    private double minuteMax;
    private int minuteCount;

    /**
     * The open clip, or null when there is none; the clip fields below describe it and are reset
     * by openClip.
     */
    private RandomAccessFile clipFile;
    private String clipPath;
    private long clipStart;
    private double clipSum;
    private double clipMax;
    private double clipNoiseArea;
    private int clipChunks;
    private int quietChunks;

    public AudioMonitor(SQLiteDatabase database) {
        this.database = database;
    }

    public void setSavePath(String dirPath) {
        savePath = dirPath;
    }

    public void setSaveFiles(boolean saveFiles) {
        this.saveFiles = saveFiles;
    }

    public double getSoundLevel() {
        return soundLevel;
    }

    public synchronized void startRecording() {
        if (running) return;
        // At least one chunk in bytes (1,600 × 2 = 3,200), so a full-chunk read fits the buffer.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), CHUNK_SAMPLES * 2);
        final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // If the microphone cannot be opened, the call returns with running still false, so
        // nothing is recorded and stopRecording does nothing.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            return;
        }
        startDate = System.currentTimeMillis();
        // Floored to the minute: 10:03:27.5 becomes 10:03:00.000, the same stamping onChunk
        // applies to later chunks.
        minuteStamp = startDate - startDate % DateUtils.MINUTE_IN_MILLIS;
        // Set before the thread starts so that its loop does not exit at once.
        running = true;
        recorder.startRecording();
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] chunk = new short[CHUNK_SAMPLES];
                // Stops within one read after running turns false; the thread then releases the
                // recorder itself.
                while (running) {
                    int read = recorder.read(chunk, 0, chunk.length);
                    if (read > 0) onChunk(chunk, read, System.currentTimeMillis());
                }
                recorder.stop();
                recorder.release();
            }
        }, "AudioMonitor");
        recordingThread.start();
    }

    public synchronized void stopRecording() {
        if (!running) return;
        running = false;
        try {
            // Waits up to 2 s for the loop to finish before the last minute and clip are written
            // on the caller's thread.
            recordingThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        writeMinute();
        closeClip();
    }

    private void onChunk(short[] chunk, int length, long now) {
        double sumSquares = 0;
        for (int i = 0; i < length; i++) sumSquares += (double) chunk[i] * chunk[i];
        // RMS in dB against a level of 1: an RMS of 1,000 gives 60 dB. The floor of 1 keeps
        // silence at 0 dB instead of taking the log of zero.
        double level = 20 * Math.log10(Math.max(1.0, Math.sqrt(sumSquares / length)));
        soundLevel = level;

        long stamp = now - now % DateUtils.MINUTE_IN_MILLIS;
        // A new minute first writes the finished one under its old stamp, then switches.
        if (stamp != minuteStamp) {
            writeMinute();
            minuteStamp = stamp;
        }
        minuteSum += level;
        // The first chunk of a minute sets the maximum outright, since writeMinute leaves it at 0.
        minuteMax = minuteCount == 0 ? level : Math.max(minuteMax, level);
        minuteCount++;

        if (saveFiles) keepClip(chunk, length, level, now);
    }

    private void writeMinute() {
        // No row is written for a minute without chunks, such as a stop right after a flush.
        if (minuteCount == 0) return;
        ContentValues row = new ContentValues();
        row.put("START_DATE", startDate);
        row.put("TIME_STAMP", minuteStamp);
        row.put("AUDIO_AVG", minuteSum / minuteCount);
        row.put("AUDIO_MAX", minuteMax);
        database.insert("AUDIO_MINUTE_DATA", null, row);
        minuteSum = 0;
        minuteMax = 0;
        minuteCount = 0;
    }

    private void keepClip(short[] chunk, int length, double level, long now) {
        if (clipFile == null) {
            // A clip starts only with a chunk above 55 dB, and that chunk is written as its first.
            if (level <= NOISY_DB) return;
            openClip(now);
            // openClip leaves clipFile null when the file cannot be made, so the chunk is dropped.
            if (clipFile == null) return;
        }
        byte[] pcm = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            // Little-endian 16-bit PCM, low byte first, as WAV sample data is laid out.
            pcm[2 * i] = (byte) chunk[i];
            pcm[2 * i + 1] = (byte) (chunk[i] >> 8);
        }
        try {
            clipFile.write(pcm);
        } catch (IOException e) {
            // A failed write still tries to finish the header and insert the row for what was
            // already written.
            closeClip();
            return;
        }
        clipChunks++;
        clipSum += level;
        clipMax = Math.max(clipMax, level);
        if (level > NOISY_DB) {
            // Decibels above the threshold times seconds: a full 0.1 s chunk at 65 dB adds 10 ×
            // 0.1 = 1.
            clipNoiseArea += (level - NOISY_DB) * length / SAMPLE_RATE;
            quietChunks = 0;
        } else {
            quietChunks++;
        }
        if (quietChunks >= QUIET_CHUNKS_TO_END || clipChunks >= MAX_CLIP_CHUNKS) closeClip();
    }

    private void openClip(long now) {
        File dir = new File(savePath);
        dir.mkdirs();
        File file = new File(dir, "clip_" + now + ".wav");
        try {
            clipFile = new RandomAccessFile(file, "rw");
            // Truncates any file left under the same name, then reserves 44 zero bytes for the
            // header that closeClip writes.
            clipFile.setLength(0);
            clipFile.write(new byte[44]);
        } catch (IOException e) {
            clipFile = null;
            return;
        }
        clipPath = file.getAbsolutePath();
        clipStart = now;
        clipSum = 0;
        clipMax = 0;
        clipNoiseArea = 0;
        clipChunks = 0;
        quietChunks = 0;
    }

    /** Finishes the WAV header with the clip's length and records the clip in AUDIO_FILES. */
    private void closeClip() {
        if (clipFile == null) return;
        try {
            // Data bytes after the header; a 30 s clip holds 300 × 3,200 = 960,000.
            int dataLength = (int) clipFile.length() - 44;
            clipFile.seek(0);
            clipFile.write(wavHeader(dataLength));
            clipFile.close();
        } catch (IOException e) {
            // If writing the header or closing fails, the file is deleted and no row is inserted.
            clipFile = null;
            new File(clipPath).delete();
            return;
        }
        clipFile = null;
        ContentValues row = new ContentValues();
        row.put("START_DATE", startDate);
        row.put("TIME_STAMP", clipStart);
        row.put("PATH", clipPath);
        row.put("AVG_AUDIO_LEVEL", clipSum / clipChunks);
        row.put("MAX_AUDIO_LEVEL", clipMax);
        row.put("NOISE_AREA", clipNoiseArea);
        database.insert("AUDIO_FILES", null, row);
    }

    /**
     * A 44-byte PCM header with format 1, one channel, 16,000 samples/s, 32,000 bytes/s, 2-byte
     * frames and 16 bits; the RIFF size is 36 plus the data length.
     */
    private static byte[] wavHeader(int dataLength) {
        byte[] h = new byte[44];
        putText(h, 0, "RIFF");
        putInt(h, 4, 36 + dataLength);
        putText(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1;
        h[22] = 1;
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);
        h[32] = 2;
        h[34] = 16;
        putText(h, 36, "data");
        putInt(h, 40, dataLength);
        return h;
    }

    private static void putText(byte[] b, int at, String text) {
        for (int i = 0; i < text.length(); i++) b[at + i] = (byte) text.charAt(i);
    }

    private static void putInt(byte[] b, int at, int value) {
        // Little-endian, lowest byte first, as RIFF fields are.
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (value >> (8 * i));
    }
}
