/*
 * An immutable record of one failed login attempt, with the credential, the hashed password, the
 * client IP address, when it happened and an optional description. New instances come only from
 * the getInstance factories, which check the required fields, or from deserialize, which rebuilds
 * an instance from the XML that serialize writes. Both XML methods use the same element names, so
 * a record written by serialize can be read back by deserialize. The credential, address and
 * timestamp go through the SerializationManager, while the hashed password and description are
 * stored as plain element text.
 */
package welmevia.authentication;

import welmevia.shared.io.MimeType;
import welmevia.shared.rmi.RmiInvalidRequestException;
import welmevia.shared.serialization.old.Deserialize;
import welmevia.shared.serialization.old.DeserializeException;
import welmevia.shared.serialization.old.SerializationManager;
import welmevia.shared.serialization.old.SerializeSelf;
import welmevia.shared.serialization.old.SerializedString;
import welmevia.shared.serialization.old.StringSerializeOld;
import welmevia.shared.util.IpAddress;
import welmevia.shared.util.StringUtil;
import welmevia.shared.xml.XmlNode;
import welmevia.shared.xml.XmlNodeFactory;

import java.io.Serializable;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

@SerializeSelf
public class FailedLogin implements Serializable {
    /**
     * Holds the class logger; no method shown here writes to it.
     */
    private static Logger log = Logger.getLogger(FailedLogin.class);

    protected final String credential;
    protected final String hashedPassword;
    protected final IpAddress ipAddress;
    protected final Date timestamp;
    protected final String description;

    private FailedLogin(String credential, String hashedPassword, IpAddress ipAddress, Date timestamp, String description) {
        this.credential = credential;
        this.hashedPassword = hashedPassword;
        this.ipAddress = ipAddress;
        this.timestamp = timestamp;
        this.description = description;
    }

    public String getCredential() {
        return credential;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Stricter than the factories: it also requires a non-empty description, so an instance built
     * by the three-argument getInstance (description null) reports false.
     */
    public boolean isValid() {
        return ipAddress != null && timestamp != null && !StringUtil.isEmpty(description);
    }

    /**
     * Convenience form with no description; delegates to the four-argument overload, which stamps
     * the current time.
     */
    public static FailedLogin getInstance(String credential, String hashedPassword, IpAddress ipAddress) throws Exception {
        return getInstance(credential, hashedPassword, ipAddress, (String) null);
    }

    /**
     * Uses new Date() as the timestamp, so the recorded time is when this factory runs, not when
     * the request arrived.
     */
    public static FailedLogin getInstance(String credential, String hashedPassword, IpAddress ipAddress, String description) throws Exception {
        return getInstance(credential, hashedPassword, ipAddress, new Date(), description);
    }

    /**
     * The only factory that validates. Empty credential or hash, or a null address or timestamp,
     * raises RmiInvalidRequestException. The description may be null or empty.
     */
    public static FailedLogin getInstance(String credential, String hashedPassword, IpAddress ipAddress, Date timestamp, String description) throws RmiInvalidRequestException {
        if (StringUtil.isEmpty(credential)) throw new RmiInvalidRequestException("credential may not be empty");
        if (StringUtil.isEmpty(hashedPassword)) throw new RmiInvalidRequestException("hashedPassword may not be empty");
        if (ipAddress == null) throw new RmiInvalidRequestException("ip address may not be null");
        if (timestamp == null) throw new RmiInvalidRequestException("timestamp may not be null");

        return new FailedLogin(credential, hashedPassword, ipAddress, timestamp, description);

    }

    /**
     * Rebuilds an instance from the XML that serialize produces. It calls the private constructor
     * directly, so none of the getInstance checks run and missing fields can come back as null.
     * XML parser setup or parse errors are wrapped in DeserializeException.
     */
    @Deserialize
    public static FailedLogin deserialize(SerializationManager manager, String xml) throws DeserializeException {
        try {
            XmlNode root = new XmlNodeFactory()
                    .parse(xml);

            String credential = manager.deserialize(root.getChildBodyForName("credential"), String.class);
            // Read as raw element text, matching serialize, which writes hashedPassword and
            // description without the manager.
            String hashedPassword = root.getChildBodyForName("hashedPassword");
            IpAddress ipAddress = manager.deserialize(root.getChildBodyForName("ipAddress"), IpAddress.class);
            Date date = manager.deserialize(root.getChildBodyForName("timestamp"), Date.class);
            String description = root.getChildBodyForName("description");

            FailedLogin failedLogin = new FailedLogin(credential, hashedPassword, ipAddress, date, description);

            return failedLogin;
        } catch (ParserConfigurationException ex) {
            throw new DeserializeException(ex);

        } catch (SAXException ex) {
            throw new DeserializeException(ex);
        }
    }

    @StringSerializeOld
    public SerializedString serialize(SerializationManager manager) {
        XmlNode root = new XmlNode("failedLogin");
        root.addChild("credential", manager.serialize(credential));
        root.addChild("hashedPassword", hashedPassword);
        root.addChild("ipAddress", manager.serialize(ipAddress));
        root.addChild("timestamp", manager.serialize(timestamp));
        root.addChild("description", description);

        return new SerializedString(root.toString(), MimeType.TEXT_XML);
    }
}
