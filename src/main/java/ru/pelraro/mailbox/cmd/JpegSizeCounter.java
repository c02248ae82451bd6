package ru.pelraro.mailbox.cmd;

import java.io.OutputStream;

/**
 * An output stream that keeps only the number of bytes written to it.
 */
public class JpegSizeCounter extends OutputStream
{
	private long mSize;

	@Override
	public void write(int b)
	{
		mSize++;
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		mSize += len;
	}

	public long size()
	{
		return mSize;
	}
}
