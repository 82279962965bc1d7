/*
 * Encodes 16-bit PCM audio chunks into an MP3 file through the Lame encoder. startRecording must
 * run first. It picks mono or stereo, builds a timestamped file in the app's MP3 folder, sizes the
 * buffers and initialises Lame. Each encodeChunk call then splits a raw byte chunk into left and
 * right sample arrays, updates the public level field and writes Lame's output through the
 * buffered stream. stopRecording closes the encoder and the file, empties the arrays and
 * broadcasts that a new recording exists.
 */
package com.galronor.radiovietnamonline.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.util.Log;

import com.galronor.radiovietnamonline.tools.SampleRates;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Mp3Recorder {

    public boolean recording = false;
    private boolean mono = false;
    private Context context;
    public ContentResolver contentResolver;
    private int encodedLength, sampleCount;
    private short[] leftSamples, rightSamples;
    private byte[] encodedBuffer;
    private BufferedOutputStream bufferedOutput = null;
    private OutputStream fileOutput = null;
    public File outputFile = null;
    /**
     * Scaled average amplitude of the most recent chunk, set by encodeChunk.
     */
    public int level;
    /**
     * Replaced only when startRecording is given a positive rate.
     */
    int sampleRate = 44100; //default
    int bufferSize;
    int bitRate = 128;
    int quality = 5;

    /**
     * Combines a little-endian byte pair into a 16-bit sample.
     * @param low The low byte.
     * @param high The high byte.
     * @return The 16-bit sample.
     */
    private static short bytesToShort(byte low, byte high) {
        // Masking both bytes stops sign extension. For example, low 0xFF with high 0x00 gives 255
        // rather than -1.
        return (short) ((low & 0xFF) | ((high & 0xFF) << 8));
    }

    private int fillMonoSamples(short[] samples, byte[] data, int bytecount) {
        int sample = 0;

        // Each byte pair is one sample, so 4096 bytes give 2048 samples. The samples array must
        // hold at least bytecount/2 entries.
        for (int i = 0; i < bytecount; i += 2) {
            samples[sample++] = bytesToShort(data[i], data[i + 1]);
        }

        return sample;
    }

    private int fillStereoSamples(short[] leftSamples, short[] rightSamples, byte[] data, int bytecount) {
        int sample = 0;

        // Interleaved frames are 4 bytes, left then right. Offset 0 of a frame goes to the left
        // array, and offset 2 goes to the right array and advances the frame index. So 4096 bytes
        // give 1024 samples per channel.
        for (int i = 0; i < bytecount; i+=2) {
            short s = bytesToShort(data[i], data[i+1]);
            if(i % 4 == 0) {
                leftSamples[sample] = s;
            } else {
                rightSamples[sample] = s;
                sample++;
            }
        }

        return sample;
    }

    public void startRecording(String directoryName, String fileName, int channels, int AudioRecordSampleRate, Context context) {
        this.context = context;

        //Channels of Sounds.
        mono = (channels == 1) ? true : false;

        if(AudioRecordSampleRate > 0) {
            sampleRate = AudioRecordSampleRate;
        }

        File dir = new File(this.context.getExternalFilesDir("RadioVietNamOnline/MP3").getAbsolutePath());

        if(!dir.exists()) {
            dir.mkdirs();
        }

        // Slashes would create subfolders, so they become dashes. For example, "News/Live" becomes
        // "News-Live" followed by the "@dd-MM-yyyy HH-mm-ss" stamp and ".mp3".
        fileName = fileName.replace("/", "-");
        Date dt = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("@dd-MM-yyyy HH-mm-ss");
        String saveableTimestamp = dateFormat.format(dt);
        String outputPath = dir.getAbsolutePath() + "/" + fileName + saveableTimestamp + ".mp3";

        outputFile = new File(outputPath);

        // Raises the priority of whichever thread calls startRecording.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, (mono ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO), AudioFormat.ENCODING_PCM_16BIT);
        Log.d("encoding ", bufferSize + " " + AudioRecordSampleRate + " " + mono);

        // getMinBufferSize returns a negative error code for unsupported settings. The fallback
        // takes the first rate in SampleRates that mono 16-bit accepts. Only bufferSize takes that
        // rate's value; sampleRate keeps its own.
        if(bufferSize < 0) {
            for(int sr : SampleRates.sampleRates) {
                int res = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if(res > 0) {
                    bufferSize = res;
                    break;
                }
            }
        }

        try {
            fileOutput = new FileOutputStream(outputFile, false);
            bufferedOutput = new BufferedOutputStream(fileOutput, bufferSize);

            Lame.initializeEncoder(bitRate, quality, sampleRate, (mono ? 1 : 2),  1.0f, 0);
            // Output space is twice the PCM buffer plus 1000 bytes, so a 3584-byte buffer gives
            // 8168.
            encodedBuffer = new byte[bufferSize * 2 + 1000];

            // Fixed at 8192 samples per channel, so one chunk may carry at most 16384 bytes in
            // mono or 32768 bytes in stereo.
            leftSamples = new short[8192];
            rightSamples = new short[8192];
        } catch (FileNotFoundException e) {
            Log.e("AudioPlayerActivity", e.getMessage());
        }
    }

    public void encodeChunk(byte[] data, int bytes) {
        // Zero or negative byte counts are ignored.
        if(bytes <= 0) {
            return;
        }

        try {
            sampleCount = mono ?
                    fillMonoSamples(leftSamples, data, bytes) : fillStereoSamples(leftSamples, rightSamples, data, bytes);
            int level = 0;
            int sum = 0;

            for(int i = 0; i< sampleCount; i++) {
                int val = Math.abs(leftSamples[i]);
                // A zero left sample falls back to the right channel's sample at the same index.
                if(val == 0) { val = Math.abs(rightSamples[i]); }
                if(val > level) {
                    level = val;
                }
                sum += val;
            }

            // average amplitude of the chunk
            level = sum / sampleCount;
            // For example, an average of 1000 becomes level 8000.
            level = level * 8;
            this.level = level;

            // A chunk of exactly 1152 samples is scaled by a further 10, so that same average
            // reports 80000.
            if (sampleCount == 1152) {
                this.level = level * 10;
            }

            // determining either mono or stereo requested for encoding
            if (mono) {
                // Mono passes the left array as both channels.
                encodedLength = Lame.encode(leftSamples, leftSamples, sampleCount, encodedBuffer, encodedBuffer.length);
            } else {
                encodedLength = Lame.encode(leftSamples, rightSamples, sampleCount, encodedBuffer, encodedBuffer.length);
            }

            // Lame returns the number of MP3 bytes produced, and zero or negative writes nothing.
            if(encodedLength > 0) {
                try {
                    bufferedOutput.write(encodedBuffer, 0, encodedLength);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the close throws, the broadcasts are skipped. Encoding after
     * this call fails on the empty arrays inside encodeChunk's catch.
     */
    public void stopRecording() {
        try {
            Lame.closeEncoder();
            // close flushes first and closes the file even when the flush throws
            bufferedOutput.close();

            encodedBuffer = new byte[0];
            leftSamples = new short[0];
            rightSamples = new short[0];

            // letting the media scanner and the playing UI know about the new recording
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(this.outputFile);
            mediaScanIntent.setData(contentUri);
            mediaScanIntent.putExtra("UPDATE_MEDIA_RECORDED",true);
            Context appContext = com.galronor.radiovietnamonline.Common.getAppContext();
            // Without an application context, neither broadcast is sent.
            if (appContext != null) {
                appContext.sendBroadcast(mediaScanIntent);

                Intent intent = new Intent("com.galronor.radiovietnamonline.tools.ACTION_UPDATE_SONG_PLAYING_UI");
                intent.putExtra("UPDATE_MEDIA_RECORDED", true);
                appContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
