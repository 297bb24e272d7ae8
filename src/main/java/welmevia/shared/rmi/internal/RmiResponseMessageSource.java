/*
 * Get and set pair for an OutputStreamMessage that receives a response body.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.io.OutputStreamMessage;

public interface RmiResponseMessageSource {

	public void setOutputStreamMessage(OutputStreamMessage message);
	public OutputStreamMessage getOutputStreamMessage();
	
}
