/*
 * Holds a node's parameter spec and optional documentation, and acts as an SMap by passing every
 * map call to an SNodeMap made by the builder. toSpecNode wraps the two in a new builder map each
 * time it is called, so later puts through this spec still show up in the parameter map.
 */
package welmevia.shared.rest;

import welmevia.shared.collection.SMap;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;

import java.util.Collection;

public class RestSpec implements SMap {

    private String documentation;
    private final SNodeBuilder builder;
    private SNodeMap parameterMap;


    /**
     * Build a spec
     *
     * @param builder
     */
    public RestSpec(SNodeBuilder builder) {
        this.builder = builder;
        this.parameterMap = builder.newMap();
    }

    public SNodeMap getParameterMap() {
        return parameterMap;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    public String getDocumentation() {
        return documentation;
    }

    public SNodeMap toSpecNode() throws TransformException {
        SNodeMap root = builder.newMap();

        // Documentation is left out unless StringUtil.isNotEmpty accepts it, while
        // "rest.parameters" is always added, even when empty.
        if (StringUtil.isNotEmpty(documentation)) {
            root.put("rest.documentation", documentation);
        }

        root.put("rest.parameters", parameterMap);

        return root;
    }

    @Override
    public void put(String name, Object value) throws TransformException {
        this.parameterMap.put(name, value);
    }

    @Override
    public Object getRaw(String name) {
        return this.parameterMap.getRaw(name);
    }

    @Override
    public <T> T get(String name, Class<T> type) throws TransformException {
        return this.parameterMap.get(name, type);
    }

    @Override
    public <T> T require(String name, Class<T> type) throws TransformException {
        return this.parameterMap.require(name, type);
    }

    @Override
    public boolean hasKey(String name) {
        return this.parameterMap.hasKey(name);
    }

    @Override
    public Collection<String> getKeys() {
        return this.parameterMap.getKeys();
    }

    @Override
    public boolean isEmpty() {
        return this.parameterMap.isEmpty();
    }

    @Override
    public int size() {
        return this.parameterMap.size();
    }
}
