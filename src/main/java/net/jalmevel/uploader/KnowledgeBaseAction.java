/*
 * Opens the knowledge base page in the browser when the help panel's link is clicked.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class KnowledgeBaseAction implements Callback {
	final HelpPanel panel;

	KnowledgeBaseAction(HelpPanel panel) {
		this.panel = panel;
	}

	@Override
	public void execute() {
		UploaderUtils.openInBrowser("http://support.mediportal.example/knowledgebase");
	}
}
