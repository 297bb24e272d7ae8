/*
 * Loads key/value configuration from an XML file and serves it as a ConfigSet layer. loadConfig
 * resolves a reference to a classpath or directory file, records the file's reference as the set's
 * name, then hands the file to parseStream. parseStream walks the XML with SAX: nested section
 * elements build a dotted prefix, entry elements store prefix plus key mapped to value, and
 * include elements load another XmlConfigSet and splice it into the next-set chain. getLocal and
 * getLocalKeys read only the map filled by parsing.
 */
package welmevia.shared.config;

import welmevia.shared.io.InputStreamSource;
import welmevia.shared.io.filestore.ClasspathFileStore;
import welmevia.shared.io.filestore.DirFileStore;
import welmevia.shared.io.filestore.FileData;
import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlConfigSet extends ConfigSet {
    private static final Logger log = Logger.getLogger(XmlConfigSet.class);
    /**
     * One factory is built at class load and shared by all instances; each parseStream call asks
     * it for a fresh parser.
     */
    private static SAXParserFactory factory = createFactory();

    public static XmlConfigSet loadFileRef(String fileRef) {
        return new XmlConfigSet().loadConfig(fileRef);
    }

    // Parser factory that does not resolve external entities or DTDs.
    private static SAXParserFactory createFactory() {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        try {
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException | SAXException ex) {
            // If a feature is not supported, only a warning is logged, and the factory is still
            // returned with whatever features were set before the failure.
            log.warn("Cannot disable external entities in SAX parser", ex);
        }
        return parserFactory;
    }

    private String name;
    /**
     * Maps each full dotted key to its value. It is a TreeMap, so getLocalKeys yields keys in
     * sorted order, and a later entry with the same full key overwrites an earlier one.
     */
    private Map<String,String> data = new TreeMap<String, String>();

    public XmlConfigSet() {
    }

    public XmlConfigSet(@Nullable ConfigSet parent) {
        super(parent);
    }

    /**
     * Accepts a store-prefixed reference, where the prefix picks the store and the file must exist
     * there, or a bare name. A bare name is tried first on the classpath with a leading "/" and
     * then as a plain file. A missing file ends in IllegalArgumentException, and an IOException
     * while reading is rethrown as RuntimeException. Returns this so the call can be chained after
     * a constructor.
     */
    public XmlConfigSet loadConfig(String configRef) {
        try {
            String storeName = StringUtil.head(configRef, ":", 1, false);
            String fileName = StringUtil.tail(configRef, ":", 1, true);
            FileRef file;
            if (StringUtil.isNotEmpty(storeName)) {
                file = toFileRef(storeName, fileName);
                if (!file.exists()) {
                    throw new IllegalArgumentException("ConfigFile not found: " + configRef);
                }
            } else {
                // For example, the bare name "app.xml" is looked up as classpath "/app.xml" first,
                // and then as file "app.xml".
                file = toFileRef("class", "/" + fileName);
                if (!file.exists()) {
                    file = toFileRef("file", fileName);
                }
            }
            if (!file.exists()) {
                throw new IllegalArgumentException("ConfigFile not found: " + configRef);
            }

            // Set before parsing so that a SAX error message can name the file.
            name = file.getReference();

            // This local holds the file contents and shadows the data map field inside this
            // method.
            FileData data = file.getData();

            parseStream(data);
        } catch (IOException ex) {
            throw new RuntimeException("Cannot load configFile:" + configRef, ex);
        }
        return this;
    }

    /**
     * "file" must match exactly, while any prefix starting with "class", such as "class" or
     * "classpath", selects the classpath store. Every other prefix is rejected, and errors from
     * the classpath store are wrapped into IllegalArgumentException.
     */
    private FileRef toFileRef(String storePrefix, String name) {
        if ("file".equals(storePrefix)) {
            return DirFileStore.fileRef(name);
        } else if (storePrefix.startsWith("class")) {
            try {
                return ClasspathFileStore.fileRef(name);
            } catch (Exception e) {
                throw new IllegalArgumentException("Class FileStore Error:" + name, e);
            }
        } else {
            throw new IllegalArgumentException("Unknown FileStore:" + storePrefix);
        }
    }

    /**
     * Parses XML from the given source into the data map. The stream is closed in every case.
     * Parser setup errors and SAX errors surface as RuntimeException, and the SAX case names this
     * set.
     */
    public void parseStream(InputStreamSource source) throws IOException {
        InputStream stream = source.openInputStream();
        try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(stream, new DefaultHandler() {
                // Stack of open section names, pushed on section start and popped on section end,
                // so it mirrors the current nesting.
                LinkedList<String> sectionNames = new LinkedList<>();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    if ("section".equals(qName)) {
                        sectionNames.add(attributes.getValue("name"));
                    } else if ("entry".equals(qName)) {
                        String key = attributes.getValue("key");
                        String fullname;
                        if (sectionNames.isEmpty()) {
                            fullname = key;
                        } else {
                            // With sections "app" then "db" open and key "url", the stored key is
                            // "app.db.url". An entry outside any section keeps its bare key.
                            fullname = StringUtil.join(sectionNames, ".") + "." + key;
                        }
                        // A missing value attribute stores null for that key.
                        String value = attributes.getValue("value");
                        data.put(fullname, value);
                    } else if ("include".equals(qName)) {
                        String configName = attributes.getValue("name");
                        // The included set takes the current next set as its parent and then
                        // becomes the next set itself. Includes A then B therefore leave B right
                        // after this set, A behind it, then the former next set. Errors while
                        // loading an include propagate out of the parse as runtime exceptions.
                        XmlConfigSet newParent = new XmlConfigSet(getNext()).loadConfig(configName);
                        setNext(newParent);
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    if ("section".equals(qName)) {
                        sectionNames.removeLast();
                    }
                }
            });
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        } catch (SAXException ex) {
            throw new RuntimeException("SAX error parsing: " + name, ex);
        } finally {
            stream.close();
        }
    }

    @Override
    protected Collection<String> getLocalKeys() {
        return data.keySet();
    }

    @Override
    protected String getLocal(String key) {
        return data.get(key);
    }

    @Override
    public String getName() {
        return name;
    }
}
