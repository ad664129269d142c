/*
 * Uploads a bitmap as a single-part multipart POST and reports progress through two
 * ProgressbarActions. The constructor compresses the bitmap once into imageBytes and sizes both
 * progress estimates from the byte count. execute starts the upload action, then the base class
 * calls buildRequest. buildRequest wraps the multipart entity in a ProgressEntity that drives both
 * actions as the body is written and the reply awaited.
 */
package com.branorix.team.touch.server.communication;

import android.graphics.Bitmap;
import android.net.TrafficStats;

import com.branorix.team.touch.intelligentprgressbar.ProgressbarAction;
import com.branorix.team.touch.server.communication.utils.ProgressEntity;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;

public abstract class RequestAddImage extends Request {

    private static final String TAG = RequestAddImage.class.getName();

    /**
     * Must match the boundary set on the entity builder, because getContentType sends it in the
     * header the server uses to split the parts.
     */
    private static final String BOUNDARY = "*****";

    private Bitmap image;

    private ProgressbarAction uploadAction;

    private ProgressbarAction serverResponseAction;

    private byte[] imageBytes;

    private long bytesTransmittedBefore;

    public RequestAddImage(Bitmap bitmap, ProgressbarAction uploadAction,
            ProgressbarAction waitForUploadServerResponseAction) {

        if (bitmap == null)
            throw new IllegalArgumentException("Bitmap passed for uploading cannot be null");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // getFormat is abstract and is called here from the constructor, so a subclass override
        // runs before that subclass's own fields are set and must not depend on them. Quality 100
        // applies to lossy formats.
        bitmap.compress(getFormat(), 100, stream);
        imageBytes = stream.toByteArray();

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.uploadAction = uploadAction;
        serverResponseAction = waitForUploadServerResponseAction;
        this.image = bitmap;

        // Both actions are dereferenced here, so a null for either one fails construction.
        this.uploadAction.setEstimatedActionDuration(getEstimatedUploadDuration());
        Log.i("Estimated duration of upload:" + getEstimatedUploadDuration());
        // The wait for the server's reply is estimated at half the upload estimate: an upload
        // estimate of 1600 gives 800.
        serverResponseAction.setEstimatedActionDuration(uploadAction.getEstimatedActionDuration() / 2);

    }

    private int getEstimatedUploadDuration() {
        // Bits divided by 500. For 100,000 bytes, 800,000 / 500 = 1600, which is milliseconds at
        // 500 bits per ms.
        return (int) ((getImageSize() * 8) / 500.0f); // 500KBit/s upstream
    }

    @Override
    public String getContentType() {
        return MIME_MULTIPART_CONTENT_TYPE + ";boundary=" + BOUNDARY;
    }

    private HttpEntity getHttpEntity() {

        String format = "jpeg";

        // Any format other than PNG is labeled as jpeg in the part's content type and file name.
        if (getFormat() == Bitmap.CompressFormat.PNG) {
            format = "png";
        }

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setCharset(Charset.defaultCharset());
        builder.setBoundary(BOUNDARY);

        // The file name is the field name plus the extension, e.g. "avatar.png" for a field named
        // "avatar".
        ByteArrayBody body = new ByteArrayBody(imageBytes, ContentType.create("image/" + format), getImageFieldName()
                + "." + format);
        builder.addPart(getImageFieldName(), body);
        bytesTransmittedBefore = TrafficStats.getTotalTxBytes();

        HttpEntity entity = new ProgressEntity(builder.build(), uploadAction, serverResponseAction);

        return entity;
    }

    @Override
    public RequestResponse execute() throws ServerCommunicationException {
        // Progress starts before super.execute, which builds the entity and sends it.
        uploadAction.startProgress();
        RequestResponse result = super.execute();
        return result;
    }

    @Override
    protected HttpRequestBase buildRequest() {
        HttpPost request = new HttpPost();
        request.setEntity(getHttpEntity());
        return request;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getImageSize() {
        return imageBytes.length;
    }

    protected abstract Bitmap.CompressFormat getFormat();

    public abstract String getImageFieldName();

    public abstract String getMethod();

}
