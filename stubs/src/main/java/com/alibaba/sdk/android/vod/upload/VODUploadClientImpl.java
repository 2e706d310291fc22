// Stand-in for the Aliyun VOD upload SDK's VODUploadClientImpl: uploads each queued file in turn with
// an HTTP PUT to Endpoint/Bucket/FileName from its base64 JSON upload address, sending the upload
// auth as Authorization, in chunks with progress; callbacks run on the main thread.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODUploadClientImpl implements VODUploadClient {
    private static final int CHUNK = 64 * 1024;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<UploadFileInfo> queue = new ArrayList<>();
    /** The upload auth and address given for each file. */
    private final Map<UploadFileInfo, String[]> auths = new HashMap<>();
    private VODUploadCallback callback;

    public VODUploadClientImpl(Context context) {
    }

    @Override
    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void addFile(String filePath, VodInfo vodInfo) {
        queue.add(new UploadFileInfo(filePath, vodInfo));
    }

    @Override
    public void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        auths.put(info, new String[]{uploadAuth, uploadAddress});
    }

    @Override
    public void start() {
        main.post(this::startNext);
    }

    /** Tells the callback that the next file starts (it gives the auth then), and sends it. */
    private void startNext() {
        if (queue.isEmpty()) return;
        UploadFileInfo info = queue.remove(0);
        callback.onUploadStarted(info);
        new Thread(() -> upload(info), "vod-upload").start();
    }

    private void upload(UploadFileInfo info) {
        String[] auth = auths.get(info);
        if (auth == null) {
            finish(() -> callback.onUploadFailed(info, "NoUploadAuth", "No upload auth and address for this file"));
            return;
        }
        try {
            JSONObject address = new JSONObject(new String(Base64.decode(auth[1], Base64.DEFAULT), StandardCharsets.UTF_8));
            URL url = new URL(address.getString("Endpoint") + "/" + address.getString("Bucket") + "/"
                    + address.getString("FileName"));
            File file = new File(info.getFilePath());
            long total = file.length();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(total);
            connection.setRequestProperty("Authorization", auth[0]);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[CHUNK];
                long sent = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    sent += n;
                    long uploaded = sent;
                    main.post(() -> callback.onUploadProgress(info, uploaded, total));
                }
            }
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            connection.disconnect();
            if (code / 100 == 2) {
                finish(() -> callback.onUploadSucceed(info));
            } else {
                finish(() -> callback.onUploadFailed(info, String.valueOf(code), message));
            }
        } catch (Exception e) {
            finish(() -> callback.onUploadFailed(info, e.getClass().getSimpleName(), e.getMessage()));
        }
    }

    /** Reports the file's end on the main thread, then goes on with the next file. */
    private void finish(Runnable report) {
        main.post(() -> {
            report.run();
            startNext();
        });
    }
}
