/*
 * Holds the string keys shared by the REST code: property names used inside model maps, one action
 * parameter name, and the two query parameter names that mark a request as a search.
 */
package welmevia.shared.rest;

import welmevia.shared.collection.SMap;

public class RestConstants {
    public static class PropertyKey {
        public static final String RESOURCE_NAME = "rest.resourceName";
        public static final String RESOURCES = "rest.resources";
        public static final String SELF = "rest.self";
        public static final String DOC = "rest.documentation";
        public static final String PARAMETERS = "rest.parameters";
        public static final String SYNTAX = "rest.syntax";
        public static final String MESSAGE = "rest.message";
    }

    public static class ParamKey {
        public static final String REST_ACTION_DELETE = "rest.action.delete";
    }

    /**
     * Query parameters used to perform searches
     */
    public static class SearchKey {
        public static final String SEARCH = "search";
        public static final String Q = "q";

        /**
         * True when the map has either the "search" or the "q" key; only key presence is tested
         * and the value is never read.
         */
        public static boolean hasSearchKey(SMap param) {
            return param.hasKey(SEARCH) || param.hasKey(Q);
        }
    }
}
