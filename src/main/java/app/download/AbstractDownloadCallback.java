/*
 * Base DownloadCallback whose cancel does nothing; subclasses still implement the other four
 * methods.
 */
package app.download;

public abstract class AbstractDownloadCallback implements DownloadCallback
{
    @Override
    public void cancel()
    {
    }
}
