/*
 * Turns ARGB pixels of a given size into encoder input bytes in the color format it reports.
 */
package co.gallavik.internal;

public abstract class FrameConverter {
  public abstract byte[] convert(int[] argb, int width, int height);
  public abstract int getColorFormat();
}
