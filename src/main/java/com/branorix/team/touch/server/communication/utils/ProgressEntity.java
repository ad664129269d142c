/*
 * Wraps another HttpEntity so its upload can drive a progress bar, passing every metadata and
 * content call to it unchanged. Only writeTo differs: it hands the inner entity a
 * ProgressOutputStream whose listener turns the running byte total into a percentage for the
 * upload action. When the upload reaches 100 percent, the listener estimates how long the server
 * response will take and starts the second action.
 */
package com.branorix.team.touch.server.communication.utils;

import android.net.TrafficStats;

import com.branorix.team.touch.intelligentprgressbar.ProgressbarAction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class ProgressEntity implements HttpEntity {
	private final HttpEntity inner;
	private ProgressbarAction uploadAction, serverResponseAction;
    private long bytesSentBefore;
    
    public ProgressEntity(final HttpEntity inner, ProgressbarAction uploadAction, ProgressbarAction serverResponseAction) {
        this.inner = inner;
        this.uploadAction = uploadAction;
        this.serverResponseAction = serverResponseAction;
       // Baseline for this app's UID transmit counter, taken at construction, so the later
       // difference also counts anything else the app sent in between.
       bytesSentBefore = TrafficStats.getUidTxBytes(android.os.Process.myUid());
    }

	@Override
	public boolean isRepeatable() {
		return inner.isRepeatable();
	}

	@Override
	public boolean isChunked() {
		return inner.isChunked();
	}

	@Override
	public long getContentLength() {
		return inner.getContentLength();
	}

	@Override
	public Header getContentType() {
		return inner.getContentType();
	}

	@Override
	public Header getContentEncoding() {
		return inner.getContentEncoding();
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return inner.getContent();
	}

    WriteListener writeListener = new WriteListener() {

        @Override
        public void registerWrite(long amountOfBytesWritten) {
            int progress; 
            
            progress = (int) ((amountOfBytesWritten * 100) / ProgressEntity.this
                .getContentLength());
            
            // Unchanged percentages are skipped, so the block at 100 runs once, on the first write
            // that completes the body.
            if (progress <= 100 && uploadAction.getProgress() != progress) {
                uploadAction.setProgress(progress);
                
                if (progress == 100) {
                    long bytesSent = TrafficStats.getUidTxBytes(android.os.Process.myUid());
                    if (bytesSent != TrafficStats.UNSUPPORTED) {
                        bytesSent -= bytesSentBefore;
                        // Clamping to at least the content length keeps the ratio used below at or
                        // under 1.
                        bytesSent = Math.max(bytesSent, getContentLength());
                    } else {
                        bytesSent = getContentLength();
                    }
                    // Scales the upload time by content length over bytes actually sent, subtracts
                    // the upload time and adds 2000, so with a positive duration the estimate is
                    // at most 2000 in the same unit. Example: duration 4000, length 100000 and
                    // sent 125000 give 3200 - 4000 + 2000 = 1200.
                    serverResponseAction.setEstimatedActionDuration((int) ((uploadAction
                        .getActionDuration() * getContentLength() / bytesSent)
                        - uploadAction.getActionDuration() + 2000));
                    serverResponseAction.startProgress();
                }
                }
            }
    };
	
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
	    inner.writeTo(new ProgressOutputStream(outstream, writeListener));
	}

	@Override
	public boolean isStreaming() {
		return inner.isStreaming();
	}

	@Override
	public void consumeContent() throws IOException {
        inner.consumeContent();
		
	}
}
