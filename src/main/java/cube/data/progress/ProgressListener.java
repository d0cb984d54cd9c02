package cube.data.progress;

/**
 * Implementations receive a start call, progress reports, and then a success or error outcome.
 */
public interface ProgressListener {

    void onStart();

    /**
     * Reports the progress of the running job.
     *
     * @param current amount done so far
     * @param total   total amount
     */
    void onProgress(long current, long total);

    void onSuccess();

    void onError(Exception e);
}
