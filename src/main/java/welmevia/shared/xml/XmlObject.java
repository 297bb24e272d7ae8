/*
 * Exposes an object as an XmlNode tree and as its XML text.
 */
package welmevia.shared.xml;

public interface XmlObject {
    XmlNode getXmlNode();
	String getXml();	
}
