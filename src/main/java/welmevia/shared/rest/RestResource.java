package welmevia.shared.rest;

import welmevia.shared.collection.SMap;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeList;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.node.SNodeSource;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.BooleanUtil;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Resource is a generic container for many objects.
 * it a service and it is a collection of a particular type of objects.
 * For instance /mails/1 is a resource which contains mails.
 *
 */

public abstract class RestResource implements RestNode {

    /**
     * Children are kept in insertion order. addNode is the only writer.
     */
    private final List<RestNode> nodes = new LinkedList<RestNode>();

    /**
     * Adds a node to the node list.
     * @return the node that was added.
     */
    public <T extends RestNode> T addNode(T node){
        this.nodes.add(node);
        return node;
    }

    /**
     * Nodes that belong to this resource.
     * @return never null, read only.
     */
    @NotNull
    public List<RestNode> getNodes(){
        // This is a read-only view, so later addNode calls show through it.
        return Collections.unmodifiableList(this.nodes);
    }

    /**
     * Gets flatted list of all child nodes
     */
    @NotNull
    public List<RestNode> getAllNodes(){
        // The walk is depth first: each child comes before the nodes nested under it.
        LinkedList<RestNode> children = new LinkedList<RestNode>();
        for(RestNode node : getNodes()){
            children.add(node);
            if(node instanceof RestResource){
                children.addAll(((RestResource)node).getAllNodes());
            }
        }

        return children;
    }

    /**
     * Gets resource within this one.
     */
    public RestNode getNode(String name){
        return RestUtil.findMatch(this.nodes, name);
    }

    @Override
    public boolean isNameMatch(String name){
        // The match is case-insensitive on either name. A null name never matches.
        return name != null && ( name.equalsIgnoreCase(getSingleName())|| name.equalsIgnoreCase(getPluralName()));
    }

    @Override
    public String toString(){
        return String.format("RestResource(%s)",getSingleName());
    }

    /**
     * Executes a http(s) request on this resource, with the given parameters.
     *
     * @param builder builds the tree structure for the input or output structure.
     * @param context the request context that will be used
     *                inspect the state of the request.
     * @param token the request token will be used to inspect what
     *              path has been used and what child request is part of this.
     * @param params the parameters that contains the input parameters.
     * @param payload the payload, is optional body used for a POST request, which contains content.
     * @return the result in context of the request.
     */
    @Override
    @NotNull
    public final SNode handle(@NotNull SNodeBuilder builder, @NotNull RestRequestContext context, @NotNull RequestToken token, @NotNull SMap params, @NotNull SNodeSource payload) throws Exception {
        //determine whether this is a search or fetch.
        //if there is path parameters then it is a fetch of a particular thing.
        // /persons/1

        SNode result;

        int tokensRemaining = token.tokensRemaining();

        try{
            // Example: for /persons/1/phones at persons, more than one token remains. Person 1 is
            // fetched and its phones child looked up. The token is moved past the name and the id
            // before delegating.
            if(tokensRemaining > 1){
                //If not at the end, then handle next object and return when handled.
                return next(builder, context, token, params).handle(builder,context,token.next().next(), params,payload);
            } else {

                // If the single and plural names are equal, the single branch is taken because it
                // is tested first.
                boolean matchesSingle = getSingleName().equalsIgnoreCase(token.getResourceName());
                boolean matchesPlural = getPluralName().equalsIgnoreCase(token.getResourceName());

                if (matchesSingle) {

                    if (token.isGet()) {
                        if (token.hasNext()) {
                            //get the one.
                            RestObject restObject = fetch(builder, context, token, params, toTokenIdPart(builder, token));
                            //assign resources
                            result = restObject.getDataWithResources(token);
                        } else {
                            //search, pass on as is
                            if (RestConstants.SearchKey.hasSearchKey(params)) {
                                // A search key in the parameters turns a bare single-name GET into
                                // a search.
                                result = doFind(builder, context, token, params);
                            } else {

                                //default search on resource will provide options for resource.
                                RestSpec spec = new RestSpec(builder);
                                // Without a search key, the reply is the resource specification,
                                // linking to the plural URL.
                                spec.put("rest.resourceName", getSingleName());

                                //add any specific specification elements.
                                spec = getSpecification(context, spec);

                                SNodeMap paramMap = spec.getParameterMap();

                                String searchUrl = token.replacePath(getPluralName()).toUrl();
                                paramMap.putMap("rest.resources").put(getPluralName(), searchUrl);
                                result = spec.toSpecNode();
                            }
                        }
                    } else if (token.isPost()) {

                        // save receives a null-node id when the path has no id part.
                        SNode id = toTokenIdPart(builder, token);
                        // Delete is chosen by the rest.action.delete flag, not by the HTTP method.
                        if (isDelete(params, payload)) {
                            //delete.
                            result = delete(builder, context, token, params, id);
                        } else {
                            //pass post with user payload.
                            RestObject restObject = save(builder, context, token, params, id, payload);
                            result = restObject.getDataWithResources(token);
                        }
                    } else {
                        // Methods other than GET and POST are rejected on a single-name path.
                        throw new RestErrorException("Unexpected code path, for: " + token.toString());
                    }
                } else if (matchesPlural) {
                    //handle list of results at this level.
                    result = doFind(builder, context, token, params);
                } else {
                    // A plural path reaches doFind for any method, POST included. A name matching
                    // neither form is reported as not found.
                    throw new RestResourceNotFoundException(token.toString());
                }
            }

            return result;


        } catch (Exception ex){
            throw ex;
        }
    }

