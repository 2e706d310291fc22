// Stand-in for bravobit FFmpeg (nl.bravobit.ffmpeg): runs the system's `ffmpeg` binary with the
// given arguments on a background thread and reports to the handler on the main thread.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs whatever ffmpeg is on the device's path rather than a bundled binary, ignores the context,
 * and returns no task that could stop the run.
 */
public class FFmpeg {
    private static FFmpeg instance;
    private final Handler main = new Handler(Looper.getMainLooper());

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) {
        new Thread(() -> {
            List<String> command = new ArrayList<>();
            command.add("ffmpeg");
            command.addAll(Arrays.asList(cmd));
            StringBuilder output = new StringBuilder();
            boolean ok;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    // Lines are only collected, whereas bravobit's handler also gets onProgress
                    // for each line and onStart and onFinish around the run.
                    for (String line; (line = reader.readLine()) != null; ) {
                        output.append(line).append('\n');
                    }
                }
                ok = process.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                output.append(e);
                ok = false;
            }
            boolean success = ok;
            main.post(() -> {
                if (success) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
            });
        }, "ffmpeg").start();
    }
}
