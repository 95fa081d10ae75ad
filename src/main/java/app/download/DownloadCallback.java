/*
 * Declares callbacks for a download's start, per-range progress, completion with its file, failure
 * and cancellation.
 */
package app.download;

import java.io.File;

public interface DownloadCallback
{
    void onRangeProgress(int offset, int progress);

    void onComplete(File f);

    void onError(Throwable error);

    void start();

    void cancel();
}
