/*
 * Holds image metadata in one flat SModelMap keyed 'group:Tag' with the group lowercased, as in
 * 'exif:Make'. A map is filled by running ExifTool (extractMetadata), by loading saved JSON
 * (load), by merging other instances or by applying caller updates, and it can be saved back as
 * JSON. Typed getters read fixed keys or walk the ordered key lists in mwgTagMap and take the
 * first usable value, so list order sets precedence between XMP, IPTC and EXIF. All accessors read
 * the same mutable data map, and toModel and single-source merges hand that map out to callers.
 */
package welmevia.shared.imageman2;

import com.thebuzzmedia.exiftool.ExifTool;

import welmevia.shared.collection.Lists;
import welmevia.shared.collection.Pair;
import welmevia.shared.collection.SMap;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.filestore.FileData;
import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.io.filestore.FileStoreFileAlreadyExistException;
import welmevia.shared.io.filestore.FileStoreNotAllowedException;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelDate;
import welmevia.shared.node.SModelList;
import welmevia.shared.node.SModelMap;
import welmevia.shared.node.SModelNumber;
import welmevia.shared.node.SModelString;
import welmevia.shared.node.SModels;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.DateUtil;
import welmevia.shared.util.Dimensions;
import welmevia.shared.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExifToolMetadata {
    /**
     * Lowercase group prefixes that match the keys extractMetadata and update store.
     */
    public static final String EXIF_PREFIX = "exif:";
    public static final String XMP_PREFIX = "xmp:";
    public static final String IPTC_PREFIX = "iptc:";
    public static final String JPEG_PREFIX = "jpeg:";
    public static final String COMPOSITE_PREFIX = "composite:";

    /**
     * For each MWG tag, the concrete keys in order of preference: getString and getDate return the
     * first usable one, while update writes the value to every listed key.
     */
    public static EnumMap<ExifTool.MwgTag, List<String>> mwgTagMap = new EnumMap<ExifTool.MwgTag, List<String>>(ExifTool.MwgTag.class);

    /**
     * Computed for each instance at construction, from 100 years before to 100 years after the
     * current time, and used to reject implausible parsed dates.
     */
    protected final Pair<Date, Date> validDateRange = getValidDateRange();


    static {
        mwgTagMap.put(ExifTool.MwgTag.KEYWORDS, Lists.list("iptc:Keywords", "xmp:Subject"));
        mwgTagMap.put(ExifTool.MwgTag.DESCRIPTION, Lists.list("xmp:Description", "iptc:Caption-Abstract", "exif:ImageDescription"));
        mwgTagMap.put(ExifTool.MwgTag.CREATE_DATE, Lists.list("xmp:CreateDate", "exif:CreateDate", "exif:SubSecTimeDigitized",
                "iptc:DigitalCreationDate", "iptc:DigitalCreationTime"));
        mwgTagMap.put(ExifTool.MwgTag.DATE_TIME_ORIGINAL, Lists.list("xmp:DateCreated", "exif:DateTimeOriginal"));
        mwgTagMap.put(ExifTool.MwgTag.LOCATION, Lists.list("xmp:Location", "iptc:Sub-location"));
        mwgTagMap.put(ExifTool.MwgTag.CREATOR, Lists.list("xmp:Creator", "iptc:By-line", "exif:Artist"));
        mwgTagMap.put(ExifTool.MwgTag.COPYRIGHT, Lists.list("xmp:Rights", "iptc:CopyrightNotice", "exif:Copyright"));
    }

    private static final Logger log = Logger.getLogger(ExifToolMetadata.class);

    private final SModelMap data;

    /**
     * Reverses the caller's list in place and then merges, so the source that was first overrides
     * the rest: [A, B] becomes [B, A] and A's values win.
     */
    public static ExifToolMetadata mergeFirstWins(List<ExifToolMetadata> sources) {
        Collections.reverse(sources);
        return mergeLastWins(sources);
    }

    /**
     * Relies on putAll replacing existing keys, so a key found in several sources keeps the value
     * from the later one. An empty list gives a new empty instance, and a single source is
     * returned itself, not copied, so later changes to the result also change that source.
     */
    public static ExifToolMetadata mergeLastWins(List<ExifToolMetadata> sources) {
        if (sources.isEmpty()) {
            return new ExifToolMetadata(new SModelMap());
        }
        if (sources.size() == 1) {
            return sources.get(0);
        }

        final ExifToolMetadata merged = new ExifToolMetadata(new SModelMap());
        for (ExifToolMetadata data : sources) {
            merged.data.putAll(data.data);
        }
        return merged;
    }

    /**
     * Returns null for a null ref, for a file that does not exist, or for JSON that deserializes
     * to a null model; JSON that is not an object, such as an array, raises TransformException.
     */
    public static ExifToolMetadata load(FileRef fileRef) throws IOException, TransformException {
        if (fileRef == null) {
            return null;
        }
        final FileData fileData = fileRef.getData();
        if (!fileData.exists()) {
            return null;
        }
        final String input = IoUtil.toString(fileData);
        final SModel model = Syntax.JSON.deserialize(input);
        if (SModel.isNull(model)) {
            return null;
        }
        if (!(model instanceof SModelMap)) {
            throw new TransformException(String.format("Cannot cast %s into %s", model.getClass(), SModelMap.class));
        }
        return new ExifToolMetadata((SModelMap) model);
    }


    /**
     * Maps ExifTool's orientation text and the plain numerals 1 to 8 to EXIF orientation codes, so
     * either printed form resolves to the same number.
     */
    static private final Map<String, Integer> exifToolOrientationValues = new HashMap<String, Integer>(8);

    static {
        exifToolOrientationValues.put("Horizontal (normal)", 1);
        exifToolOrientationValues.put("Mirror horizontal", 2);
        exifToolOrientationValues.put("Rotate 180", 3);
        exifToolOrientationValues.put("Mirror vertical", 4);
        exifToolOrientationValues.put("Mirror horizontal and rotate 270 CW", 5);
        exifToolOrientationValues.put("Rotate 90 CW", 6);
        exifToolOrientationValues.put("Mirror horizontal and rotate 90 CW", 7);
        exifToolOrientationValues.put("Rotate 270 CW", 8);
        exifToolOrientationValues.put("1", 1);
        exifToolOrientationValues.put("2", 2);
        exifToolOrientationValues.put("3", 3);
        exifToolOrientationValues.put("4", 4);
        exifToolOrientationValues.put("5", 5);
        exifToolOrientationValues.put("6", 6);
        exifToolOrientationValues.put("7", 7);
        exifToolOrientationValues.put("8", 8);
    }

    public static ExifToolMetadata extractMetadata(ExifTool exifTool, File file) throws IOException {
        // -j asks ExifTool for JSON output and -G0 prefixes each tag with its group, giving keys
        // such as 'EXIF:Make' inside a one-element array for the single file.
        String output = exifTool.executeToString(Arrays.asList("-j", "-G0", file.getAbsolutePath()));

        try {
            final SModelList root = (SModelList) Syntax.JSON.deserialize(output);
            final SModelMap values = (SModelMap) root.get(0);
            final SModelMap result = new SModelMap();
            for (SModelMap.Entry entry : values.entries()) {
                // Keys that do not split into a group and a tag are skipped.
                String[] headTail = StringUtil.breakAt(entry.getKey(), ":", 1);
                if (headTail.length != 2 || headTail[0] == null || headTail[1] == null) {
                    continue;
                }

                // The group is lowercased to match the prefix constants, so 'EXIF:Make' is stored
                // as 'exif:Make'.
                final String section = headTail[0].toLowerCase();
                final String key = headTail[1];

                // File-system and ExifTool bookkeeping groups are dropped, so only image metadata
                // is kept.
                if ("file".equals(section)) {
                    continue;
                }
                if ("exiftool".equals(section)) {
                    continue;
                }
                result.put(section + ":" + key, entry.getModel());
            }
            return new ExifToolMetadata(result);
        } catch (TransformException e) {
            throw new IOException(e);
        }
    }

    protected static Pair<Date, Date> getValidDateRange() {
        final Calendar c = Calendar.getInstance();
        // Going back 100 years and then forward 200 lands 100 years after now.
        c.add(Calendar.YEAR, -100);
        final Date lower = c.getTime();
        c.add(Calendar.YEAR, 200);
        final Date upper = c.getTime();
        return Pair.newInstance(lower, upper);
    }


    public ExifToolMetadata() {
        this(new SModelMap());
    }

    public ExifToolMetadata(SModelMap data) {
        this.data = data;
    }

    public SModelMap toModel() {
        return data;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }


    /**
     * The JSON text is built before any existing file is removed, so a serialization error leaves
     * the old file in place; file-store refusals become IOException.
     */
    public void save(FileRef fileRef) throws IOException {
        final String outputStr;
        try {
            outputStr = Syntax.JSON.serialize(data);
            fileRef.removeIfExists();
            IoUtil.writeString(fileRef.createNew(Syntax.JSON.getMimeType().getType()), outputStr);
        } catch (FileStoreFileAlreadyExistException | FileStoreNotAllowedException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Each key is either an MWG tag, fanned out to all of its mapped keys, or a 'group:Tag' string
     * whose group is lowercased, so 'XMP:Headline' becomes 'xmp:Headline'. An MWG tag with no
     * mapping writes nothing, and a string without ':' throws.
     */
    public void update(Map<Object, Object> newData) throws MetadataUpdateException {
        for (Map.Entry entry : newData.entrySet()) {
            List<String> keys = Lists.empty();

            if (entry.getKey() instanceof ExifTool.MwgTag) {
                keys = mwgTagMap.getOrDefault((ExifTool.MwgTag) entry.getKey(), Lists.empty());
            } else {
                String key = entry.getKey().toString();
                int separatorPos = key.indexOf(":");
                if (separatorPos < 0) {
                    throw new MetadataUpdateException("Invalid Metadata key: \"" + key + "\", expected format \"group:mixCaseProp\"");
                }
                key = key.substring(0, separatorPos).toLowerCase() + key.substring(separatorPos);
                keys = Lists.list(key);
            }
            Object value = entry.getValue();
            // Values that do not convert to a model are stored as their toString text.
            SModel model = SModels.tryToModel(value);
            if (model == null) {
                model = new SModelString(value.toString());
            }
            // Dates are stored as text in DATE_FORMAT, the same form getDate parses back.
            if (model instanceof SModelDate) {
                final Date date = ((SModelDate) model).getValue();
                model = new SModelString(DateUtil.toString(date, DATE_FORMAT));
            }

            for (String key : keys) {
                data.put(key, model);
            }
        }
    }

    /**
     * Keys match by exact, case-sensitive prefix such as 'exif:'; the result is sorted by key and
     * every value is cast to String.
     */
    public SortedMap<String, String> extractMapByKeyPrefix(String prefix) {
        final SortedMap<String, String> map = new TreeMap<String, String>();
        for (SModelMap.Entry entry : data.entries()) {
            if (entry.getKey().startsWith(prefix)) {
                map.put(entry.getKey(), entry.getModel().cast(String.class));
            }
        }
        return map;
    }

    public SortedMap<String, String> extractMapByKeyIgnorePrefix(String key) {
        final SortedMap<String, String> map = new TreeMap<String, String>();
        for (SModelMap.Entry entry : data.entries()) {
            // Ignores case, and matches only keys whose final segment follows a ':', e.g. "Make"
            // matches "exif:make".
            if (entry.getKey().toLowerCase().endsWith(":" + key.toLowerCase())) {
                map.put(entry.getKey(), entry.getModel().cast(String.class));
            }
        }
        return map;
    }

    /**
     * Copies every entry as text into a new map sorted by key, so changes to that map do not touch
     * data.
     */
    @NotNull
    public SortedMap<String, String> extractMap() {
        final SortedMap<String, String> map = new TreeMap<String, String>();
        for (SModelMap.Entry entry : data.entries()) {
            map.put(entry.getKey(), entry.getModel().cast(String.class));
        }
        return map;
    }

    /**
     * Incoming values overwrite existing keys through putAll, and a null argument is ignored.
     */
    public void mergeIn(ExifToolMetadata metadata) {
        if (metadata != null) {
            data.putAll(metadata.data);
        }
    }


    public void mergeIn(SModelMap map) {
        if (map != null) {
            data.putAll(map);
        }
    }

    /**
     * Writes every entry into the given map as text and leaves that map's other keys in place.
     */
    public void mergeInto(SMap map) throws TransformException {
        for (SModelMap.Entry entry : data.entries()) {
            map.put(entry.getKey(), entry.getModel().cast(String.class));
        }
    }

    /**
     * Expects the full key with its lowercased group, such as 'exif:Make'.
     */
    public String getMetadata(String metadataKey) {
        return data.get(metadataKey).cast(String.class);
    }

    /**
     * Returns an EXIF orientation code. A number passes through; text is trimmed and looked up in
     * the orientation table; a null or unrecognized value falls back to 1. So 'Rotate 90 CW' gives
     * 6.
     */
    public int getOrientationNumber() {
        final SModel model = data.get(EXIF_PREFIX + "Orientation");
        if (model.isNull()) {
            return 1;
        } else if (model instanceof SModelNumber) {
            return model.castSafe(Integer.class);
        } else {
            final String text = model.cast(String.class).trim();
            final Integer value = exifToolOrientationValues.get(text);
            if (value != null) {
                return value;
            }

            return 1;
        }
    }

    public Double getXResolution() {
        return data.get(EXIF_PREFIX + ExifTool.Tag.X_RESOLUTION.getName()).castSafe(Double.class);
    }

    public Double getYResolution() {
        return data.get(EXIF_PREFIX + ExifTool.Tag.Y_RESOLUTION.getName()).castSafe(Double.class);
    }

    /**
     * Tries sources in order: exif:ExifImageWidth, then jpeg:Image Width, then the width parsed
     * from composite:ImageSize, then the EXIF image width tag. Parse errors on composite:ImageSize
     * are ignored, and a width found there is returned without the pattern step. Other text is
     * filtered through PATTERN_PIXELS, so a value such as '4000 pixels' is accepted.
     */
    public Integer getXSize() {
        String value = data.get(EXIF_PREFIX + "ExifImageWidth").cast(String.class);
        if (value == null) {
            value = data.get(JPEG_PREFIX + "Image Width").cast(String.class);
        }
        if (value == null) {
            try {
                Dimensions dimensions = Dimensions.fromString(data.get(COMPOSITE_PREFIX + "ImageSize").cast(String.class));
                if (dimensions.hasWidth()) {
                    return dimensions.getWidth();
                }
            } catch (Exception e) {
            }
        }
        if (value == null) {
            value = data.get(EXIF_PREFIX + ExifTool.Tag.IMAGE_WIDTH.getName()).cast(String.class);
        }
        value = StringUtil.extract(value, PATTERN_PIXELS);
        return StringUtil.toInteger(value);
    }

    /**
     * Digits, optionally followed by ' pixels', with the number as the captured group.
     */
    private static final Pattern PATTERN_PIXELS = Pattern.compile("(\\d+)( pixels)?");

    /**
     * Same fallback order as getXSize, using the height keys.
     */
    public Integer getYSize() {
        String value = data.get(EXIF_PREFIX + "ExifImageHeight").cast(String.class);
        if (value == null) {
            value = data.get(JPEG_PREFIX + "Image Height").cast(String.class);
        }
        if (value == null) {
            try {
                Dimensions dimensions = Dimensions.fromString(data.get(COMPOSITE_PREFIX + "ImageSize").cast(String.class));
                if (dimensions.hasHeight()) {
                    return dimensions.getHeight();
                }
            } catch (Exception e) {

            }
        }
        if (value == null) {
            value = data.get(EXIF_PREFIX + ExifTool.Tag.IMAGE_HEIGHT.getName()).cast(String.class);
        }
        value = StringUtil.extract(value, PATTERN_PIXELS);
        return StringUtil.toInteger(value);
    }


    public String getMake() {
        return data.get(EXIF_PREFIX + ExifTool.Tag.MAKE.getName()).cast(String.class);
    }

    public String getModel() {
        return data.get(EXIF_PREFIX + ExifTool.Tag.MODEL.getName()).cast(String.class);
    }

    public String getFstop() {
        return data.get(EXIF_PREFIX + ExifTool.Tag.FNUMBER.getName()).cast(String.class);
    }

    public String getIso() {
        return data.get(EXIF_PREFIX + ExifTool.Tag.ISO.getName()).cast(String.class);
    }

    public String getExposure() {
        return data.get(EXIF_PREFIX + ExifTool.Tag.EXPOSURE_TIME.getName()).cast(String.class);
    }

    /**
     * Prefers the 35 mm equivalent whenever that key is present, even if its value is empty.
     */
    public String getFocal() {
        if (data.hasKey(EXIF_PREFIX + ExifTool.Tag.FOCAL_LENGTH_35MM.getName())) {
            return data.get(EXIF_PREFIX + ExifTool.Tag.FOCAL_LENGTH_35MM.getName()).cast(String.class);
        }
        return data.get(EXIF_PREFIX + ExifTool.Tag.FOCAL_LENGTH.getName()).cast(String.class);
    }

    /**
     * Walks the CREATE_DATE keys in order, so an XMP date wins over the EXIF and IPTC ones.
     */
    public Date getDateCreated() {
        return getDate(mwgTagMap.get(ExifTool.MwgTag.CREATE_DATE));
    }

    public Date getDateOriginal() {
        return getDate(mwgTagMap.get(ExifTool.MwgTag.DATE_TIME_ORIGINAL));
    }

    public Date getDateDigitized() {
        return getDate("exif:DateTimeDigitized");
    }

    public String getCaption() {
        return getString(mwgTagMap.get(ExifTool.MwgTag.DESCRIPTION));
    }

    public String getCaptionWriter() {
        return getString("xmp:CaptionWriter", "iptc:Writer-Editor");
    }

    /**
     * Collects keywords from iptc:Keywords and then xmp:Subject into an insertion-ordered set, so
     * a keyword found in both sources appears once, in first-seen order.
     */
    public Set<String> getKeywords() {
        Set<String> keywords = new LinkedHashSet<String>();

        for (String key : Arrays.asList("iptc:Keywords", "xmp:Subject")) {
            SModel model = data.get(key);
            if (model instanceof SModelList) {
                SModelList list = (SModelList) model;
                keywords.addAll(list.castList(String.class));
                continue;
            }

            if (!model.isNull()) {
                String list = model.cast(String.class);
                // A single string is treated as a bracketed, comma-separated list: '[sun,sea]'
                // loses its brackets and splits into sun and sea.
                int start = list.startsWith("[") ? 1 : 0;
                int end = list.endsWith("]") ? list.length() - 1 : list.length();
                list = list.substring(start, end);
                keywords.addAll(StringUtil.splitStripEmpty(list, ","));
                continue;
            }
        }

        // Only the list form is used. Each entry contributes its last level, after the last '|',
        // so "Places|Europe|France" gives France; a single string value is ignored.
        final SModel xmpHierarchicalSubject = data.get("xmp:HierarchicalSubject");
        if (xmpHierarchicalSubject instanceof SModelList) {
            for (String item : ((SModelList) xmpHierarchicalSubject).castList(String.class)) {
                String tail = StringUtil.tail(item, "|", -1, true);
                keywords.add(tail);
            }
        }
        return keywords;
    }

    public String getHeadline() {
        return getString("xmp:Headline", "iptc:Headline");
    }


    public String getCategory() {
        return getString("iptc:Category");
    }

    public String getLocation() {
        return getString(mwgTagMap.get(ExifTool.MwgTag.LOCATION));
    }

    public String getPhotographer() {
        return getString(mwgTagMap.get(ExifTool.MwgTag.CREATOR));
    }

    public String getCredit() {
        return getString("xmp:Credit", "iptc:Credit");
    }

    public String getCopyright() {
        return getString(mwgTagMap.get(ExifTool.MwgTag.COPYRIGHT));
    }

    public String getSpecialInstructions() {
        return getString("xmp:Instructions", "iptc:SpecialInstructions");
    }


    /**
     * Colon-separated date form, used both to parse stored dates and to format dates written by
     * update.
     */
    private static final String DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    private Date getDate(String... tags) {
        return getDate(Arrays.asList(tags));
    }

    /**
     * Returns the first tag whose text parses and falls inside validDateRange; an out-of-range
     * date is logged and the next tag is tried, and null means no tag qualified.
     */
    private Date getDate(List<String> tags) {
        for (String tag : tags) {
            String value = data.get(tag).cast(String.class);
            if (value == null) {
                continue;
            }
            final Date date = StringUtil.toDate(DATE_FORMAT, value);
            if (!DateUtil.isInRange(date, validDateRange)) {
                log.info(String.format("%s is not within range %s <-> %s",
                        date,
                        validDateRange.first,
                        validDateRange.second));
                continue;
            }
            return date;
        }
        return null;
    }

    private String getString(String... tags) {
        return getString(Arrays.asList(tags));
    }

    /**
     * Returns the first non-null, non-empty text among the tags in order; empty strings are
     * skipped so a later source can supply the value.
     */
    private String getString(List<String> tags) {
        for (String tag : tags) {
            String value = data.get(tag).cast(String.class);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }
}
