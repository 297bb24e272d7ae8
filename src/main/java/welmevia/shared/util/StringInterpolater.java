/*
 * Fills a template with values, replacing $name and ${name} references, while a backslash makes
 * the next character literal. The state machine in render(Converter) walks the template one
 * character at a time and hands each variable name found to a name-to-value converter. The
 * map-based render overloads wrap a data map in such a converter, applying the case rule and the
 * configured handling for undefined keys and null values. The setters change that handling on this
 * instance for all later renders, and toParamenterNames reuses the same scan to list the names
 * referenced.
 */
package welmevia.shared.util;

import welmevia.shared.transform.Converter;
import welmevia.shared.transform.TransformException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StringInterpolater {

    private final String template;

    /**
     * Strategies for a missing value: RETURN_VAR puts the reference back as ${name}, RETURN_EMPTY
     * drops it, ERROR throws StringFormatException.
     */
    private enum MISSING_MODE {
        RETURN_VAR {
            @Override
            public String handle(String varName){
                return "${" + varName + "}";
            }
        },
        RETURN_EMPTY {
            @Override
            public String handle(String varName){
                return "";
            }
        },
        ERROR {
            @Override
            public String handle(String varName){
                throw new StringFormatException(
                        String.format("Interpolated variable \"%s\" not in supplied data map", varName));
            }
        };
        abstract public String handle(String varName);
    }

    /**
     * Defaults: a key mapped to null renders as empty, while a key absent from the map throws.
     */
    private MISSING_MODE onNull = MISSING_MODE.RETURN_EMPTY;
    private MISSING_MODE onUndefined = MISSING_MODE.ERROR;
    private boolean lowerCaseVarNames = false;
    /**
     * When false, $name is printed literally and only ${name} is substituted.
     */
    private boolean parseNakedVars = true;

    public StringInterpolater(String template) {
        this.template = template;
    }

    public StringInterpolater parseNakeVars(){
        parseNakedVars = true;
        return this;
    }

    public StringInterpolater ignoreNakeVars(){
        parseNakedVars = false;
        return this;
    }

    public StringInterpolater lowerCaseVars(){
        lowerCaseVarNames = true;
        return this;
    }

    public StringInterpolater perserverVarCase(){
        lowerCaseVarNames = false;
        return this;
    }

    public StringInterpolater onNullReturnVar(){
        onNull = MISSING_MODE.RETURN_VAR;
        return this;
    }

    public StringInterpolater onNullReturnEmpty(){
        onNull = MISSING_MODE.RETURN_EMPTY;
        return this;
    }

    public StringInterpolater onNullError(){
        onNull = MISSING_MODE.ERROR;
        return this;
    }

    public StringInterpolater onUndefinedError(){
        onUndefined = MISSING_MODE.ERROR;
        return this;
    }

    public StringInterpolater onUndefinedReturnVar(){
        onUndefined = MISSING_MODE.RETURN_VAR;
        return this;
    }

    public StringInterpolater onUndefinedReturnEmpty(){
        onUndefined = MISSING_MODE.RETURN_EMPTY;
        return this;
    }

    /**
     * Runs a full render with a converter that records each name and echoes it back, so no data is
     * consulted and onNull is never reached; names are collected as written, without lowercasing.
     */
    public Set<String> toParamenterNames() throws TransformException {
        final Set<String> names = new HashSet<String>();
        render(new Converter<String,String>(){
            @Override
            public String fromSource(String input) throws TransformException {
                names.add(input);
                return input;
            }
        });
        return names;
    }

    /**
     * Each value is rendered with its toString.
     */
    public String render(Map<String,?> data){
        try {
            return render(data, new Converter<Object, String>() {
                @Override
                public String fromSource(Object input) {
                    if (input == null) {
                        return null;
                    }
                    return input.toString();
                }
            });
        } catch (TransformException ex) {
            // should never be thrown
            throw new RuntimeException("Wtf", ex);
        }
    }

    public <E> String renderSafe(final Map<String,E> data, final Converter<E, String> converter){
        try {
            return render(data, converter);
        } catch (TransformException ex) {
            throw new RuntimeException(ex);
        }
    }

    public <E> String render(final Map<String,? extends E> data, final Converter<E, String> converter) throws TransformException {
        return render(new Converter<String,String>(){
            @Override
            public String fromSource(String varName) throws TransformException {
                if(lowerCaseVarNames){
                    varName = varName.toLowerCase();
                }
                // containsKey separates an absent key, sent to onUndefined, from a key mapped to
                // null, sent to onNull; with lowerCaseVars, ${User} is looked up as "user", so map
                // keys must be lower case to match.
                if(!data.containsKey(varName)){
                    return onUndefined.handle(varName);
                }
                E element = data.get(varName);
                if(element == null){
                    return onNull.handle(varName);
                }
                // A null returned by the converter is still caught by nameToValue and sent to
                // onNull.
                return converter.fromSource(element);
            }
        });
    }

    private enum Mode {
        PRINT,PRINT_ESCAPED,VAR_START,VAR_NAKED,VAR_BRACED
    }

    public String renderSafe(Converter<String,String> nameToValueConverter){
        try {
            return render(nameToValueConverter);
        } catch (TransformException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * PRINT copies text, PRINT_ESCAPED copies the one char after a backslash, VAR_START follows
     * '$', VAR_NAKED collects letters, digits and dots, and VAR_BRACED collects everything up to
     * '}'. Example with a mapped to "1": the template p=$a, q=\$a renders as p=1, q=$a, since ','
     * ends the first name and the backslash makes the second '$' literal.
     */
    public String render(Converter<String,String> nameToValueConverter) throws TransformException {
        StringBuilder builder = new StringBuilder();
        StringBuilder varName = null;
        Mode mode = Mode.PRINT;
        for(int i=0;i<template.length();i++){
            char c = template.charAt(i);
            if(mode == Mode.PRINT){
                if(c == '\\'){
                    mode = Mode.PRINT_ESCAPED;
                } else if(c == '$'){
                    mode = Mode.VAR_START;
                } else {
                    builder.append(c);
                }
            } else if(mode == Mode.PRINT_ESCAPED){
                builder.append(c);
                mode = Mode.PRINT;
            } else if(mode == Mode.VAR_START){
                // A fresh buffer for each reference; the braced form keeps every char, so ${ a }
                // looks up " a " with the spaces.
                varName = new StringBuilder();
                if(c == '{') {
                    mode = Mode.VAR_BRACED;
                }
                else if(Character.isLetter(c) && parseNakedVars) {
                    mode = Mode.VAR_NAKED;
                    varName.append(c);
                } else {
                    // not a variable, e.g. $2, printed as is
                    mode = Mode.PRINT;
                    // Stepping back also lets a following '$' start a reference, so "$$a" prints
                    // "$" and then the value of a.
                    builder.append('$');
                    // reprocess current char after the '$'
                    i--;
                }
            } else if(mode == Mode.VAR_NAKED) {
                if (Character.isLetterOrDigit(c) || (c == '.')) {
                    varName.append(c);
                } else {
                    // The char that ends the name is not part of it; stepping back lets it be
                    // printed or start a new reference, so "$a$b" renders both values.
                    String value = nameToValue(nameToValueConverter,varName);
                    builder.append(value);
                    // reprocess current char after var value
                    i--;
                    mode = Mode.PRINT;
                }
            } else if(mode == Mode.VAR_BRACED) {
                if (c == '}') {
                    String value = nameToValue(nameToValueConverter,varName);
                    builder.append(value);
                    mode = Mode.PRINT;
                } else {
                    varName.append(c);
                }
            }
        }
        // A template that stops mid-reference: a lone trailing '$' stays literal, a naked name is
        // still resolved, and an open brace fails.
        if(mode != Mode.PRINT){
            if(mode == Mode.PRINT_ESCAPED){
                // a trailing escape char is kept literally
                builder.append('\\');
            } else if(mode == Mode.VAR_START){
                builder.append("$");
            } else if(mode == Mode.VAR_NAKED){
                // end mode works different for braced than for naked
                String value = nameToValue(nameToValueConverter,varName);
                builder.append(value);
            } else if(mode == Mode.VAR_BRACED){
                throw new StringFormatException("Unclosed Brace, ${" + varName);
            } else {
                throw new IllegalStateException("Mode incomplete and not handled, " + mode);
            }
        }
        return builder.toString();
    }

    private String nameToValue(Converter<String, String> nameToValueConverter, StringBuilder varName)
            throws TransformException {
        // Any null from the converter is sent to onNull, whatever its cause, so with the default
        // setting it renders as empty.
        String value = nameToValueConverter.fromSource( varName.toString());
        if(value == null){
            value = onNull.handle(varName.toString());
        }
        return value;
    }
}
