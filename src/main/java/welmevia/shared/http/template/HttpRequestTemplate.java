/*
 * Parses a request template into an optional method, an ordered list of resource regions and a map
 * of query parameters, then uses them in two directions. Matching walks the regions left to right,
 * each one consuming from a shared offset into the resource and writing values into one output
 * map; then the query parameters are checked and extracted. Generation does the reverse, joining
 * each region's rendering into a resource and injecting parameters into an
 * HttpRequestTemplateOutput, which toUrl and the prepare methods turn into a URL or a host
 * request. A template is built either by the string constructor or by the define methods, and must
 * be complete before matching or generating.
 */
package welmevia.shared.http.template;

import welmevia.shared.http.HttpHost;
import welmevia.shared.http.HttpMethod;
import welmevia.shared.http.HttpMethodRequest;
import welmevia.shared.http.HttpRequest;
import welmevia.shared.util.StringParser;
import welmevia.shared.util.StringUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class HttpRequestTemplate implements Serializable {

    /**
     * Used only by isMatch, to log why a request failed to match.
     */
    private static Logger log = Logger.getLogger(HttpRequestTemplate.class);

    /**
     * Null when no method was defined; matching then accepts any method, and prepareRequestMethod
     * throws.
     */
    private String requestMethod;
    /**
     * Order matters: matching consumes the resource in this order and generation concatenates in
     * this order.
     */
    private final List<ResourceRegion> regions = new ArrayList<ResourceRegion>(5);
    /**
     * Keyed by HTTP parameter name; the linked map keeps definition order for toString and
     * generation, and addQueryParameter rejects a second entry with the same key.
     */
    private final Map<String, RequestParameter> parameters = new LinkedHashMap<String, RequestParameter>(5);
    /**
     * Names a match can produce, from variable regions and variable query parameters; literal
     * parameters add none. Used to size the output map.
     */
    private final Set<String> outputNames = new HashSet<String>(5);

    public HttpRequestTemplate() {}
    /**
     * Parses at once, so a malformed template throws IllegalArgumentException from the
     * constructor.
     */
    public HttpRequestTemplate(String templateString) {
        processTemplateString(templateString);
    }

    public Set<String> getOutputParameterNames() {
        return Collections.unmodifiableSet(outputNames);
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    /**
     * Gives the first region in template form; with no regions, for example an empty resource, it
     * throws NullPointerException.
     */
    public String getLeadingResource() {
        if ( regions.isEmpty() ) throw new NullPointerException("No regions defined!");
        ResourceRegion region = regions.get(0);
        return region.toString();
    }

    /**
     * For method "GET" and a first region "/users/" this gives "GET:/users/".
     */
    public String getRequestHead() {
        return StringUtil.join(":", getRequestMethod(), getLeadingResource());
    }

    /**
     * Runs a full extraction and discards the values; only the not-matched exception becomes
     * false, so other runtime exceptions such as a decoding failure still propagate.
     */
    public boolean isMatch(HttpRequestTemplateInput input) {
        try {
            extractParameters(input);
            return true;
        } catch (HttpRequestTemplateNotMatchedException ex) {
            log.info(ex.getMessage());
            return false;
        }
    }

    /**
     * Same as extractParameters, but null stands for no match.
     */
    public Map<String, String> extractParametersSafe(HttpRequestTemplateInput request) {
        try {
            return extractParameters(request);
        } catch (HttpRequestTemplateNotMatchedException ex) {
            return null;
        }
    }

    /**
     * Worked example for "/users/${id}" against "/users/42": the literal region matches "/users"
     * at 0 and the slash at 6, returning 7; the last variable region has no delimiter, takes "42"
     * to the end and returns 9, the input length, so the result is id=42.
     */
    public Map<String, String> extractParameters(HttpRequestTemplateInput input) {
        // A template with a method matches only requests of that method.
        if ( requestMethod != null && !requestMethod.equalsIgnoreCase(input.getMethod()) )
            throw new HttpRequestTemplateNotMatchedException(
                    String.format("Method does not match template, \"%s\"", input.getMethod()));
        Map<String, String> output = new HashMap<String, String>(outputNames.size());
        // Offset shared across regions: each region starts where the previous one stopped, and -1
        // means that region did not match.
        int start = 0;
        String resource = input.getResource();

        for ( ResourceRegion region : regions ) {
            start = region.apply(resource, start, output);
            if ( start < 0 )
                throw new HttpRequestTemplateNotMatchedException(
                        String.format("Resource does not match template, \"%s\"", resource));
        }

        // Unconsumed characters mean the resource is longer than the template, e.g. template
        // "/users" against "/users/list" stops at 6 of 11 and fails.
        if ( start < resource.length() ) {
            throw new HttpRequestTemplateNotMatchedException(
                    String.format("Resource does not match template, \"%s\"", resource));
        }

        // Query parameters are checked only after the whole resource matched; a missing required
        // parameter or a differing literal throws here.
        for ( RequestParameter parameter : parameters.values() )
            parameter.extract(input, output);

        return output;
    }

    /**
     * A variable region with no value in the map renders as an empty string; the method is not
     * written to the output.
     */
    public void generateRequest(Map<String, String> values, HttpRequestTemplateOutput output) {
        StringBuilder resource = new StringBuilder();

        for ( ResourceRegion region : regions ) {
            String part = region.toString(values);
            resource.append(part);
        }

        output.setResource(resource.toString());

        for ( RequestParameter parameter : parameters.values() )
            parameter.inject(output, values);
    }

    /**
     * Generates into a fresh HttpRequestTemplateInout and lets it build the URL from the host,
     * resource and parameters.
     */
    public String toUrl(String host, Map<String, String> data) {
        HttpRequestTemplateInout inout = new HttpRequestTemplateInout();
        generateRequest(data, inout);
        return inout.toUrl(host);
    }

    /**
     * Parameters are copied by the names HttpRequestTemplateInout stores, which are lower-cased,
     * so they reach the request in lower case.
     */
    public HttpRequest prepareRequest(Map<String, String> valueMap, HttpHost host) {
        HttpRequestTemplateInout output = new HttpRequestTemplateInout();
        generateRequest(valueMap, output);
        HttpRequest request = host.newRequest(output.getResource());
        for ( String name : output.getParameterNames() ) {
            String value = output.getParameter(name);
            request.addParameter(name, value);
        }
        return request;
    }

    public HttpMethodRequest prepareRequestMethod(Map<String, String> valueMap, HttpHost host) {
        HttpRequestTemplateInout output = new HttpRequestTemplateInout();
        generateRequest(valueMap, output);
        // Upper-cased so a template method written as "get" still resolves; a template without a
        // method fails on the next line.
        String methodStr = StringUtil.upper(getRequestMethod());
        if ( methodStr == null ) throw new IllegalArgumentException("RequestMethod is null, for template " + this);
        HttpMethod method = HttpMethod.valueOf(methodStr);
        HttpMethodRequest request = host.newMethod(output.getResource(), method);
        for ( String name : output.getParameterNames() ) {
            String value = output.getParameter(name);
            request.addParameter(name, value);
        }
        return request;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if ( requestMethod != null ) builder.append(requestMethod).append(":");

        for ( ResourceRegion region : regions ) {
            String part = region.toString();
            builder.append(part);
        }

        if ( !parameters.isEmpty() ) {
            builder.append("?");
            boolean isFirst = true;
            for ( RequestParameter parameter : parameters.values() ) {
                if ( !isFirst ) builder.append("&");
                String part = parameter.toString();
                builder.append(part);
                isFirst = false;
            }
        }

        return builder.toString();
    }


    public void defineRequestMode(String requestMode) {
        requestMethod = requestMode;
    }

    /**
     * Replaces the regions; a variable first region throws before anything is added, so after that
     * failure the region list is empty.
     */
    public void defineResourceRegions(List<ResourceRegion> regions) {
        this.regions.clear();

        int i = 0;
        for ( ResourceRegion region : regions ) {
            String outputName = region.getOutputParameterName();
            if ( outputName != null ) {
                if ( i == 0 ) throw new IllegalArgumentException("Template must start with literal string");
                outputNames.add(outputName);
            }
            this.regions.add(region);
            i++;
        }
    }

    /**
     * Optional with a default: when the request lacks the parameter, extraction stores the
     * default.
     */
    public void defineQueryParameterOptional(String inputName, String mapToName, String defValue) {
        RequestParameter parameter = new VariableRequestParameter(inputName, mapToName, defValue);
        outputNames.add(mapToName);
        addQueryParameter(inputName, parameter);
    }

    /**
     * Optional without a default: an absent parameter is stored as a null value under mapToName.
     */
    public void defineQueryParameterOptional(String inputName, String mapToName) {
        RequestParameter parameter = new VariableRequestParameter(inputName, mapToName, false);
        outputNames.add(mapToName);
        addQueryParameter(inputName, parameter);
    }

    /**
     * Uses one name both as the HTTP parameter and as the output key.
     */
    public void defineQueryParameter(String name) {
        defineQueryParameter(name, name);
    }

    /**
     * Required: an absent parameter makes the whole match fail.
     */
    public void defineQueryParameter(String inputName, String mapToName) {
        RequestParameter parameter = new VariableRequestParameter(inputName, mapToName, true);
        outputNames.add(mapToName);
        addQueryParameter(inputName, parameter);
    }

    /**
     * Matching requires exactly this value; generation always sends it. It adds no output name.
     */
    public void defineQueryLiteral(String inputName, String value) {
        RequestParameter parameter = new LiteralRequestParameter(inputName, value);
        addQueryParameter(inputName, parameter);
    }

    private void addQueryParameter(String inputName, RequestParameter parameter) {
        if ( parameters.get(inputName) != null ) {
            throw new IllegalArgumentException(String.format("Parameter is alredy mapped, %s", inputName));
        }
        parameters.put(inputName, parameter);
    }

    /**
     * Template syntax: text before ':' is the method, then the resource made of literal text and
     * ${name} variables, then '?' and query parameter definitions.
     */
    private void processTemplateString(String templateString) {
        StringParser parser = new StringParser(templateString);
        parser.returnNullWhenEmpty();

        // Method
        String requestMode = parser.ifFoundTakeTo(':');
        // An empty method leaves requestMethod null, so the template accepts any method.
        if ( !StringUtil.isEmpty(requestMode) ) defineRequestMode(requestMode);
        parser.ifNextSkip(':');

        // Resource
        while ( !parser.isEnd() ) {
            // Literal text up to the next variable or '?' becomes a string region; nothing is
            // added when two variables are adjacent.
            String plainLead = parser.takeToAnyStr("${", "?");
            if ( StringUtil.isNotEmpty(plainLead) ) {
                regions.add(new StringResourceRegion(plainLead));
            }

            if ( parser.isEnd() ) break;
            // A '?' ends the resource; the parameters after it are parsed once the loop exits.
            if ( parser.isNext('?') ) break;

            if ( parser.isNextString("${") ) {
                parser.skip(2);
                String name = parser.takeTo(new char[]{'}'});
                if ( !parser.ifNextSkip('}') ) throw new IllegalArgumentException("missing closing '}': "+parser);
                // A second '}' directly after the first is also consumed.
                parser.ifNextSkip('}');

                if ( StringUtil.isEmpty(name) ) throw new IllegalArgumentException("name is missing: "+parser);

                // Suffixes are stripped '?' first, then '/', so "${id/?}" is optional and
                // slash-free, while "${id?/}" keeps the name "id?" and is not optional.
                boolean optional = name.endsWith("?");
                if ( optional ) {
                    name = StringUtil.head(name, "?", -1);
                }

                boolean noSlash = name.endsWith("/");
                if ( noSlash ) name = StringUtil.head(name, "/", -1);

                if ( StringUtil.isEmpty(name) ) throw new IllegalArgumentException("name is missing: "+parser);

                String delimiter;
                boolean isLast;

                // A variable at the end of the resource has no delimiter unless it is slash-free,
                // which gets "/"; otherwise the delimiter is the literal text that follows, read
                // from a copy of the parser so the next loop pass still turns it into a string
                // region.
                if ( parser.isEnd() || parser.isNext('?') ){
                    isLast = true;
                    if ( noSlash ) {
                        delimiter = "/";
                    } else {
                        delimiter = "";
                    }
                } else {
                    isLast = false;
                    delimiter = parser.copy().takeToAnyStr("${", "?");
                }

                outputNames.add(name);
                regions.add(new VariableResourceRegion(name, delimiter, isLast, noSlash, optional));
            }
        }

        // Everything after '?' is the parameter template.
        if ( parser.ifNextSkip('?') ) {
            String parameterTemplate = parser.getRest();
            processParameterTemplate(parameterTemplate);
        }
    }

    /**
     * Each '&' segment is "name=${var}" (required), "name=${var?}" (optional),
     * "name=${var:default}" (optional with default) or "name=value" (literal); blank segments are
     * skipped.
     */
    private void processParameterTemplate(String parameterTemplate) {
        List<String> parameterTemplates =  StringUtil.split(parameterTemplate, "&");
        for ( String parameterStr : parameterTemplates ) {
            if ( parameterStr.trim().length() == 0 ) continue;
            String httpName = StringUtil.head(parameterStr, "=", -1);
            String definitionStr = StringUtil.tail(parameterStr, "=", -1);
            // The '?}' form is tested first because it also ends with '}' and would otherwise be
            // taken as required.
            if ( definitionStr.startsWith("${") && definitionStr.endsWith("?}") ) {
                definitionStr = definitionStr.substring(2, definitionStr.length() -2);
                if ( definitionStr.contains(":") ) {
                    String[] parts = StringUtil.breakOn(definitionStr, ":", 1);
                    defineQueryParameterOptional(httpName, parts[0], parts[1]);
                } else {
                    defineQueryParameterOptional(httpName, definitionStr);
                }
            } else if ( definitionStr.startsWith("${") && definitionStr.endsWith("}") ) {
                definitionStr = definitionStr.substring(2, definitionStr.length() -1);
                if ( definitionStr.contains(":") ) {
                    String[] parts = StringUtil.breakOn(definitionStr, ":", 1);
                    defineQueryParameterOptional(httpName, parts[0], parts[1]);
                } else {
                    defineQueryParameter(httpName, definitionStr);
                }
            } else {
                defineQueryLiteral(httpName, definitionStr);
            }
        }
    }

    /**
     * apply returns the offset just past the consumed input, or -1 for no match; literals report a
     * null output name; toString(values) renders for generation and toString() renders template
     * syntax.
     */
    public abstract class ResourceRegion implements Serializable {
        public abstract String getOutputParameterName();
        public abstract int apply(String input, int start, Map<String, String> output);
        public abstract String toString(Map<String, String> values);
    }

    /**
     * Matches fixed text ignoring case; the text is stored without its trailing slash, which is
     * tracked by a flag instead.
     */
    private class StringResourceRegion extends ResourceRegion {
        private final String template;
        private final boolean endWithSlash;

        private StringResourceRegion(String text) {
            template = StringUtil.chop(text, "/");
            endWithSlash = text.endsWith("/");
        }

        @Override
        public String getOutputParameterName() {
            return null;
        }

        @Override
        public int apply(String input, int start, Map<String, String> output) {
            if ( StringUtil.isSubstringEqualsIgnoreCase(input, start, template) ) {
                int pos = template.length() + start;
                // The slash may be left out only at the end of the input, so "/users/" does not
                // match "/usersX".
                if ( pos < input.length() && endWithSlash ) {
                    return input.charAt(pos) == '/' ? pos + 1 : -1;
                }
                // At the end of the input the trailing slash may be absent, so a "/users/" region
                // matches the input "/users" and returns 6.
                return pos;
            }
            return -1;
        }

        @Override
        public String toString(Map<String, String> values) {
            // A literal renders the same whatever the values.
            return toString();
        }

        @Override
        public String toString() {
            if ( endWithSlash ) return template + "/";
            else return template;
        }
    }

    /**
     * Captures the input from the current offset up to its delimiter, or to the end when it is the
     * last region.
     */
    private class VariableResourceRegion extends ResourceRegion {
        private final String name;
        private final String delimiter;
        private final boolean isLast;
        private final boolean noSlash;
        private final boolean optional;

        private VariableResourceRegion(String name, String delimiter, boolean isLast, boolean noSlash, boolean optional) {
            this.name = name;
            // The delimiter is the next literal's text; a longer delimiter loses its trailing
            // slash, as the string region stores its text, so the search finds where that region
            // will start matching.
            if ( delimiter == null || delimiter.length() == 0 ) {
                this.delimiter = null;
            } else if ( delimiter.length() == 1 ) {
                this.delimiter = delimiter;
            } else {
                this.delimiter = StringUtil.chop(delimiter, "/");
            }
            this.isLast = isLast;
            this.noSlash = noSlash;
            this.optional = optional;
        }

        @Override
        public String getOutputParameterName() {
            return name;
        }

        @Override
        public int apply(String input, int start, Map<String, String> output) {
            int delimiterPos;
            if ( delimiter == null ) {
                delimiterPos = -1;
            } else {
                // The first occurrence wins, so the value never contains the delimiter.
                delimiterPos = input.indexOf(delimiter, start);
            }

            if ( delimiterPos == -1 ) {
                // Only the last region may run to the end of the input when its delimiter is
                // missing.
                if ( !isLast ) return -1;
                delimiterPos = input.length();
            }

            String value = input.substring(start, delimiterPos);
            if ( noSlash && value.indexOf('/') >= 0 ) return -1;
            // An empty optional value matches by consuming nothing and leaves no entry in the
            // output; an empty required one fails.
            if ( value.length() == 0 ) {
                if ( optional ) return delimiterPos;
                else return -1;
            }

            try {
                // Form decoding, so both "+" and "%20" become a space.
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(String.format("Decoding Request URL embedded parameter %s=\"%s\"", name, value));
            }

            output.put(name, value);

            return delimiterPos;
        }

        /**
         * Missing values render empty; after form encoding "%2F" is turned back into "/", so "a
         * b/c" becomes "a+b/c" and a value may span path segments.
         */
        @Override
        public String toString(Map<String, String> values) {
            String value = values.get(name);
            if ( value ==  null ) value = "";
            try {
                String result = URLEncoder.encode(value, "UTF-8");
                result = StringUtil.replaceSimple(result, "%2F", "/");
                return result;
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Count encode to url with UTF-8", ex);
            }
        }

        @Override
        public String toString() {
            // Writes the slash marker before '?', the order processTemplateString strips them in.
            StringBuilder builder = new StringBuilder("${").append(name);
            if ( noSlash ) builder.append("/");
            if ( optional ) builder.append("?");
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * extract reads a request parameter during matching; inject writes one during generation.
     */
    private static abstract class RequestParameter implements Serializable {
        public abstract void extract(HttpRequestTemplateInput input, Map<String, String> output);
        public abstract void inject(HttpRequestTemplateOutput output, Map<String, String> values);
        public abstract String toString(Map<String, String> values);
    }

    private static class VariableRequestParameter  extends RequestParameter {

        private final String inputName;
        private final String outputName;
        private final String defValue;
        private final boolean required;

        private VariableRequestParameter(String inputName, String outputName, boolean required) {
            this(inputName, outputName, null, required);
        }

        private VariableRequestParameter(String inputName, String outputName, String defValue) {
            this(inputName, outputName, defValue, false);
        }

        private VariableRequestParameter(String inputName, String outputName, String defValue, boolean required) {
            this.inputName = inputName;
            this.outputName = outputName;
            this.defValue = defValue;
            this.required = required;
        }

        @Override
        public void extract(HttpRequestTemplateInput input, Map<String, String> output) {
            // An absent parameter falls back to the default; if still null and required the match
            // fails, otherwise the possibly null value is stored.
            String value = input.getParameter(inputName);
            if ( value == null ) value = defValue;
            if ( value == null && required ) {
                throw new HttpRequestTemplateNotMatchedException(
                        String.format("%s=${%s}, not matched", inputName, outputName));
            }
            output.put(outputName, value);
        }

        @Override
        public void inject(HttpRequestTemplateOutput output, Map<String, String> values) {
            // The value may be null when the map lacks outputName.
            String value = values.get(outputName);
            output.setParameter(inputName, value);
        }

        @Override
        public String toString(Map<String, String> values) {
            String value = values.get(outputName);
            if ( value == null ) return "";
            else return String.format("%s=%s", inputName, value);
        }

        @Override
        public String toString() {
            // Produces the same syntax processParameterTemplate reads, with the default after ':'.
            if ( defValue == null ) {
                if ( required )  return String.format("%s=${%s}", inputName, outputName);
                else return String.format("%s=${%s?}", inputName, outputName);
            }
            else return String.format("%s=${%s:%s}", inputName, outputName, defValue);
        }
    }

    private static class LiteralRequestParameter extends RequestParameter {
        private final String inputName;
        private final String value;

        private LiteralRequestParameter(String inputName, String value) {
            this.inputName = inputName;
            this.value = value;
        }

        @Override
        public void extract(HttpRequestTemplateInput input, Map<String, String> output) {
            String inputValue = input.getParameter(inputName);
            // The comparison is exact and case-sensitive; an absent parameter fails too.
            if ( inputValue == null || !value.equals(inputValue) ) {
                throw new HttpRequestTemplateNotMatchedException(
                        String.format("%s=%s, not matched", inputName, value));
            }
        }

        @Override
        public void inject(HttpRequestTemplateOutput output, Map<String, String> values) {
            // Always sends the fixed value, ignoring the value map.
            output.setParameter(inputName, value);
        }

        @Override
        public String toString(Map<String, String> values) {
            return toString();
        }

        @Override
        public String toString() {
            return String.format("%s=%s", inputName, value);
        }
    }
}
