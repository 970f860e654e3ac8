/*
 * When run, sets the uploader's shared shuttingDown flag to true.
 */
package net.jalmevel.uploader;

final class ShutdownFlagThread  extends Thread {
    @Override
    public void run() { 
        Image32Uploader.shuttingDown.set(true);
    }
}
