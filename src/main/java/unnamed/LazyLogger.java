/*
 * Wraps a java.util.logging logger created at INFO level on first use; each call retries creation
 * while no logger exists and skips logging if creation gave none.
 */
package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jalmevel.uploader.UploaderUtils;

public class LazyLogger {
	Logger logger = null;
	String name;
		
	public LazyLogger(String name){this.name=name;}
	
	private void ensureLogger(){
		if (logger == null) logger = UploaderUtils.createLogger(name, Level.INFO);
	}
	
	public void logInfo(String msg){
		ensureLogger();
		if(logger != null) logger.info(msg);
	}
	
	public void logError(Exception ex){
		ensureLogger();
		if(logger != null) logger.log(Level.WARNING, ex.getMessage(),ex);
	}
}
