package net.jalmevel.uploader;

import unnamed.Action;

class ClearHistoryListener implements Action
{
    ClearHistoryListener(HistoryPanel hp)
    {
        this.historyPanel = hp;
    }

    final HistoryPanel historyPanel;

    /**
     * Clear History button action; all the work happens in HistoryPanel.clearHistory.
     */
    public void execute()
    {
        historyPanel.clearHistory();
    }
}
