/*
 * Holds connection details for a remote endpoint (user, password, host, port, path) and converts
 * them to and from a single string through one shared StringFormat. Setters return this, so calls
 * can be chained. The string setters store StringUtil.ifEmptyNull of their input, and the has*
 * checks test the stored field against null. serialize and deserialize use the same map keys, so
 * deserialize reads back the fields serialize writes. toString uses the same format but masks any
 * password.
 */
package welmevia.shared.io;

import welmevia.shared.transform.Value;
import welmevia.shared.util.StringFormat;
import welmevia.shared.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Value
public class RemoteHost implements Serializable {
    private String username;
    private String password;
    private String host;
    private Integer port;
    private String path;

    public RemoteHost() {
    }

    /**
     * Assigns the fields directly rather than through the setters, so empty strings are kept as
     * given and path stays null.
     */
    public RemoteHost(String username, String password, String host, Integer port) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
    }

    /**
     * Copies all five fields including path; copy() delegates here.
     */
    public RemoteHost(RemoteHost other) {
        this.username = other.username;
        this.password = other.password;
        this.host = other.host;
        this.port = other.port;
        this.path = other.path;
    }

    /**
     * Appends ':' and the port only when a port is set, so host h1 with port 22 gives h1:22;
     * StringUtil.combine then joins that base and path with '/'.
     */
    public String getUrl() {
        String base = host;
        if (port != null) {
            base = base + ":" + port;
        }
        return StringUtil.combine(base, "/", path);
    }

    public RemoteHost copy() {
        return new RemoteHost(this);
    }

    public String getUsername() {
        return username;
    }

    public RemoteHost setUsername(String username) {
        this.username = StringUtil.ifEmptyNull(username);
        return this;
    }

    public boolean hasUsername() {
        return username != null;
    }

    public String getPassword() {
        return password;
    }

    public RemoteHost setPassword(String password) {
        this.password = StringUtil.ifEmptyNull(password);
        return this;
    }

    public boolean hasPassword() {
        return password != null;
    }

    public String getHost() {
        return host;
    }

    public RemoteHost setHost(String host) {
        this.host = StringUtil.ifEmptyNull(host);
        return this;
    }

    /**
     * Splits the input around ':' with StringUtil.head and tail, so 'h1:8080' sends 'h1' through
     * setHost and '8080' through setPortFromStr, where StringUtil.convert turns the text into an
     * Integer.
     */
    public RemoteHost setHostWithPort(String hostWithPort) {
        String hostname = StringUtil.head(hostWithPort, ":", true);
        String portStr = StringUtil.tail(hostWithPort, ":", false);
        return setHost(hostname).setPortFromStr(portStr);
    }

    public boolean hasHost() {
        return host != null;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Stores the value unchanged; null clears the port, and getUrl then leaves the ':port' part
     * out.
     */
    public RemoteHost setPort(Integer port) {
        this.port = port;
        return this;
    }

    public RemoteHost setPortFromStr(String portStr) {
        Integer port = StringUtil.convert(portStr, Integer.class);
        return setPort(port);
    }

    public boolean hasPort() {
        return port != null;
    }

    public String getPath() {
        return path;
    }

    public RemoteHost setPath(String path) {
        this.path = StringUtil.ifEmptyNull(path);
        return this;
    }

    /**
     * Nested joiners: username joins password by '/', and that pair joins by '@' a group in which
     * hostname joins port by ':' and the result joins path by '/'. The keys that toString,
     * serialize and deserialize put in or read from the map must match these Var names.
     */
    private static final StringFormat format = new StringFormat(
            new StringFormat.Joiner(
                    new StringFormat.Joiner(
                            new StringFormat.Var("username")
                            , true
                            , "/"
                            , new StringFormat.Var("password")
                    )
                    , "@"
                    , new StringFormat.Joiner(
                    new StringFormat.Joiner(
                            new StringFormat.Var("hostname")
                            , true
                            , ":"
                            , new StringFormat.Var("port")
                    )
                    , true
                    , "/"
                    , new StringFormat.Var("path")
            )
                    , true
            )
    ).putEmptyAsNull().putEscapeChar('\\');

    @Override
    public String toString() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("username", getUsername());
        if (hasPassword()) {
            // Only a present password is put in the map, and as a fixed mask; when none is set the
            // key is left out.
            data.put("password", "********");
        }
        data.put("hostname", getHost());
        data.put("port", getPort());
        data.put("path", getPath());
        return format.toString(data);
    }

    @Value
    public String serialize() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("username", getUsername());
        data.put("password", getPassword());
        data.put("hostname", getHost());
        data.put("port", getPort());
        data.put("path", getPath());
        return format.toString(data);
    }

    @Value
    public static RemoteHost deserialize(String input) {
        // The values go through the setters, so they are normalized like any other input, and the
        // port text is converted to Integer here.
        Map<String, String> data = format.fromStringToMap(input);
        RemoteHost remoteHost = new RemoteHost();
        remoteHost.setUsername(data.get("username"));
        remoteHost.setPassword(data.get("password"));
        remoteHost.setHost(data.get("hostname"));
        remoteHost.setPort(StringUtil.convert(data.get("port"), Integer.class));
        remoteHost.setPath(data.get("path"));
        return remoteHost;
    }
}
