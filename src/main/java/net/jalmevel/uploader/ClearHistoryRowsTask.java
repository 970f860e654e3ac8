/*
 * Clears every row from the history panel's entries list and repaints it, run as a queued task.
 */
package net.jalmevel.uploader;

class ClearHistoryRowsTask implements Runnable
{
    ClearHistoryRowsTask(HistoryPanel hp)
    {
        this.panel = hp;
    }

    final HistoryPanel panel;

    public void run()
    {
        panel.entriesPanel.removeAll();
        panel.entriesPanel.repaint();
    }
}
