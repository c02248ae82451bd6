/*
 * Estimates the byte size of an image attachment once it is downscaled for a chosen ScaleSize, and
 * returns that size with the sample size to use. ACTUAL returns the file size unchanged. Any other
 * ScaleSize first reads the image bounds and derives a sample size. When that sample size exceeds
 * 1, the image is decoded downsampled and its JPEG encoding at quality 100 is measured. The
 * smaller of the encoded and original sizes wins; if re-encoding does not shrink the image, or a
 * read fails, the original size with sample size 1 is returned.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.content.MailAttacheEntry;

public class CalcImageAttachSizesCmd extends Command<CalcImageAttachSizesCmd.ImageAttachParams, CalcImageAttachSizesCmd.ImageSizes>
{
	private final Context context;

	public CalcImageAttachSizesCmd(Context context, ImageAttachParams params)
	{
        super(params);
		this.context = context;
	}

    @Override
    protected ImageSizes onExecute()
    {
        return calcSize();
    }

    protected ImageSizes calcSize()
	{
		double size = getParams().attache.getFileSizeInBytes();
		ImageSizes result;
		if(getParams().scaleSize == CalcImageAttachSizes.ScaleSize.ACTUAL)
		{
			result = new ImageSizes(size, 1);
		}
		else
		{
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
			// first pass over the stream is cheap.
			decodeOptions.inJustDecodeBounds = true;
			Rect outPadding = new Rect();
			try
			{
				InputStream boundsStream = getParams().attache.getInputStreamBlocking(context);
				BitmapFactory.decodeStream(boundsStream, outPadding, decodeOptions);
				boundsStream.close();
				// The longer side of the image is compared against the target size of the chosen
				// ScaleSize.
				decodeOptions.inSampleSize = ImageResizeUtils.calcSampleSize(Math.max(decodeOptions.outHeight, decodeOptions.outWidth), getParams().scaleSize.getSize());
				decodeOptions.inJustDecodeBounds = false;

				// A sample size of 1 means no downscaling, so the original size is reported
				// without a second decode.
				if(decodeOptions.inSampleSize == 1)
				{
					result = new ImageSizes(size, decodeOptions.inSampleSize);
				}
				else
				{
					// A fresh stream is opened because the bounds pass consumed and closed the
					// first one.
					InputStream pixelsStream = getParams().attache.getInputStreamBlocking(context);
					Bitmap bitmap = BitmapFactory.decodeStream(pixelsStream, outPadding, decodeOptions);
					pixelsStream.close();
					// An image that cannot be decoded keeps its original size.
					double compressedSize = bitmap != null ? jpegSize(bitmap) : size;
					// Example: a 2,000,000-byte attachment that re-encodes to 600,000 bytes at
					// sample size 4 gives (600000, 4). If it encoded to 2,500,000 bytes, the
					// result is (2000000, 1).
					if(compressedSize < size)
					{
						result = new ImageSizes(compressedSize, decodeOptions.inSampleSize);
					}
					else
					{
						result = new ImageSizes(size, 1);
					}
				}
			}
			catch(IOException e)
			{
				// Any read failure falls back to the original size with no downscaling.
				result = new ImageSizes(size, 1);
			}
		}
		return result;
	}

	private double jpegSize(Bitmap bitmap)
	{
		final JpegSizeCounter counter = new JpegSizeCounter();
		// The bitmap is compressed into the counter, whose size() gives the encoded byte count.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, counter);
		// The bitmap is recycled right after it is measured, so it is never usable after jpegSize.
		bitmap.recycle();
		return counter.size();
	}

	public static class ImageSizes
	{
		private final double fileSize;
		private final int sampleSize;

		public ImageSizes(double fileSize, int sampleSize)
		{
			this.fileSize = fileSize;
			this.sampleSize = sampleSize;
		}

		public double getFileSize()
		{
			return fileSize;
		}

		public int getSampleSize()
		{
			return sampleSize;
		}
	}

	public static class ImageAttachParams
	{
		private final MailAttacheEntry attache;
		private final CalcImageAttachSizes.ScaleSize scaleSize;

		public ImageAttachParams(MailAttacheEntry attache, CalcImageAttachSizes.ScaleSize scaleSize)
		{
			this.attache = attache;
			this.scaleSize = scaleSize;
		}

		public CalcImageAttachSizes.ScaleSize getScaleSize()
		{
			return scaleSize;
		}

		public MailAttacheEntry getAttache()
		{
			return attache;
		}

		@Override
		public boolean equals(Object o)
		{
			if(this == o)
			{
				return true;
			}
			if(!(o instanceof ImageAttachParams))
			{
				return false;
			}

			ImageAttachParams that = (ImageAttachParams) o;

			// Two requests are equal when they have the same attachment and scale size, which
			// matches hashCode below.
			return attache.equals(that.attache) && scaleSize == that.scaleSize;

		}

		@Override
		public int hashCode()
		{
			int result = attache.hashCode();
			result = 31 * result + scaleSize.hashCode();
			return result;
		}
	}
}
