/*
 * Stand-in for com.google.android.renderscript.Toolkit, whose blur runs in native code that is not
 * served for the JVM. It holds only the member this library calls, and blurs the bitmap's pixels
 * in Java: a separable Gaussian of the given radius, edges clamped.
 */
package com.google.android.renderscript;

import android.graphics.Bitmap;

/**
 * Builds a normalized Gaussian kernel of 2*radius+1 taps with sigma radius/2 (at least 0.5), blurs
 * rows and then columns with edges clamped, and returns an ARGB_8888 copy.
 */
public final class Toolkit {
    public static final Toolkit INSTANCE = new Toolkit();

    private Toolkit() {
    }

    /** Returns a new ARGB_8888 bitmap of the input's size, blurred over radius pixels. */
    public Bitmap blur(Bitmap inputBitmap, int radius) {
        // Unlike the library, which rejects radii outside 1 to 25, this stub never checks the
        // radius.
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        int[] pixels = new int[width * height];
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] kernel = new float[2 * radius + 1];
        double sigma = Math.max(radius / 2.0, 0.5);
        float sum = 0;
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] blurred = pass(pass(pixels, width, kernel, 1, width), width, kernel, width, height);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(blurred, 0, width, 0, 0, width, height);
        return output;
    }

    /** One direction of the blur: step is 1 along rows, width along columns; length is that line's. */
    private static int[] pass(int[] in, int width, float[] kernel, int step, int length) {
        int radius = kernel.length / 2;
        int[] out = new int[in.length];
        for (int p = 0; p < in.length; p++) {
            int position = step == 1 ? p % width : p / width;
            float a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int q = p + (Math.min(Math.max(position + k, 0), length - 1) - position) * step;
                float weight = kernel[k + radius];
                a += weight * (in[q] >>> 24);
                r += weight * ((in[q] >> 16) & 0xff);
                g += weight * ((in[q] >> 8) & 0xff);
                b += weight * (in[q] & 0xff);
            }
            out[p] = Math.round(a) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
        }
        return out;
    }
}
