package ru.pelraro.mailbox.cmd;

/**
 * The sizes an image attachment can be sent at.
 */
public final class CalcImageAttachSizes
{
	private CalcImageAttachSizes()
	{
	}

	public enum ScaleSize
	{
		SMALL(640),
		MEDIUM(1280),
		/** Sent as it is; it has no target size. */
		ACTUAL(0);

		private final int mSize;

		ScaleSize(int size)
		{
			mSize = size;
		}

		/**
		 * The longer side, in pixels, that the image is scaled to.
		 */
		public int getSize()
		{
			return mSize;
		}
	}
}
