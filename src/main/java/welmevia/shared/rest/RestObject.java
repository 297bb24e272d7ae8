package welmevia.shared.rest;

import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformFlag;
import welmevia.shared.transform.TransformUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an object, with data, and a tree of child nodes.
 */
@TransformFlag
public class RestObject {

    private final String resourceName;
    private final String id;
    private SNode data = SNode.NULL;
    private List<RestNode> nodes = Collections.emptyList();

    /**
     * This is the only constructor.
     */
    public RestObject(String resourceName, Object id, SNode data, List<RestNode> nodes) throws TransformException {
        // resourceName must be assigned before setData, because setData copies it into map data.
        // Reordering would store a null name.
        this.resourceName = resourceName;
        // The id is kept as text, whatever type the caller passes.
        this.id = TransformUtil.transformToSafe(id, String.class);
        setData(data);
        setNodes(nodes);
    }

    /**
     * The resource name with which is stored under.
     */
    public String getResourceName() {
        return this.resourceName;
    }

    /**
     * Id of this object
     */
    public String getId() {
        return this.id;
    }

    /**
     * Data object.
     *
     * @return never null.
     */
    @TransformFlag
    @NotNull
    public SNode getData() {
        return this.data;
    }

    /**
     * Get data map, creating an empty one when there is no data yet.
     *
     * @param builder SNode builder
     * @return non null.
     */
    public SNodeMap getDataMap(SNodeBuilder builder) {
        // Null data is swapped for a new empty map on first use, so later calls return that same
        // map.
        if (this.data.isNull()) {
            // This is assigned directly, not through setData, so this map gets no
            // rest.resourceName entry.
            this.data = builder.newMap();
            return (SNodeMap) this.data;
        } else if (this.data.isMap()) {
            return (SNodeMap) this.data;
        }
        throw new IllegalStateException("not a map");
    }

    /**
     * Change data.
     *
     * @param data non null data.
     * @return this object.
     * @throws TransformException
     */
    public RestObject setData(@NotNull SNode data) throws TransformException {
        this.data = data;
        // Only map data is tagged, and the caller's map itself is changed.
        if (data instanceof SNodeMap) {
            SNodeMap map = (SNodeMap) data;
            map.put("rest.resourceName", this.resourceName);
        }
        return this;
    }


    public List<RestNode> getNodes() {
        return this.nodes;
    }

    /**
     * Sets the nodes
     * @param nodes Non null.
     * @return this object.
     */
    public RestObject setNodes(List<RestNode> nodes) {
        this.nodes = nodes;
        return this;
    }

    public RestObject addNode(RestNode node) {
        // An empty list, including the immutable default, is replaced by a LinkedList before the
        // first add.
        if(this.nodes.isEmpty()) {
            this.nodes = new LinkedList<RestNode>();
        }
        this.nodes.add(node);
        return this;
    }

    public RestNode getNode(String name) {
        return RestUtil.findMatch(this.nodes, name);
    }

    /**
     * Get data json object, with resources, into the object.
     */
    public SNode getDataWithResources(RequestToken token) throws TransformException{
        // Non-map data is returned as is, with no links. Links are written into the data itself,
        // so each call rewrites rest.resources.
        if (this.data instanceof SNodeMap) {

            //build resources object.
            token = token.replacePath(this.resourceName, this.id).getPrevious();

            SNodeMap map = (SNodeMap) this.data;
            SNodeMap resourceMap = map.putMap("rest.resources");
            // The resource name and rest.self point to the same URL.
            resourceMap.put(this.resourceName, token.toUrl());
            resourceMap.put("rest.self", token.toUrl());


            // Each child gets a nested URL, keyed by its single name.
            for (RestNode node : this.nodes) {
                resourceMap.put(node.getSingleName(), token.toUrlNested(node.getSingleName()));
            }
        }
        return this.data;
    }

    @Override
    public String toString() {
        return String.format("RestObject(%s)", this.resourceName);
    }
}
