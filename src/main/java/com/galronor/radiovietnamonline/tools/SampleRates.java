/*
 * One shared table with seven entries, at indices 0 to 6, which its callers read in order.
 */
package com.galronor.radiovietnamonline.tools;

/**
 * PCM sample rates in Hz, in the order they are tried: the usual stream rates first.
 */
public final class SampleRates {
    public static final int[] sampleRates = { 44100, 48000, 32000, 22050, 16000, 11025, 8000 };
}
