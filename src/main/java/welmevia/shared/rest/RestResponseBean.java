/*
 * In-memory REST response that records a status and headers and writes the body into a byte
 * buffer. That same buffer is handed out by getMessage, which lets getMessageAsNode read the body
 * back through a serializer and syntax after it has been written.
 */
package welmevia.shared.rest;

import welmevia.shared.io.ByteArrayStreamMessage;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeSource;
import welmevia.shared.node.SNodeSourceInputMessage;
import welmevia.shared.serialization.Serializer;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.transform.TransformException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RestResponseBean implements RestResponse {

    private Integer status = null;
    private final Map<String,String> headers = new HashMap<String, String>();

    private final ByteArrayStreamMessage message = new ByteArrayStreamMessage();

    public boolean hasStatus(){
        return this.status != null;
    }

    @Override
    public int getStatus(){
        // A status that was never set reads as 200; hasStatus tells that default apart from an
        // explicit setStatus(200).
        if(!hasStatus()){
            return 200;
        }
        return this.status;
    }

    @Override
    public void setStatus(int status){
        this.status = status;
    }

    @Override
    public void setHeader(String key, String value){
        this.headers.put(key,value);
    }

    public Map<String,String> getHeaders(){
        // The live map is returned, so changes by the caller show up in this response.
        return this.headers;
    }

    @Override
    public void setLength(long bytes) {
        this.message.setLength(bytes);
    }

    @Override
    public void setContentType(String mimeType) {
        this.message.setContentType(mimeType);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        // Bytes written here go into the buffer that getMessage and getMessageAsNode read.
        return this.message.openOutputStream();
    }

    public InputStreamMessage getMessage(){
        return this.message;
    }

    public SNode getMessageAsNode(Serializer serializer, SerializerSyntax syntax) throws IOException, TransformException {
        SNodeSource source = new SNodeSourceInputMessage(serializer,syntax,getMessage());
        // A body whose content type is not a node type yields a null node rather than an
        // exception.
        if(source.isNodeContextType()){
            return source.getNode();
        }
        return new SNodeBuilder(serializer).newNull();
    }

}
