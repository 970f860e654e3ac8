/*
 * Opens the customer feedback forum in the browser when the help panel's feedback link is clicked.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class CustomerFeedbackAction implements Callback {
	final HelpPanel panel;

	CustomerFeedbackAction(HelpPanel panel) {
		this.panel = panel;
	}

	@Override
	public void execute() {
		UploaderUtils.openInBrowser("http://support.mediportal.example/forums/175765-customer-feedback");		
	}

}
