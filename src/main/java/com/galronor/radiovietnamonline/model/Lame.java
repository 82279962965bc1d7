/*
 * Keeps one jump3r encoder and its flags in static fields, so calls must come in order:
 * initializeEncoder wires the modules and applies the settings, encode may then run any number of
 * times, and closeEncoder releases both fields. The 16-bit samples are widened into reused int
 * buffers before LAME encodes them.
 */
package com.galronor.radiovietnamonline.model;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * The LAME MP3 encoder (jump3r's Java port) behind three static calls: initializeEncoder, encode
 * for each block of 16-bit samples, closeEncoder. One encoder at a time.
 */
public class Lame {

    private static de.sciss.jump3r.mp3.Lame lame;
    private static LameGlobalFlags flags;
    /**
     * Scratch buffers shared by all encode calls; they only grow.
     */
    private static int[] left = new int[0], right = new int[0];

    /**
     * @param scale input gain (1.0f leaves the samples as they are)
     * @param outSampleRate MP3 sample rate, 0 lets LAME choose it
     */
    public static void initializeEncoder(int bitRate, int quality, int sampleRate, int channels, float scale, int outSampleRate) {
        // The encoder's modules, wired as jump3r's own LameEncoder does for encoding.
        lame = new de.sciss.jump3r.mp3.Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        MPGLib mpg = new MPGLib();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        // The Lame object is built first because Presets, VBRTag and QuantizePVT take it or its
        // psy model.
        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);

        // lame_init gives default flags; the fields set next take effect when lame_init_params
        // runs on them.
        flags = lame.lame_init();
        flags.num_channels = channels;
        flags.in_samplerate = sampleRate;
        flags.out_samplerate = outSampleRate;
        flags.brate = bitRate;
        flags.quality = quality;
        flags.scale = scale;
        // The file is written as a plain stream: no ID3 tag and no Xing/Info frame, which could
        // only be filled in by seeking back in the file.
        flags.write_id3tag_automatic = false;
        flags.bWriteVbrTag = false;
        lame.lame_init_params(flags);
    }

    /**
     * Encodes samples (per channel) of 16-bit PCM into mp3buf.
     * @return the number of MP3 bytes written to mp3buf, or a negative LAME error code
     */
    public static int encode(short[] leftSamples, short[] rightSamples, int samples, byte[] mp3buf, int mp3bufSize) {
        // Example: a first call with 1152 samples makes 1152-slot arrays; a later call with 576
        // reuses them and reads only the first 576 slots.
        if (left.length < samples) {
            left = new int[samples];
            right = new int[samples];
        }
        // LAME's int input spans the full 32-bit range.
        for (int i = 0; i < samples; i++) {
            // Example: sample 1 becomes 65536 and -32768 becomes -2147483648; the shift keeps the
            // sign.
            left[i] = leftSamples[i] << 16;
            right[i] = rightSamples[i] << 16;
        }
        // Output always starts at offset 0 of mp3buf; mp3bufSize bounds what LAME may write.
        return lame.lame_encode_buffer_int(flags, left, right, samples, mp3buf, 0, mp3bufSize);
    }

    /**
     * Releases the encoder. Samples still buffered in it (under one frame) are not written.
     */
    public static void closeEncoder() {
        // After this both static fields are null, so initializeEncoder must run again before
        // encode.
        lame.lame_close(flags);
        lame = null;
        flags = null;
    }
}
