/*
 * CalcImageAttachSizesCmd takes an image attachment and a ScaleSize and returns a sample size and
 * an expected file size; these tests check both values. image() writes a 1300x700 picture, either
 * random noise or plain, in the format given by its extension. calc() wraps the file in a
 * MailAttacheEntry with its real length and runs the command synchronously through execute(). The
 * cases are SMALL, which samples and re-encodes a noisy JPEG; ACTUAL and a plain PNG, which keep
 * the original; and a missing file.
 */
package ru.pelraro.mailbox.cmd;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import ru.pelraro.mailbox.content.MailAttacheEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalcImageAttachSizesCmdTest {

    private static File image(String name, boolean noise) throws Exception {
        BufferedImage image = new BufferedImage(1300, 700, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the noise, and so the file sizes, the same on every run. Noise keeps
        // the full-size JPEG large enough that a sampled copy comes out smaller.
        Random random = new Random(7);
        // With noise false, the loop stops at once and the image keeps its default all-zero
        // pixels, so it compresses very well.
        for (int x = 0; noise && x < 1300; x++) {
            for (int y = 0; y < 700; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The format is the text after the first dot, so "photo.jpg" is written as "jpg".
        ImageIO.write(image, name.substring(name.indexOf('.') + 1), file);
        return file;
    }

    private static CalcImageAttachSizesCmd.ImageSizes calc(File file, CalcImageAttachSizes.ScaleSize scale) {
        // The real file length is given as the size, so the results can be compared with
        // file.length().
        MailAttacheEntry attache = new MailAttacheEntry(Uri.fromFile(file), file.length());
        return new CalcImageAttachSizesCmd(RuntimeEnvironment.getApplication(),
                new CalcImageAttachSizesCmd.ImageAttachParams(attache, scale)).execute();
    }

    @Test
    public void smallerScaleGivesSampleAndReencodedSize() throws Exception {
        File photo = image("photo.jpg", true);
        CalcImageAttachSizesCmd.ImageSizes sizes = calc(photo, CalcImageAttachSizes.ScaleSize.SMALL);
        // 1300 px long, 640 px wanted: every 2nd pixel
        assertEquals(2, sizes.getSampleSize());
        // The re-encoded estimate must be above zero and below the original length.
        assertTrue(sizes.getFileSize() > 0 && sizes.getFileSize() < photo.length());

        sizes = calc(photo, CalcImageAttachSizes.ScaleSize.ACTUAL);
        assertEquals(1, sizes.getSampleSize());
        // Delta 0 demands the original length exactly.
        assertEquals(photo.length(), sizes.getFileSize(), 0);
    }

    @Test
    public void keepsOriginalWhenReencodingIsNotSmallerOrNotNeeded() throws Exception {
        File plain = image("plain.png", false);
        CalcImageAttachSizesCmd.ImageSizes sizes = calc(plain, CalcImageAttachSizes.ScaleSize.SMALL);
        // Re-encoding a plain PNG is not expected to be smaller, so SMALL keeps sample 1 and the
        // original length.
        assertEquals(1, sizes.getSampleSize());
        assertEquals(plain.length(), sizes.getFileSize(), 0);

        // under twice the target size: no sampling
        sizes = calc(plain, CalcImageAttachSizes.ScaleSize.MEDIUM);
        assertEquals(1, sizes.getSampleSize());
        assertEquals(plain.length(), sizes.getFileSize(), 0);
    }

    @Test
    public void unreadableFileGivesOriginalSize() {
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        // The file is never written. The declared 5000 bytes must come back unchanged, with sample
        // 1.
        MailAttacheEntry attache = new MailAttacheEntry(Uri.fromFile(missing), 5000);
        CalcImageAttachSizesCmd.ImageSizes sizes = new CalcImageAttachSizesCmd(RuntimeEnvironment.getApplication(),
                new CalcImageAttachSizesCmd.ImageAttachParams(attache, CalcImageAttachSizes.ScaleSize.SMALL)).execute();
        assertEquals(1, sizes.getSampleSize());
        assertEquals(5000, sizes.getFileSize(), 0);
    }
}
