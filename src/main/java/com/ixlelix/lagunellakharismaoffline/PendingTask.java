package com.ixlelix.lagunellakharismaoffline;

/**
 * A background task the screen can cancel. AsyncTask's own final cancel method implements it.
 */
public interface PendingTask {
    /**
     * Returns false when the task could not be cancelled, for example because it already finished.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
