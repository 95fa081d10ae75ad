/*
 * Receives a single integer progress value through its one method.
 */
package app.download;

public interface ProgressListener
{
    void onProgress(int progress);
}
