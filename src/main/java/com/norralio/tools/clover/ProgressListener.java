package com.norralio.tools.clover;

public interface ProgressListener {

    /**
     * Listener that ignores every report, for callers that have to pass one but need no progress.
     */
    public static final ProgressListener NOOP =
            new ProgressListener() {
                public void onProgress(String message, float percent) {
                }
            };

    /**
     * Reports on the progress of a task.
     *
     * @param message A description
     * @param percent The progress made
     */
    public void onProgress(String message, float percent);

}
