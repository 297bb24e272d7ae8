package welmevia.shared.rest;

import welmevia.shared.collection.SMap;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.node.SNode;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.IpAddress;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * url: method://server:port/path
 */
public class RestRequestBean implements RestRequest {

    /**
     * Only these two names are accepted by fromUrl and the enum setter; the String setter stores
     * any text.
     */
    public static enum Method{POST,GET};

    private String requestMethod;
    private String serverName;
    private Integer port;
    private String requestPath;
    /**
     * Until a setMessageFrom call runs, the body is the NULL message, so the length, content type,
     * exists and stream methods answer from that placeholder.
     */
    private InputStreamMessage message = InputStreamMessage.NULL;
    private String userAgent= "Java";
    private IpAddress ipAddress = IpAddress.deserialize("127.0.0.1");
    private String traceId;
    /**
     * Values are kept as given: getParameter returns their toString, and writeParameters copies
     * the raw objects.
     */
    private final Map<String,Object> parameters = new HashMap<String, Object>();

    public static RestRequestBean fromUrl(String url){
        url = StringUtil.removePrefix("http:",url);
        String methodString = StringUtil.head(url,"://",false);
        Method method;
        if(StringUtil.isEmpty(methodString)){
            method = Method.GET;
        } else {
            // Method.valueOf throws IllegalArgumentException for any name other than POST or GET,
            // after trimming and upper-casing.
            method = Method.valueOf(methodString.trim().toUpperCase());
        }
        String rest = StringUtil.tail(url,"://",true);
        String serverAndPort = StringUtil.head(rest,"/",true);
        // The path is rebuilt with a leading slash from the text after the first "/", and the port
        // comes from the text after ":" in the server part.
        String path = "/" + StringUtil.tail(rest,"/",false);
        String serverName = StringUtil.head(serverAndPort,":", true);
        String portStr = StringUtil.tail(serverAndPort,":",false);
        Integer port = null;
        if(StringUtil.ne(portStr)){
            // A non-numeric port makes Integer.parseInt throw NumberFormatException; with no port
            // text, port stays null.
            port = Integer.parseInt(portStr);
        }

        return new RestRequestBean(method,serverName,port,path);
    }

    public RestRequestBean(Method method, String serverName, String requestPath) {
        this(method,serverName,null,requestPath);
    }

    public RestRequestBean(Method method, String serverName, Integer port, String requestPath) {
        this.requestMethod = method.toString();
        this.serverName = serverName;
        this.port = port;
        this.requestPath = requestPath;
    }

    public RestRequestBean setRequestMethod(Method method){
        this.requestMethod = method.toString();
        return this;
    }

    @Override
    public String getRequestMethod() {
        return requestMethod;
    }

    public RestRequestBean setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public String getBaseUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("http:").append(this.serverName);
        if(this.port != null){
            // The default port is left out, so port 80 or a null port gives "http:h", and port
            // 8080 gives "http:h:8080".
            if(this.port != 80) {
                builder.append(":").append(this.port);
            }
        }
        return builder.toString();
    }

    @Override
    public String getRequestPath() {
        return requestPath;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent){
        this.userAgent = userAgent;
    }

    @Override
    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress){
        this.ipAddress = ipAddress;
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId){
        this.traceId = traceId;
    }

    @Override
    public String getUrl(){
        StringBuilder builder = new StringBuilder();
        builder.append(this.requestMethod).append("://").append(this.serverName);
        if(this.port!=null){
            builder.append(":").append(this.port);
        }
        // A slash is inserted only when the path lacks one, so paths "x" and "/x" both end as
        // "/x".
        if(this.requestPath == null || !this.requestPath.startsWith("/")){
            builder.append("/");
        }
        builder.append(this.requestPath);
        return builder.toString();
    }

    public RestRequestBean putParameter(String name, Object value){
        this.parameters.put(name,value);
        return this;
    }

    @Override
    public String getParameter(String name){
        // An absent name and a name stored with a null value both return null.
        Object value = this.parameters.get(name);
        if(value == null){
            return null;
        }
        return value.toString();
    }

    @Override
    public void writeParameters(SMap nodeMap) throws TransformException {
        for(Map.Entry<String,Object> entry : this.parameters.entrySet()){
            nodeMap.put(entry.getKey(),entry.getValue());
        }
    }

    public RestRequestBean setMessageFromNode(SNode node, SerializerSyntax syntax){
        // The node's model is serialized to a string, and the syntax's MIME type becomes the
        // content type, replacing any earlier body.
        return setMessageFromString(syntax.getMimeType().getType(),syntax.serialize(node.getModel()));
    }

    public RestRequestBean setMessageFromString(String contentType, String message){
        this.message = InputStreamMessages.fromString(message,contentType);
        return this;
    }

    @Override
    public long getLength() {
        return this.message.getLength();
    }

    @Override
    public String getContentType() {
        return this.message.getContentType();
    }

    @Override
    public String getFilename() {
        // There is no separate file name, so the request path serves as one.
        return this.requestPath;
    }

    @Override
    public boolean isRepeatable() {
        return this.message.isRepeatable();
    }

    @Override
    public boolean exists() {
        return this.message.exists();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return this.message.openInputStream();
    }
}
