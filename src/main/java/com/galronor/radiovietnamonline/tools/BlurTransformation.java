/*
 * A Glide BitmapTransformation that shrinks the image, blurs it in two separable passes over a
 * pixel array, and returns the small blurred result, which Glide caches under ID.
 */
package com.galronor.radiovietnamonline.tools;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Blurs an image for a background: a box blur, across and then down, on a copy scaled down by
 * SAMPLING.
 */
public class BlurTransformation extends BitmapTransformation {
    /**
     * Part of the cache key; a change to SAMPLING or RADIUS needs a new ID, or cached blurs made
     * with the old values are reused.
     */
    private static final String ID = "com.galronor.radiovietnamonline.tools.BlurTransformation.1";
    private static final int SAMPLING = 4;
    private static final int RADIUS = 6;

    public BlurTransformation(Context context) {
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Example: 1000 by 600 becomes 250 by 150; a side under 4 pixels becomes 1 rather than 0.
        int width = Math.max(1, toTransform.getWidth() / SAMPLING);
        int height = Math.max(1, toTransform.getHeight() / SAMPLING);
        int[] pixels = new int[width * height];
        Bitmap.createScaledBitmap(toTransform, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass runs along rows (step 1, rows width apart), the second down columns (step
        // width, columns 1 apart).
        blur(pixels, width, height, 1, width);
        blur(pixels, height, width, width, 1);
        // The result keeps the reduced size rather than outWidth by outHeight.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each pixel with up to RADIUS neighbours on each side along its line. A line has
     * length pixels step apart; lines start lineStep apart.
     */
    private static void blur(int[] pixels, int length, int lines, int step, int lineStep) {
        // Each line is copied first so every average reads the values from before this pass.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[l * lineStep + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                // Windows are cut at the ends: pixel 0 averages 7 values, a middle pixel 13.
                int from = Math.max(0, i - RADIUS), to = Math.min(length - 1, i + RADIUS);
                for (int k = from; k <= to; k++) {
                    // >>> keeps alpha unsigned, so 255 does not turn negative.
                    a += line[k] >>> 24;
                    r += (line[k] >> 16) & 0xFF;
                    g += (line[k] >> 8) & 0xFF;
                    b += line[k] & 0xFF;
                }
                int n = to - from + 1;
                pixels[l * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        // All instances blur alike, so any two are equal, matching the fixed hashCode.
        return o instanceof BlurTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
