package co.gallavik.internal;

import android.media.MediaCodecInfo;

// Converts ARGB pixels to planar YUV 4:2:0: the Y plane, then the U plane, then the V plane.
public final class Yuv420PlanarConverter extends FrameConverter {
    /**
     * The output is width*height*3/2 bytes for even sizes. For example, 576x1280 gives 737280 Y
     * bytes and 184320 each for U and V.
     */
    @Override
    public byte[] convert(int[] argb, int width, int height) {
        int frameSize = width * height;

        // One U and one V sample per 2x2 block, odd edges counted as blocks.
        int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
        byte[] yuv420p = new byte[frameSize + 2 * chromaSize];
        int yIndex = 0;
        int uIndex = frameSize;
        int vIndex = chromaSize + frameSize;
        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                // Alpha is ignored.
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = argb[index] & 0xff;

                // Integer BT.601 limited-range formulas, scaled by 256 with +128 for rounding.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                yuv420p[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma is subsampled: one U and one V sample per 2x2 block
                if (j % 2 == 0 && k % 2 == 0) {
                    // Takes the top-left pixel's chroma of each block without averaging.
                    yuv420p[uIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv420p[vIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }
                index++;
            }
        }
        return yuv420p;
    }

    @Override
    public int getColorFormat() {
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }
}
