/*
 * Holds encoder settings; computeOutputSize sets width and height, which must happen before the
 * encoder or recorder read them.
 */
package co.gallavik.internal;

public final class VideoConfig {
    public int width;
    public int height;
    public final int bitrate;
    public final int frameRate;
    public final int maxDimension;

    public VideoConfig(int bitrate, int frameRate, int maxDimension) {
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.maxDimension = maxDimension;
    }

    public void computeOutputSize(int width, int height) {
        // Caps the longer side at maxDimension and scales the shorter by the aspect ratio,
        // rounding down to even: 1080x2400 with 1280 gives 576x1280, and equal sides take the
        // second branch.
        double sizeRatio = (double) Math.min(height, width)/Math.max(height, width);
        if (width > height) {
            this.width = Math.min(width, maxDimension);
            double sizeRatioHeight = sizeRatio * this.width;
            this.height = (int) (sizeRatioHeight - (sizeRatioHeight % 2));
        } else {
            this.height = Math.min(height, maxDimension);
            double sizeRatioWidth = sizeRatio * this.height;
            this.width = (int) (sizeRatioWidth - (sizeRatioWidth % 2));
        }
    }
}
