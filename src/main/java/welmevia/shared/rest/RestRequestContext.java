package welmevia.shared.rest;

import welmevia.shared.collection.ObjectMap;

/**
 * Rest request context. will provide information for a particular request.
 */
public class RestRequestContext extends ObjectMap {


    /**
     * Items are passed unchanged to ObjectMap's putAll.
     */
    public RestRequestContext(Object ... items){
        super(10);
        this.putAll(items);
    }

}
