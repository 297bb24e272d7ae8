/*
 * Describes how content is viewed: a type (video or image), dimensions that must be complete, and
 * an optional extension string whose meaning depends on the subclass. toString joins the type id,
 * the dimensions and any extension with colons. fromString splits such text, resolves the type and
 * lets the Type constant build the matching subclass. Video keeps its runtime as the extension
 * text and classifies quality by height. Equality and hash codes use only the type and the
 * dimensions.
 */
package welmevia.shared.video;

import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.transform.Value;
import welmevia.shared.util.Dimensions;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import org.jetbrains.annotations.NotNull;

@Value
public abstract class ViewerSpec {

    @Value
    public enum Type {
        /**
         * Each constant overrides newSpec to construct its own subclass, which is how fromString
         * turns a type token into an Image or a Video.
         */
        VIDEO("video") {
            @Override ViewerSpec newSpec(Dimensions dims, String extra) {
                return new ViewerSpec.Video(this, dims, extra);
            }
        },
        IMAGE("image") {
            @Override ViewerSpec newSpec(Dimensions dims, String extra) {
                return new ViewerSpec.Image(this, dims, extra);
            }
        },
        ;

        @Value public String getId() {
            return textId;
        };

        abstract ViewerSpec newSpec(Dimensions dims, String extra);

        private Type(String textId) {
            this.textId = textId;
        }

        private final String textId;
    }

    /**
     * Returns null for null input or for a type token that does not resolve. The dimensions part
     * goes through Dimensions.fromString, and the constructor rejects incomplete dimensions with
     * IllegalArgumentException.
     */
    @Value public static ViewerSpec fromString(String input) throws TransformException {
        if (input == null) {
            return null;
        }
        String[] parts = StringUtil.split(input, ":", 3);
        ViewerSpec.Type type = TransformUtil.transformTo(parts[0], ViewerSpec.Type.class);
        if (type == null) {
            return null;
        }
        Dimensions dims = Dimensions.fromString(parts[1]);
        return type.newSpec(dims, parts[2]);
    }


    public static class Image extends ViewerSpec {

        public Image(Dimensions dim) {
            super(ViewerSpec.Type.IMAGE, dim, null);
        }

        private Image(ViewerSpec.Type type, Dimensions dimensions, String extensionData) {
            super(type, dimensions, extensionData);
        }
    }

    public static class Video extends ViewerSpec {

        /**
         * The runtime is stored in its string form, and getLength parses it back.
         */
        public Video(VideoInfo info) {
            super(Type.VIDEO, info.getDimensions(), info.getLength().toString());
        }

        public Video(Dimensions dimensions, TimeDelta runtime) {
            super(Type.VIDEO, dimensions, runtime.toString());
        }

        private Video(ViewerSpec.Type type, Dimensions dimensions, String extensionData) {
            super(type, dimensions, extensionData);
        }

        /**
         * Returns null when there is no extension text or when TimeDelta.fromString rejects it,
         * since the parse error is swallowed.
         */
        public TimeDelta getLength() {
            if (hasExtensionData()) {
                try {
                    return TimeDelta.fromString(getExtensionData());
                } catch (TransformException ex) {
                }
            }
            return null;
        }

        /**
         * Heights of 720 and up count as HD and 1081 and up as UHD. In getTypeId, 480 gives SD,
         * 1080 gives HD and 2160 gives UHD.
         */
        public boolean isHighDefinition() {
            return (getDimensions().getHeight()) >= HD_HEIGHT;
        }

        public boolean isUltraHighDefinition() {
            return (getDimensions().getHeight()) >= UHD_HEIGHT;
        }

        public boolean isStandardDefinition() {
            return !isHighDefinition();
        }

        private final int HD_HEIGHT = 720;
        private final int UHD_HEIGHT = 1081;

        public String getTypeId() {
            // UHD is tested first because every UHD height also passes the HD test.
            if (isUltraHighDefinition()) {
                return "UHD";
            } else if (isHighDefinition()) {
                return "HD";
            } else {
                return "SD";
            }
        }
    }

    private final ViewerSpec.Type type;
    private final Dimensions dimensions;
    private final String extensionData;

    protected ViewerSpec(ViewerSpec.Type type, Dimensions dimensions, String extensionData) {
        this.type = type;
        this.dimensions = dimensions;
        // Extension text goes through StringUtil.ifEmptyNull here. hasExtensionData, toString and
        // getLength read only this stored value.
        this.extensionData = StringUtil.ifEmptyNull(extensionData);

        if (type == null) {
            throw new NullPointerException("Type cannot be null");
        }
        if (dimensions == null) {
            throw new NullPointerException("Dimensions cannot be null");
        }
        if (!dimensions.isComplete()) {
            throw new IllegalArgumentException("Dimensions must be fully specified");
        }
    }

    public ViewerSpec.Type getType() {
        return type;
    }

    public @NotNull Dimensions getDimensions() {
        return dimensions;
    }

    protected String getExtensionData() {
        return extensionData;
    }

    protected boolean hasExtensionData() {
        return extensionData != null;
    }

    @Override @Value
    public String toString() {
        String str = String.format("%s:%s", type.getId(), dimensions.toString());
        if (hasExtensionData()) {
            str += ":"+ extensionData;
        }
        return str;
    }

    /**
     * extensionData is ignored, so two videos with the same type and dimensions but different
     * runtimes are equal. hashCode uses the same two fields to stay consistent with this.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ViewerSpec)) return false;
        ViewerSpec that = (ViewerSpec) o;
        if (!dimensions.equals(that.dimensions)) return false;
        if (type != that.type) return false;
        return true;
    }

    @Override public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + dimensions.hashCode();
        return result;
    }

}
