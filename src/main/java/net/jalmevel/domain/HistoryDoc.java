/*
 * Appends History entries to a raw list and hands back that same list, so changes made by callers
 * change this document.
 */
package net.jalmevel.domain;

import java.util.ArrayList;
import java.util.List;

public class HistoryDoc {

    private List entries = new ArrayList();

    public void add(History history){
        entries.add(history);
    }

    public List getContent() {
        return entries;
    }

}
