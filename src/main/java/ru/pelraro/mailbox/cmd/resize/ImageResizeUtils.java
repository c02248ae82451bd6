package ru.pelraro.mailbox.cmd.resize;

/**
 * Sizes for scaling image attachments down.
 */
public class ImageResizeUtils
{
	private ImageResizeUtils()
	{
	}

	/**
	 * The largest power of two that keeps the longer side at or above the target size; 1 when the
	 * image is less than twice the target.
	 */
	public static int calcSampleSize(int longerSide, int targetSize)
	{
		int sampleSize = 1;
		while (longerSide / (sampleSize * 2) >= targetSize)
		{
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
