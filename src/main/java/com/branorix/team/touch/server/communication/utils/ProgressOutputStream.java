/*
 * Forwards writes to an underlying stream and, after each one, reports the cumulative byte count
 * to a WriteListener.
 */
package com.branorix.team.touch.server.communication.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class used for tracking solving upload bar progress problem 
 */
public class ProgressOutputStream extends FilterOutputStream
{

	private final WriteListener listener;
	private int totalBytesWritten;

	public ProgressOutputStream(final OutputStream proxy, final WriteListener writeLIstener)
	{
		super(proxy);
		this.listener = writeLIstener;
		totalBytesWritten = 0;
	}

	@Override
	public void write(int oneByte) throws IOException
	{
		super.write(oneByte);

        appendWritten(1);
	}

    private void appendWritten(int i) throws IOException {
        totalBytesWritten += i;

        listener.registerWrite(totalBytesWritten);
    }

    @Override
	public void write(byte[] buffer) throws IOException
	{
		// Both array writes go to out directly because the FilterOutputStream versions route
		// through the overridden methods, which would count the same bytes twice.
		out.write(buffer);
        appendWritten(buffer.length);

	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		out.write(buffer, offset, length);
        appendWritten(length);
	}
}
