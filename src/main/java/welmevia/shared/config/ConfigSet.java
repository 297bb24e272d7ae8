/*
 * Holds a layer of string settings linked into a chain through next. A lookup starts at the
 * receiving set and falls through until some set holds the key locally, so earlier sets override
 * later ones. Subclasses supply only getLocalKeys, getLocal and getName. getValue passes values
 * through StringInterpolater, whose variables are resolved back through the same chain, and the
 * typed getters, extractors and visitors build on getValue, getKeys or the local accessors. Change
 * listeners and the once-per-key warning set belong to each instance.
 */
package welmevia.shared.config;

import welmevia.shared.collection.DataNode;
import welmevia.shared.collection.Pair;
import welmevia.shared.collection.SDataNode;
import welmevia.shared.transform.Converter;
import welmevia.shared.util.StringInterpolater;
import welmevia.shared.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public abstract class ConfigSet {

    protected static final Logger log = Logger.getLogger(ConfigSet.class);

    /**
     * Separates key segments; it is used for relative variable references, prefix extraction and
     * grouping.
     */
    static final String SEPARATOR = ".";

    /**
     * The next, lower-priority set in the chain, or null at the end.
     */
    private ConfigSet next;

    /**
     * Remembers which key and problem pairs have already been logged, so each is reported once per
     * instance; access is synchronized on the set itself.
     */
    private final Set<String> warnedSet = new HashSet<String>(100);
    /**
     * Copy-on-write, so notification can iterate while other threads add listeners.
     */
    private final List<ConfigSetChangeListener> listeners = new CopyOnWriteArrayList<ConfigSetChangeListener>();

    //----------------------------------------------------------------

    protected abstract Collection<String> getLocalKeys();
    protected abstract String getLocal(String key);
    public abstract String getName();

    @Override
    public String toString() {
        return getName();
    }

    //----------------------------------------------------------------

    public boolean containsLocalKey(String key){
        // The default membership test scans the local key collection; subclasses backed by a map
        // can answer directly.
        return getLocalKeys().contains(key);
    }

    //----------------------------------------------------------------

    protected ConfigSet(){}

    protected ConfigSet(ConfigSet next){
        this.next = next;
    }

    //----------------------------------------------------------------

    protected void setNext(ConfigSet set){
        this.next = set;
    }

    public boolean hasNext(){
        return this.next != null;
    }

    public ConfigSet getNext() {
        return this.next;
    }

    /**
     * Walks next links from this set to the one with no successor.
     */
    public ConfigSet getLast(){
        ConfigSet last = this;
        while(last.hasNext())
            last = last.getNext();
        return last;
    }

    /**
     * Splices insertSet and its own successors between this set and the old next. Example:
     * inserting X->Y at A in the chain A->B gives A->X->Y->B.
     */
    public void insertConfigSet(ConfigSet insertSet) {
        ConfigSet oldNext = this.next;
        this.next = insertSet;
        insertSet.getLast().setNext(oldNext);
    }

    //----------------------------------------------------------------

    private void logEmpty(String key, Object def) {
        // The suffix keeps empty-value and bad-value notices for the same key independent.
        String id = key + "(isEmpty)";
        synchronized(this.warnedSet){
            if(this.warnedSet.contains(id) == false){
                log.info(String.format("Value for key \"%s\" is empty, returning default value \"%s\"", key, def));
                this.warnedSet.add(id);
            }
        }
    }

    private void logBadValue(String key, Object value, Object def, Class type) {
        String id = key + "(badValue)";
        synchronized(this.warnedSet){
            if(this.warnedSet.contains(id) == false){
                log.warn(String.format("Key \"%s\" has bad value \"%s\" cannot convert to %s, returning default value \"%s\"", key, value, type.getSimpleName(), def));
                this.warnedSet.add(id);
            }
        }
    }

    //----------------------------------------------------------------

    public void addChangeListener(ConfigSetChangeListener l){
        this.listeners.add(l);
    }

    public void notifyChangeListeners(){
        // Listeners are called synchronously in registration order, and each receives this set.
        for(ConfigSetChangeListener l : this.listeners)
            l.onConfigSetChange(this);
    }

    //----------------------------------------------------------------

    public <T extends ConfigSet> T extend(T set){
        // Makes the argument the new head with this set behind it, so the argument's keys
        // override; any earlier next of the argument is replaced. Callers must use the returned
        // set to get the combined view.
        set.setNext(this);
        return set;
    }

    //----------------------------------------------------------------

    public String getValueRaw(String key) {
        // Returns the raw local value from the first set in the chain that contains the key, or
        // null if none does. A set that contains the key with a null value still stops the search.
        String value = null;
        ConfigSet current = this;
        while(current != null) {
            if(current.containsLocalKey(key)){
                value = current.getLocal(key);
                break;
            }
            current = current.getNext();
        }
        return value;
    }

    public String getValue(final String key) {
        String value = getValueRaw(key);
        if(value != null) {
            StringInterpolater interpolater = new StringInterpolater(value).ignoreNakeVars().onNullReturnVar();
            value = interpolater.renderSafe(new Converter<String,String>() {
                @Override
                public String fromSource(String input)  {
                    // The variable "empty", in any case, stands for an empty string.
                    if("empty".equalsIgnoreCase(input)) {
                        return "";
                    }else if(input.startsWith(ConfigSet.SEPARATOR)) {
                        String prefix = key;
                        while(input.startsWith(ConfigSet.SEPARATOR)){
                            input = input.substring(1);
                            prefix = StringUtil.head(prefix,ConfigSet.SEPARATOR,-1,false);
                        }
                        input = StringUtil.combine(prefix,ConfigSet.SEPARATOR,input);
                    }
                    // Each variable is resolved through the whole chain from this set, not from
                    // the set that held the value, and may itself contain further variables.
                    return ConfigSet.this.getValue(input);
                }
            });
        }
        return value;
    }

    public Collection<String> getKeys() {
        // With no successor, the local collection itself is returned; otherwise a new set unions
        // the whole chain, so a key defined in several layers appears once.
        if(next == null){
            return getLocalKeys();
        }
        Set<String> keys = new HashSet<String>(50);
        keys.addAll(next.getKeys());
        keys.addAll(getLocalKeys());
        return keys;
    }

    public Map<String,String> toMap() {
        // Maps every key in the chain to its interpolated, highest-priority value.
        Map<String,String> map = new HashMap<String,String>();
        for(String key : getKeys()){
            map.put(key,getValue(key));
        }
        return map;
    }

    //----------------------------------------------------------------

    public boolean isKeyPresent(String key){
        // Checks only this set's own keys, not the chain; hasValue gives a chain-wide, non-blank
        // check.
        return containsLocalKey(key);
    }

    public boolean hasValue(String key) {
        String value = getValue(key);
        // Whitespace-only values count as absent.
        return value != null && value.trim().length() > 0;
    }

    //----------------------------------------------------------------

    public String requireString(String key) {
        String value = getValue(key);
        // Null and whitespace-only values both fail, and a value that passes keeps its surrounding
        // whitespace.
        if(value == null || value.trim().length() == 0) {
            throw new MissingRequiredException("Config value not defined for \"" + key + "\"");
        }
        return value;
    }

    public String getString(String key, String defaultValue) {
        String value = getValue(key);
        // Falls back to the default and logs this at info level, once per key.
        if(StringUtil.isEmptyTrim(value)){
            logEmpty(key, defaultValue);
            value = defaultValue;
        }
        return value;
    }

    //----------------------------------------------------------------

    public int requireInt(String key) {
        // Blank values already fail in requireString; non-numeric ones raise the same exception
        // type. parseInt does not trim, so " 42" fails.
        String str = requireString(key);
        int value;
        try {
            value = Integer.parseInt(str);
        }catch (NumberFormatException ex) {
            throw new MissingRequiredException(String.format("Expected an Integer for, %s=\"%s\"", key, str));
        }
        return value;
    }

    public int getInt(String key, int defaultValue) {
        String str = getValue(key);
        int value;
        // Only a null value counts as empty here; a blank string reaches parseInt, fails and is
        // logged as a bad value instead.
        if(str == null) {
            logEmpty(key, defaultValue);
            value = defaultValue;
        }else{
            try {
                value = Integer.parseInt(str);
            }catch (NumberFormatException ex) {
                // Logged at warn level, once per key.
                logBadValue(key, str, defaultValue, Integer.TYPE);
                value = defaultValue;
            }
        }
        return value;
    }

    //----------------------------------------------------------------

    public Boolean requireBoolean(String key) {
        String stringValue = requireString(key);

        // Only the first non-space character decides: n, f or 0 gives false and t, y or 1 gives
        // true, in either case. Example: "yes" and "10" are true, "nope" is false and "maybe"
        // throws. requireString has already excluded blank input, so charAt(0) always has a
        // character to read.
        switch(stringValue.trim().charAt(0)){
            case 'n':
            case 'f':
            case 'N':
            case 'F':
            case '0':
                return false;
            case 't':
            case 'y':
            case 'T':
            case 'Y':
            case '1':
                return true;
            default:
                throw new MissingRequiredException(String.format("Expected an Boolean for, %s=\"%s\"", key, stringValue));
        }
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {

        String stringValue = getValue(key);
        Boolean value;

        // Unlike getInt, blank values also fall back to the default here.
        if(stringValue == null || stringValue.trim().length() == 0){
            logEmpty(key, defaultValue);
            value = defaultValue;
        }else{
            // Uses the same first-character rule as requireBoolean, but unrecognised text returns
            // the default after a one-time warning.
            switch(stringValue.trim().charAt(0)){
                case 'n':
                case 'f':
                case 'N':
                case 'F':
                case '0':
                    value = false;
                    break;
                case 't':
                case 'y':
                case 'T':
                case 'Y':
                case '1':
                    value = true;
                    break;
                default:
                    logBadValue(key, stringValue, defaultValue, Boolean.class);
                    value = defaultValue;
            }
        }

        return value;
    }

    //----------------------------------------------------------------

    public Properties extractProperties(String startToken) {
        Properties properties = new Properties();
        Map<String,String> map = extractMap(startToken);
        // The Properties object receives the prefix-stripped, interpolated entries of extractMap.
        properties.putAll(map);
        return properties;
    }

    public Map<String,String> extractMap(String startToken){
        // A null or blank prefix selects every key; otherwise the prefix is made to end with the
        // separator, so "db" matches "db.url" but not "dbx.url".
        startToken = startToken == null ? "" : startToken.trim();
        if(startToken.isEmpty() == false){
            if(startToken.endsWith(SEPARATOR) == false){
                startToken += SEPARATOR;
            }
        }
        // Sorted by the shortened key.
        Map<String,String> map = new TreeMap<String, String>();
        for(String key : getKeys()) {
            if(startToken.isEmpty() == false){
                if(key.startsWith(startToken) == false){
                    continue;
                }
            }
            // The prefix is cut off, and with an empty prefix the key is kept whole. Example:
            // prefix "db" turns "db.url" into "url".
            String newKey = key.substring(startToken.length());
            map.put(newKey, getValue(key));
        }
        return map;
    }

    //----------------------------------------------------------------

    public DataNode asData(String path){
        Map<String,String> map = extractMap(path);
        SDataNode data = SDataNode.fromFlatMap(map,SEPARATOR);
        return data;
    }

    //----------------------------------------------------------------
    // ConfigSetVisitor

    public void acceptVisitor(ConfigSetVisitor visitor) {

        // Groups come from StringUtil.head of every key in the chain, deduplicated and sorted.
        // Each group's entries are then read through extractMap, so values are interpolated and
        // keys are relative to the group. The visitor is always told this set is the owner,
        // whichever layer held the value.
        Set<String> groupSet = new TreeSet<String>();
        for(String key : getKeys()){
            String group = StringUtil.head(key,SEPARATOR,true);
            groupSet.add(group);
        }
        for(String group : groupSet){
            Map<String,String> groupData = extractMap(group);
            visitor.visitGroup(group);
            for(Map.Entry<String,String> keyValue: groupData.entrySet()){
                String itemName = keyValue.getKey();
                String value = keyValue.getValue();
                visitor.visitProperty(this,group,itemName,value);
            }
        }
    }

    public void acceptVisitorLayered(ConfigSetVisitor visitor) {
        // Visits each layer from this set to the end in chain order, announcing each one before
        // its groups, so overridden values are reported too.
        ConfigSet current = this;
        while(current != null){
            visitor.visitConfigSet(current);
            current.acceptVisitorLocal(visitor);
            current = current.getNext();
        }
    }

    public void acceptVisitorLocal(ConfigSetVisitor visitor) {
        Map<String,Map<String,String>> data = new TreeMap<String, Map<String,String>>();
        // Reads only this set's keys, with raw values that are not interpolated, and splits each
        // into group and name with StringUtil.head and tail. Keys whose name part is empty are
        // skipped, and the nested TreeMaps sort both the groups and the names within each.
        for(String key : getLocalKeys()) {
            String grp = StringUtil.head(key,SEPARATOR,true);
            String name = StringUtil.tail(key,SEPARATOR,false);
            if(StringUtil.isEmpty(name)){
                continue;
            }

            Map<String,String> grpData = data.get(grp);
            if(grpData == null){
                grpData = new TreeMap<String, String>();
                data.put(grp,grpData);
            }
            String value = getLocal(key);
            grpData.put(name, value);
        }

        for(Map.Entry<String,Map<String,String>> entry : data.entrySet()){
            String groupName = entry.getKey();
            Map<String,String> groupData = entry.getValue();

            visitor.visitGroup(groupName);
            for(Map.Entry<String,String> keyValue : groupData.entrySet()){
                String itemName = keyValue.getKey();
                String value = keyValue.getValue();
                visitor.visitProperty(this, groupName, itemName, value);
            }
        }
    }

    /*
     * Like accept visitor but accounts for overrides
     */
    public void acceptVisitorFlattened(ConfigSetVisitor visitor) {

        LinkedList<ConfigSet> configSets = new LinkedList<ConfigSet>();

        // Gather, but they are in reverse so insert into LinkedList backwards
        {
            ConfigSet current = this;
            while(current != null){
                // addFirst reverses the chain, so the last, lowest-priority set comes first.
                configSets.addFirst(current);
                current = current.getNext();
            }
        }

        Map<String,Pair<ConfigSet,String>> data = new TreeMap<String, Pair<ConfigSet,String>>();
        {
            for(ConfigSet configSet : configSets) {
                // Later puts overwrite earlier ones, so each key ends with the value and owner
                // from the frontmost set that holds it, as getValueRaw would choose. Values here
                // are raw, not interpolated.
                for(String key : configSet.getLocalKeys()){
                    String value = configSet.getLocal(key);
                    data.put(key, Pair.newInstance(configSet,value));
                }
            }
        }

        // Now data in correct order
        {
            // Because keys are sorted, a group header is emitted only when the group differs from
            // the previous entry's.
            String currentGroup = "";
            for(Map.Entry<String,Pair<ConfigSet,String>> entry : data.entrySet()){

                String[] parts = StringUtil.breakAt(entry.getKey(),SEPARATOR);
                // Entries whose first part from breakAt is null are skipped.
                if(parts[0] == null){
                    continue;
                }
                ConfigSet configSet = entry.getValue().getFirst();
                String group = parts[0];
                String key = parts[1];
                String value = entry.getValue().getSecond();

                if(group.equals(currentGroup) == false) {
                    currentGroup = group;
                    visitor.visitGroup(group);
                }

                visitor.visitProperty(configSet, group, key, value);
            }
        }
    }

    public void logDebugging() {
        // The traversal runs only when debug logging is enabled, and each property is logged with
        // the name of the set that supplied it.
        if(log.isDebugEnabled()) {
            acceptVisitorFlattened(new ConfigSetVisitor(){
                public void visitConfigSet(ConfigSet configSet) {
                }
                public void visitGroup(String groupName) {
                    log.debug(String.format("--- SECTION \"%s\" ---", groupName));
                }
                public void visitProperty(ConfigSet configSet, String groupName, String itemName, String value) {
                    log.debug(String.format("%s:%s=\"%s\"", configSet.getName(), itemName, value));
                }
            });
        }
    }
}
