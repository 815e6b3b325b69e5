/*
 * Checked wrapper for an exception raised during a cloud operation.
 */
package cloud;

public class CloudException extends Exception {

	public CloudException(Exception ex) {
		super(ex);
	}
	
	

}
