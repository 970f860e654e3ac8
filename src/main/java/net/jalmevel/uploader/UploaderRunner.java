package net.jalmevel.uploader;

/**
 * Runnable that asks the given uploader to build its user panels when run.
 */
class UploaderRunner implements Runnable
{
    UploaderRunner(Image32Uploader uploader)
    {
        this.uploader = uploader;
    }

    final Image32Uploader uploader;

    public void run()
    {
        uploader.initializeUserPanels();
    }
}
