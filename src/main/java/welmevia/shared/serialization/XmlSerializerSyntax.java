/*
 * Renders SModel trees as XML and parses them back. Serialization starts at a "root" element and
 * recurses. Maps become elements with one child per entry, named by the key. Lists become elements
 * with one "item" child per element. Scalars become elements whose body is the value's string
 * form, and every kind except strings is tagged by a "type" attribute. Deserialization parses the
 * text with XmlNodeFactory and reverses these rules by reading each element's type attribute.
 */
package welmevia.shared.serialization;

import welmevia.shared.io.IoUtil;
import welmevia.shared.io.MimeType;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelBoolean;
import welmevia.shared.node.SModelDate;
import welmevia.shared.node.SModelList;
import welmevia.shared.node.SModelMap;
import welmevia.shared.node.SModelNumber;
import welmevia.shared.node.SModelString;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.FatalException;
import welmevia.shared.xml.XmlNode;
import welmevia.shared.xml.XmlNodeFactory;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XmlSerializerSyntax implements SerializerSyntax {

    public static final String NAME = "xml";

    /**
     * Tells deserializeItem how to rebuild an element; elements without it are read back as
     * strings.
     */
    private static final String TYPE_ATTRIBUTE_KEY = "type";
    private static final String TYPE_MAP = "map";
    private static final String TYPE_LIST = "list";
    private static final String TYPE_INTEGER = "int";
    private static final String TYPE_BOOLEAN = "bool";
    private static final String TYPE_DATE = "date";
    private static final String TYPE_NULL = "null";

    @Override
    public MimeType getMimeType() {
        return MimeType.TEXT_XML;
    }

    @Override
    public String getShortName() {
        return NAME;
    }

    ////// SERIALIZE
    @Override
    public String serialize(SModel model) {

        // A null model gives a root element with no type attribute, which deserializes as a string
        // model rather than as NULL.
        if (model == null) {
            final XmlNode node = new XmlNode("root");
            return node.toString();
        }

        final XmlNode xnode = serializeItem("root", model);

        return xnode.toString();
    }

    public void serialize(SModel model, OutputStream stream) throws IOException {

        final String str = serialize(model);
        IoUtil.writeString(stream, str);
    }

    private XmlNode serializeItem(String name, SModel model) {

        // The typed checks come before the null test, so any model matching one of them is written
        // with that branch's type attribute.
        if (model instanceof SModelMap) {

            final XmlNode xnode = new XmlNode(name);

            xnode.addAttribute(TYPE_ATTRIBUTE_KEY, TYPE_MAP);

            // Each entry key becomes the child's element name, and deserializeItem reads the name
            // back as the key, e.g. an entry "id" holding number 7 becomes an "id" element typed
            // "int" with body 7.
            for (SModelMap.Entry entry : ((SModelMap) model).entries()) {
                final XmlNode child = serializeItem(entry.getKey(), entry.getModel());
                xnode.addChild(child);
            }
            return xnode;
        }

        if (model instanceof SModelList) {

            final XmlNode xnode = new XmlNode(name);

            xnode.addAttribute(TYPE_ATTRIBUTE_KEY, TYPE_LIST);

            for (SModel element : (SModelList) model) {
                // Every list child is named "item", so only position tells them apart; e.g. the
                // strings a and b give a list element with two item children whose bodies are a
                // and b.
                final XmlNode child = serializeItem("item", element);
                xnode.addChild(child);
            }
            return xnode;
        }

        if (model instanceof SModelString) {

            // Strings carry no type attribute; that absence is what marks a string when reading.
            final XmlNode xnode = new XmlNode(name);
            xnode.setBody(model.getStringValue());
            return xnode;
        }

        if (model instanceof SModelNumber) {

            final XmlNode xnode = new XmlNode(name);
            // Every number gets the "int" tag with its string form as body, and reading rebuilds
            // an SModelNumber from that string.
            xnode.addAttribute(TYPE_ATTRIBUTE_KEY, TYPE_INTEGER);
            xnode.setBody(model.getStringValue());
            return xnode;
        }

        if (model instanceof SModelDate) {

            final XmlNode xnode = new XmlNode(name);
            xnode.addAttribute(TYPE_ATTRIBUTE_KEY, TYPE_DATE);
            xnode.setBody(model.getStringValue());
            return xnode;
        }

        if (model instanceof SModelBoolean) {

            final XmlNode xnode = new XmlNode(name);
            xnode.addAttribute(TYPE_ATTRIBUTE_KEY, TYPE_BOOLEAN);
            xnode.setBody(model.getStringValue());
            return xnode;
        }

        if (model.isNull()) {

            final XmlNode xnode = new XmlNode(name);
            xnode.addAttribute(TYPE_ATTRIBUTE_KEY, TYPE_NULL);
            // The attribute alone marks null; the body is left unset.
            xnode.setBody(null);
            return xnode;
        }

        // Any other model class cannot be written and ends in a FatalException rather than a
        // TransformException.
        throw new FatalException("Unknown SerialNode type \"" + model.getClass().getName() + "\"");
    }

    ////////// DESERIALIZE
    @Override
    public SModel deserialize(String input) throws TransformException {

        // Surrounding whitespace is dropped first, and input that is then empty means NULL.
        input = input.trim();
        if (input.length() == 0) {
            return SModel.NULL;
        }

        // Text that does not start with "<" is taken as a bare string, e.g. "hello" gives a string
        // model "hello".
        if (!input.startsWith("<")) {
            return new SModelString(input);
        }

        final XmlNodeFactory factory = new XmlNodeFactory();
        try {
            final XmlNode root = factory.parse(input);

            // The top element's name is not checked; only its type attribute and content decide
            // the result.
            return deserializeItem(root);
        } catch (ParserConfigurationException e) {
            throw new TransformException(e);
        } catch (SAXException e) {
            throw new TransformException(e);
        }
    }

    private SModel deserializeItem(XmlNode xnode) throws TransformException {

        final String type = xnode.getAttribute(TYPE_ATTRIBUTE_KEY);
        // No type attribute means a string built from the element body.
        if (type == null) {

            final String value = xnode.getBody();
            return new SModelString(value);
        }

        if (type.equals(TYPE_MAP)) {

            final SModelMap map = new SModelMap();
            for (XmlNode xchild : xnode.getChildren()) {

                final SModel model = deserializeItem(xchild);
                // Each child's element name becomes its key and its content is decoded
                // recursively.
                map.put(xchild.getName(), model);
            }
            return map;
        }

        if (type.equals(TYPE_LIST)) {

            final SModelList list = new SModelList();
            for (XmlNode xitem : xnode.getChildren()) {

                SModel model = deserializeItem(xitem);
                list.add(model);
            }
            return list;
        }

        if (type.equals(TYPE_INTEGER)) {
            final String value = xnode.getBody();
            return new SModelNumber(value);
        }

        if (type.equals(TYPE_DATE)) {
            final String value = xnode.getBody();
            return new SModelDate(value);
        }

        if (type.equals(TYPE_BOOLEAN)) {
            final String value = xnode.getBody();
            return new SModelBoolean(value);
        }

        if (type.equals(TYPE_NULL)) {
            // Any body under a "null" element is ignored.
            return SModel.NULL;
        }

        // An unrecognised type fails as a TransformException naming the value, unlike the
        // FatalException on the writing side.
        throw new TransformException("Unknown type: \"" + type + "\"");
    }
}
