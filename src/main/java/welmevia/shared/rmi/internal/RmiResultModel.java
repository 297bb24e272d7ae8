/*
 * Joins client-side response reading and server-side result writing into one Serializable result
 * type.
 */
package welmevia.shared.rmi.internal;

import java.io.Serializable;

public interface RmiResultModel extends RmiClientResponseHandler, RmiServerResponseHandler, Serializable {
}
