package net.jalmevel.uploader;

final class ReadyFlagThread  extends Thread {
    /**
     * The flag is set when this thread runs, not when it is created.
     */
    @Override
    public void run() { 
        Image32Uploader.initialized.set(true);
    }
}
