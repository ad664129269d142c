package com.branorix.team.touch.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

/**
 * Decodes an image from a uri off the main thread, bounded by the given size. The handler gets
 * arg1 0 with the Bitmap in obj, or arg1 1 when the image can't be read.
 */
public class DownloadImageTask extends Thread {

    public static final int RESULT_OK = 0;

    public static final int RESULT_FAILED = 1;

    private final Uri uri;

    private final Handler handler;

    private final int width;

    private final int height;

    private volatile boolean running;

    public DownloadImageTask(Uri uri, Handler handler, int width, int height) {
        this.uri = uri;
        this.handler = handler;
        this.width = width;
        this.height = height;
    }

    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }

    @Override
    public void run() {
        Bitmap bitmap = BitmapUtils.getBitmapFromUri(uri, width, height);
        Message message = handler.obtainMessage();
        message.arg1 = bitmap != null ? RESULT_OK : RESULT_FAILED;
        message.obj = bitmap;
        running = false;
        handler.sendMessage(message);
    }

    public boolean isRunning() {
        return running;
    }
}
