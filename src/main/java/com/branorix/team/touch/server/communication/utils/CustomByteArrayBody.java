/*
 * Uploads an in-memory byte array as a multipart body while driving two progress actions. writeTo
 * pushes the array through a ProgressOutputStream in 1024-byte pieces. That stream reports the
 * running total back to registerWrite, which turns it into a percentage for the upload action.
 * When the total reaches 100 percent, the second action is started with an estimate derived from
 * the first.
 */
package com.branorix.team.touch.server.communication.utils;

import android.net.TrafficStats;

import com.branorix.team.touch.intelligentprgressbar.ProgressbarAction;
import com.branorix.team.touch.utils.Log;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ByteArrayBody;

public class CustomByteArrayBody extends ByteArrayBody implements WriteListener{
    
    private static final String TAG = CustomByteArrayBody.class.getName();
    private ProgressbarAction progressAction;
    private ProgressbarAction serverResponseAction;
    private ProgressOutputStream outputStreamProgress;
    /**
     * Device-wide transmitted byte count, taken at the start of writeTo; it is used only to log
     * how many bytes went out by the time the upload completes.
     */
    private long totalBytesBefore;
    private byte[] data;
    
    public CustomByteArrayBody(byte[] bytes, ContentType mimeType, String filename, ProgressbarAction progressbarAction, ProgressbarAction serverResponseAction) {
        super(bytes, mimeType, filename);
        this.progressAction = progressbarAction;
        this.serverResponseAction = serverResponseAction;
        this.data = bytes;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
 
        totalBytesBefore = TrafficStats.getTotalTxBytes();
        outputStreamProgress = new ProgressOutputStream(out, this);
        int bufferLength = 1024;
        // Example: 2500 bytes are written as 1024, 1024 and 452 and report 40, 81 and 100 percent.
        // An empty array writes nothing and never reports.
        for(int i = 0; i < this.getContentLength(); i+= bufferLength) {
            if ((this.getContentLength() - i) >= bufferLength) {
                outputStreamProgress.write(data, i, bufferLength);
            } else {
                outputStreamProgress.write(data, i, data.length - i);
            }
           
        }
    }

    @Override
    public void registerWrite(long amountOfBytesWritten) {
        // Integer division truncates, so 100 is reached only when every byte has been written.
        int progress = (int) ((amountOfBytesWritten * 100) / getContentLength());
        progressAction.setProgress(progress);
        
        if (progress == 100) {
           Log.i("Bytes transmitted " + (TrafficStats.getTotalTxBytes() - totalBytesBefore));
           
           Log.e("Second action started" + System.currentTimeMillis());
           serverResponseAction.setEstimatedActionDuration(progressAction.getEstimatedActionDuration() * 2);
           Log.e("Upload took: " + (progressAction.getEstimatedActionDuration()));
           serverResponseAction.startProgress();
        }
    }

}
