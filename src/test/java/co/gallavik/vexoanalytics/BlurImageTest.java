/*
 * Checks blurImage on PNGs built in memory: the result must be a PNG of the same size that mixes
 * colours near an edge, and input that is not an image must throw.
 */
package co.gallavik.vexoanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlurImageTest {
    @Test
    public void blurImageReturnsAPngOfTheSameSizeBlendedAtTheColourEdge() throws Exception {
        Bitmap source = Bitmap.createBitmap(12, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 4; y++) {
                // Columns 0 to 5 are red and 6 to 11 blue, so the only edge lies between x = 5 and
                // x = 6.
                source.setPixel(x, y, x < 6 ? Color.RED : Color.BLUE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);

        String result = new VexoAnalytics().blurImage(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), 2);

        byte[] bytes = Base64.decode(result, Base64.DEFAULT);
        // Bytes 1 to 3 of a PNG signature are the ASCII letters PNG, so this checks the output
        // format and not just that it decodes.
        assertEquals("PNG", new String(bytes, 1, 3, StandardCharsets.US_ASCII));
        Bitmap blurred = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(12, blurred.getWidth());
        assertEquals(4, blurred.getHeight());
        // x = 5 is within the radius of 2 from the first blue column, so it takes some blue and
        // loses some red.
        int edge = blurred.getPixel(5, 1);
        assertTrue(Color.red(edge) > 0 && Color.red(edge) < 255 && Color.blue(edge) > 0);
        // Beyond the radius the colours stay as they were.
        assertEquals(Color.RED, blurred.getPixel(0, 1));
        assertEquals(Color.BLUE, blurred.getPixel(11, 1));
    }

    @Test
    public void bytesThatAreNoImageThrow() {
        // This is valid base64 of plain text, so the failure comes from decoding the image, not
        // from the base64.
        String notAnImage = Base64.encodeToString("not an image".getBytes(StandardCharsets.US_ASCII), Base64.DEFAULT);
        assertThrows(VexoAnalyticsException.class, () -> new VexoAnalytics().blurImage(notAnImage, 2));
    }
}
