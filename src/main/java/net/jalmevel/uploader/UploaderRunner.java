package net.jalmevel.uploader;

class UploaderRunner implements Runnable
{
    UploaderRunner(Image32Uploader u)
    {
        this.uploader = u;
    }

    final Image32Uploader uploader;

    /**
     * Lets initializeUserPanels be passed anywhere a Runnable is expected.
     */
    public void run()
    {
        uploader.initializeUserPanels();
    }
}