    /**
     * Gets the next child node in a collection of nodes.
     *
     * Find object of current and return nested resource
     * @return the next node in the path /persons/1/phones
     * @throws RestResourceNotFoundException when the nested resource is unknown.
     */
    public RestNode next(SNodeBuilder builder, RestRequestContext context, RequestToken current, SMap params) throws Exception {
        // The parent object is fetched with the id from the next token before its child is looked
        // up.
        RestObject result = fetch(builder, context, current, params, toTokenIdPart(builder, current));
        // This moves two tokens on, past the id, to the child's name.
        RequestToken token = current.getNext(2);
        RestNode nextNode = result.getNode(token.getResourceName());
        // An unknown child name raises RestResourceNotFoundException instead of returning null.
        if (nextNode == null) {
            throw new RestResourceNotFoundException(token.toString());
        }
        return nextNode;

    }

    /**
     * Checks if the request is a delete request.
     */
    public boolean isDelete(SMap params, SNodeSource payload) throws IOException{
        try {
            // A parameter value wins. The payload is read only when the parameter is absent and
            // the body is node content.
            Boolean deleteAction = params.get("rest.action.delete", Boolean.class);

            if (deleteAction == null && payload.isNodeContextType()) {
                SNode payloadNode = payload.getNode();
                deleteAction = payloadNode.get("rest.action.delete").deserialize(Boolean.class);
            }

            return BooleanUtil.isTrue(deleteAction);
        } catch (TransformException ex){
            return false;
        }
    }

    /**
     * Transforms the restobject result generated by find(..) to a SNodeList.
     *
     * @param token request token
     * @param builder tree builder.
     * @return non null.
     * @throws Exception general exception.
     */
    public SNode doFind(@NotNull SNodeBuilder builder, @NotNull RestRequestContext context, @NotNull RequestToken token, @NotNull SMap params) throws Exception {
        // An empty result gives an empty list. Every object gets links built from the same token.
        List<RestObject> results = find(builder,context,token, params);
        SNodeList list = builder.newList();
        for (RestObject restObject : results) {
            list.add(restObject.getDataWithResources(token));
        }
        return list;
    }

    /**
     * Transforms the a path part, next in queue to an id. if id is not found or already
     * read all parts, an SNodeNull is returned.
     * @return Null or a value for the token
     */
    @NotNull
    public static SNode toTokenIdPart(SNodeBuilder builder, RequestToken token) throws TransformException{
        // A null node comes back both when no token follows and when the next part is empty, so
        // the two cases look the same to callers.
        if (!token.hasNext()) {
            return builder.newNull();
        } else {
            SNode value;
            //next will be id
            String part = token.next().getResourceName();
            if (StringUtil.isEmpty(part)) {
                value = builder.newNull();
            } else {
                value = builder.newValue(part);
            }
            return value;
        }
    }

    /**
     * Name which is used for plural reference:
     * @example for books in /books is books.
     */
    public abstract String getPluralName();

    /**
     * Gets the specification of this resource.
     */
    @NotNull
    public abstract RestSpec getSpecification(@NotNull RestRequestContext context, @NotNull RestSpec spec) throws TransformException;

    /**
     * Executes a find or GET /resource path.
     *
     * @return the found objects
     */
    public List<RestObject> find(@NotNull SNodeBuilder builder, @NotNull RestRequestContext context, @NotNull RequestToken token, @NotNull SMap params) throws Exception {
        // The default rejects searches, so plural paths and search-key GETs fail unless find is
        // overridden.
        throw new UnsupportedOperationException();
    }

    /**
     * Fetches one object by id.
     */
    @NotNull
    public abstract RestObject fetch(@NotNull SNodeBuilder builder, @NotNull RestRequestContext context, @NotNull RequestToken token, @NotNull SMap params, @NotNull SNode id) throws Exception;

    /**
     * Saves one object with the given payload.
     */
    @NotNull
    public abstract RestObject save(@NotNull SNodeBuilder builder, @NotNull RestRequestContext context, @NotNull RequestToken token, @NotNull SMap params, @NotNull SNode id, @NotNull SNodeSource payload) throws Exception;

    public SNode delete(@NotNull SNodeBuilder builder, @NotNull RestRequestContext context, @NotNull RequestToken token, @NotNull SMap params, SNode id) throws Exception  {
        // The default refuses deletes. A subclass must override this to allow them.
        throw new IllegalAccessException();
    }

}
