/*
 * Exception mappings handle both client decoding and server encoding.
 */
package welmevia.shared.rmi.internal;

public interface RmiExceptionModel extends RmiClientResponseHandler, RmiServerResponseHandler {
}
