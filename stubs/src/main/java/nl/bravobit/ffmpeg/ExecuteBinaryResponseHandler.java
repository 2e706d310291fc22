// Stand-in for bravobit FFmpeg's ExecuteBinaryResponseHandler: what a run reports; override what you need.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {
    /** The whole output, after ffmpeg exited with 0. */
    public void onSuccess(String message) {
    }

    /** The whole output (or why ffmpeg could not start), after it failed. */
    public void onFailure(String message) {
    }
}
