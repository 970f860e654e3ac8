/*
 * Link callback that opens the licenses web page through UploaderUtils.openInBrowser when
 * executed.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class LicensesLinkAction implements Callback {

    private final AboutPanel owner;

    LicensesLinkAction(AboutPanel aboutPanel) {
		owner = aboutPanel;
	}

	public void execute() { 

		UploaderUtils.openInBrowser("https://www.vendor.example/Company/Licenses");	
		
	}

}
