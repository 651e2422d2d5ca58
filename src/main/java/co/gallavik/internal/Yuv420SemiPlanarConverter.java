/*
 * Converts ARGB pixels to YUV 4:2:0 with fixed-point integer arithmetic in a single pass. Each
 * pixel writes its luma at the running Y position, and the top-left pixel of every 2x2 block also
 * writes a chroma pair further along the same array. getColorFormat tells the encoder which layout
 * the bytes are in.
 */
package co.gallavik.internal;

import android.media.MediaCodecInfo;

/**
 * Writes one Y byte per pixel, then one U,V byte pair for each sampled pixel, all in a single
 * output array.
 */
public final class Yuv420SemiPlanarConverter extends FrameConverter {
    // Converts ARGB pixels to a full Y plane followed by interleaved U/V samples
    @Override
    public final byte[] convert(int[] argb, int width, int height) {
        // Chroma pairs start right after the Y plane, and this index advances by two for each
        // sampled pixel.
        int uvIndex = width * height;
        // The Y plane plus a U,V pair per 2x2 block, odd edges counted as blocks: a 4x2 frame
        // gives 8 + 4 = 12 bytes, a 3x3 frame 9 + 8.
        byte[] yuv = new byte[uvIndex + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int yIndex = 0;
        int pixelIndex = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Alpha is masked off and ignored.
                int red = (argb[pixelIndex] & 0xff0000) >> 16;
                int green = (argb[pixelIndex] & 0xff00) >> 8;
                int blue = argb[pixelIndex] & 0xff;
                // Chroma is computed for every pixel but stored only for sampled ones; for pure
                // red U is (-9690 + 128) >> 8 = -38, since >> floors negatives, plus 128 = 90, and
                // V is 240.
                int u = ((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128;
                int v = ((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128;
                // Fixed-point luma with rounding: white (255,255,255) gives (56100 + 128) >> 8 =
                // 219, plus 16 = 235.
                int y = ((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16;
                if (y < 0) {
                    y = 0;
                } else if (y > 255) {
                    y = 255;
                }
                yuv[yIndex++] = (byte) y;
                // Chroma is taken only on even rows, from the pixel at an even overall index, and
                // U is always stored just before V.
                if (row % 2 == 0 && pixelIndex % 2 == 0) {
                    if (u < 0) {
                        u = 0;
                    } else if (u > 255) {
                        u = 255;
                    }
                    yuv[uvIndex++] = (byte) u;
                    if (v < 0) {
                        v = 0;
                    } else if (v > 255) {
                        v = 255;
                    }
                    yuv[uvIndex++] = (byte) v;
                }
                pixelIndex++;
            }
        }
        return yuv;
    }

    @Override
    public final int getColorFormat() {
        // This is the same value VexoAnalytics assigns for "YUV420SemiPlanar".
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }
}
