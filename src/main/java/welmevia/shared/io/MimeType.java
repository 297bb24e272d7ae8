/*
 * Builds a static registry of MIME types, keyed both by content-type string and by file extension,
 * and resolves content types, file names and extensions against it. Each constant goes through
 * define(), which fills contentTypeMap and extMap. Chained private setters then tag the returned
 * instance with its media kind, view-source quality and metadata support, and a later setter
 * overrides an earlier one. Alias content types are linked into one linear primary/child chain,
 * and fromContentType and fromString climb that chain to its root, so an alias resolves to the
 * flagged type. Static fields initialize in textual order, so the maps must exist before the first
 * define() call, and an extension's first registered type wins lookups.
 */
package welmevia.shared.io;

import welmevia.shared.collection.Lists;
import welmevia.shared.collection.Pair;
import welmevia.shared.transform.Value;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.Comparer;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@Value
public class MimeType {
   private static final Logger log = Logger.getLogger(MimeType.class);;
   /**
    * Orders by the type string through Comparer's case-insensitive key; valuesOrdered() sorts with
    * it.
    */
   public static final Comparator<MimeType> BY_TYPE =
         new Comparer<MimeType>().byCaseInsensitive(MimeType::getType);
   /**
    * Type string shared by UNKNOWN_MIME_TYPE and by the throwaway unknown instances that
    * fromString builds for unregistered extensions.
    */
   private static final String UNKNOWN_TYPE_STRING = "application/x-unknown-mime-type";
   /**
    * Maps a content-type string to its instance, including alias types such as image/jpg. Both
    * maps are declared above every define() call because static initializers run top to bottom,
    * and define() would otherwise hit a null map.
    */
   private static final Map<String,MimeType> contentTypeMap = new HashMap<>();
   /**
    * Maps an extension to every type registered for it, in registration order. fromString uses
    * only the first entry, so for raw the image/raw type wins over the later application/x-raw.
    */
   private static final Map<String,List<MimeType>> extMap = new HashMap<>(100);

   /**
    * Group name given to the C1_* data types; isGroup matches it by prefix.
    */
   public static final String GROUP_CAPTURE_ONE = "capture-one";

   /**
    * UNACCEPTABLE = unusable, unknown, or not recommended... note this does not mean "you can
    * not use", it just means we'd bet you didn't want it.<br>
    * <br>
    * ACCEPTABLE = usable as a view source, e.g. videos and raw images.<br>
    * <br>
    * PREFERRED = usually a browser friendly format.<br>
    */
   public enum ViewSourceQuality {
      UNACCEPTABLE, ACCEPTABLE, PREFERRED
   }

   /**
    * This is an internal method for defining known types
    *
    * @param inputs the first string is the mime-type, each additional string may either be
    *               'ext' or mime-type: if the additional string contains a '/' we will treat
    *               it as a mime-type, otherwise we will just assume an extension
    * @return return a mime-type... most often this is ignored unless you are defining a secondary
    * mime-type
    */
   @NotNull
   private static MimeType define(String... inputs) {
      // inputs must hold at least one string, or this throws ArrayIndexOutOfBoundsException.
      String type = inputs[0];
      type = type.trim().toLowerCase();
      // A repeated type reuses the existing instance, so a second define with the same type only
      // adds extensions and returns the same object.
      MimeType mimeType = contentTypeMap.get(type);
      if (mimeType == null) {
         mimeType = new MimeType(type);
         contentTypeMap.put(type,mimeType);
      }
      // Tracks the tail of the alias chain, so each further content type links to the one before
      // it rather than all to the first, keeping the single child per type that primary()
      // requires.
      MimeType primary = mimeType;
      for (int i = 1; i < inputs.length; i++) {
         String input = inputs[i];
         // A string containing '/' is an alias content type; any other string is an extension.
         if (input.contains("/")) {
            // An alias replaces any existing map entry for its type, and it gets none of the flags
            // later set on the returned instance; lookups reach the flagged type by walking
            // primary links.
            MimeType secondaryType = new MimeType(input);
            secondaryType.primary(primary);
            contentTypeMap.put(secondaryType.type,secondaryType);
            primary = secondaryType;
         }
         else {
            String ext = input;
            // Extensions always attach to the first type, never to an alias. Duplicates are
            // skipped both here and in the list check below.
            mimeType.addExtension(ext);
            List<MimeType> mimeList = extMap.get(ext);
            if (mimeList == null) {
               mimeList = Lists.list(mimeType);
               extMap.put(ext,mimeList);
            }
            else if (!mimeList.contains(mimeType)) {
               mimeList.add(mimeType);
            }
         }
      }
      // Returns the first type, not the last alias, so the chained setters tag the instance that
      // lookups resolve to.
      return mimeType;
   }

   /**
    * Defines the type 'application/x-{ext}' for the given extension
    *
    * @param ext the extension to add
    * @return return a mime-type for this extension
    */
   private static MimeType defineByExt(String ext) {
      // E.g. defineByExt("nef") registers application/x-nef with extension nef. Calling it again
      // with the same ext returns that same instance.
      return define("application/x-" + ext,ext);
   }

   // the unknown types are defined first
   public static final MimeType UNKNOWN_MIME_TYPE_NULL = define("application/x-unknown-null-type").unknown();
   /**
    * Both lookups return UNKNOWN_MIME_TYPE on a miss; unknown() also gives these types noMetadata
    * and an unacceptable view source.
    */
   public static final MimeType UNKNOWN_MIME_TYPE = define(UNKNOWN_TYPE_STRING).unknown();
   public static final MimeType UNKNOWN_MIME_TYPE_2 = define("application/octet-stream").unknown();
   public static final MimeType UNKNOWN_MIME_TYPE_3 = define("binary/octet-stream").unknown();
   /**
    * tmp files resolve to this type, which isUnknownType reports as unknown, so ensureExtension
    * never appends .tmp for it.
    */
   public static final MimeType TEMP_TYPE = define("binary/temp-file","tmp").unknown();
   public static final String UNKNOWN_EXT = "???";
   static {
      // sanity check that the unknown type was initialized before the others
      AssertUtil.assertNotNull(UNKNOWN_MIME_TYPE,"unknown is null");
   }

   // HTML
   public static final MimeType TEXT_CSS = define("text/css","css").text();
   /**
    * text() sets the document flag rather than a separate text flag, so isDocument() is true for
    * every text type.
    */
   public static final MimeType TEXT_HTML = define("text/html","html","htm").text();
   public static final MimeType TEXT_JAVA = define("text/java","java").text();
   public static final MimeType TEXT_JAVASCRIPT = define("text/javascript","js").text();
   /**
    * primary() makes TEXT_JAVASCRIPT the root of this chain. So
    * fromContentType("application/json") and fromString("x.json") both return TEXT_JAVASCRIPT, and
    * isEqual treats the two as equal in either direction.
    */
   public static final MimeType APPLICATION_JSON = define("application/json","json").primary(TEXT_JAVASCRIPT).text();
   public static final MimeType TEXT_PLAIN = define("text/plain","txt").text();
   public static final MimeType TEXT_DATA_CALL = define("text/data-call","datacall").text();
   public static final MimeType TEXT_XML = define("text/xml","xml").text();
   public static final MimeType TEXT_CSV = define("text/csv","csv").text();

   // BINARY
   public static final MimeType APPLICATION_DOWNLOAD = define("application/download").unknown();
   /**
    * No extension and no setters, so it keeps the defaults: an unacceptable view source, yet
    * hasMetadata() is true. ensureExtension never appends anything for it.
    */
   public static final MimeType APPLICATION_HTML_POST = define("application/x-www-form-urlencoded");
   public static final MimeType APPLICATION_JNLP = define("application/x-java-jnlp-file","jnlp").noMetadata().badViewSource();
   /**
    * writeMetadata() clears noMetadata, so this ends with a Preferred view and ReadWrite metadata.
    */
   public static final MimeType APPLICATION_PDF = define("application/pdf","pdf").preferredViewSource().writeMetadata().document();
   public static final MimeType APPLICATION_TAR = define("application/x-tar","tar").other();
   public static final MimeType APPLICATION_ZIP = define("application/zip","zip").other();
   // VIDEOS
   public static final MimeType VIDEO_RAW_R3D = defineByExt("r3d").other();
   public static final MimeType VIDEO_3GP = define("video/3gp","3gp").video();
   public static final MimeType VIDEO_AVI = define("video/avi","avi").video();
   public static final MimeType VIDEO_FLV = define("video/x-flv","flv").video();
   public static final MimeType VIDEO_OGG = define("video/ogg","ogv").video();
   public static final MimeType VIDEO_MOV = define("video/quicktime","mov").video();
   public static final MimeType VIDEO_MP4 = define("video/mp4","mp4","m4v").video();
   public static final MimeType VIDEO_MPG = define("video/mpeg","mpg","mpeg").video();
   public static final MimeType VIDEO_WEBM = define("video/webm","webm").video();
   /**
    * Flagged as video, but its major type is application, so isMajorType("video") is false for it.
    */
   public static final MimeType VIDEO_MXF = define("application/mxf","mxf").video();

   //IMAGE
   public static final MimeType IMAGE_PSD = define("image/photoshop", "image/x-photoshop", "image/vnd.adobe.photoshop", "image/vdn.adobe.photoshop", "psd").image().acceptableViewSource().writeMetadata();
   /**
    * ai is the first extension, so ext() and isType() use ai, while ps and eps still resolve here
    * through extMap.
    */
   public static final MimeType POSTSCRIPT = define("application/postscript","ai","ps","eps").document().acceptableViewSource().noMetadata();
   public static final MimeType SVG = define("image/svg+xml","svg").image().badViewSource().noMetadata();
   /**
    * The raw block below calls defineByExt("eip") again, gets this same instance and adds
    * rawImage(), so the flags accumulate; iiq gains writeMetadata() the same way.
    */
   public static final MimeType IMAGE_EIP = defineByExt("eip").image();
   public static final MimeType IMAGE_GIF = define("image/gif","gif").image().preferredViewSource();
   public static final MimeType IMAGE_HEIC = define("image/heic","image/heif","heic","heif").image().preferredViewSource().writeMetadata();
   public static final MimeType IMAGE_IIQ = defineByExt("iiq").rawImage();
   /**
    * image/jpg is registered as a child alias; looking it up resolves back to this instance.
    */
   public static final MimeType IMAGE_JPEG = define("image/jpeg","image/jpg","jpg","jpeg").image().preferredViewSource().writeMetadata();
   public static final MimeType IMAGE_JPEG2000 = define("image/jp2","jp2","jpf").image().preferredViewSource().writeMetadata();
   public static final MimeType IMAGE_JPEG_2000_CODESTREAM = define("image/jpc","j2c","jpc").image().preferredViewSource().writeMetadata();
   public static final MimeType IMAGE_NEF = defineByExt("nef").rawImage().writeMetadata();
   public static final MimeType IMAGE_PNG = define("image/png","png").image().preferredViewSource().writeMetadata();
   public static final MimeType IMAGE_RAW = define("image/raw","raw").rawImage();
   public static final MimeType IMAGE_TIFF = define("image/tiff","image/tif","tiff","tif").image().preferredViewSource().writeMetadata();
   public static final MimeType IMAGE_RAF = defineByExt("raf").rawImage().writeMetadata();
   public static final MimeType IMAGE_CR3 = defineByExt("cr3").rawImage().writeMetadata();

   //DATA
   public static final MimeType APPLICATION_XMP = define("application/x-xmp","xmp").badViewSource().writeMetadata().data();
   /**
    * All C1_* types share this group, so toFeatureString and toGroupLikeName start with
    * capture-one.
    */
   public static final MimeType C1_SETTINGS = define("application/capture-one-settings","cos").group(GROUP_CAPTURE_ONE).badViewSource().noMetadata().data();
   public static final MimeType C1_FOCUS = define("application/capture-one-focus","cof").group(GROUP_CAPTURE_ONE).badViewSource().noMetadata().data();
   public static final MimeType C1_PROXY = define("application/capture-one-proxy","cop").group(GROUP_CAPTURE_ONE).badViewSource().noMetadata().data();
   public static final MimeType C1_THUMBNAIL = define("application/capture-one-thumbnail","cot").group(GROUP_CAPTURE_ONE).badViewSource().noMetadata().data();
   public static final MimeType C1_MASK = define("application/capture-one-mask","comask").group(GROUP_CAPTURE_ONE).badViewSource().noMetadata().data();
   public static final MimeType PHOCUS_SETTING = define("application/phocus-setting","phos").badViewSource().noMetadata().data();

   // MS OFFICE
   public static final MimeType APPLICATION_MSDOC = define("application/msword","doc").document().badViewSource().noMetadata();
   /**
    * Same type string as APPLICATION_MSDOC, so define() returns that instance with dot added. The
    * two constants are one object whose ext() stays doc. The same holds for the repeated XLS, PPT
    * and macro-enabled presentation strings below.
    */
   public static final MimeType APPLICATION_MSDOT = define("application/msword","dot").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSDOCX = define("application/vnd.openxmlformats-officedocument.wordprocessingml.document","docx").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSDOTX = define("application/vnd.openxmlformats-officedocument.wordprocessingml.template","dotx").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSDOCM = define("application/vnd.ms-word.document.macroEnabled.12","docm").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSDOTM = define("application/vnd.ms-word.template.macroEnabled.12","dotm").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSXLS = define("application/vnd.ms-excel","xls").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSXLT = define("application/vnd.ms-excel","xlt").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSXLA = define("application/vnd.ms-excel","xla").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSXLSX = define("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet","xlsx").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSXLTX = define("application/vnd.openxmlformats-officedocument.spreadsheetml.template","xltx").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSXLSM = define("application/vnd.ms-excel.sheet.macroEnabled.12","xlsm").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSXLTM = define("application/vnd.ms-excel.template.macroEnabled.12","xltm").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSXLAM = define("application/vnd.ms-excel.addin.macroEnabled.12","xlam").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSXLSB = define("application/vnd.ms-excel.sheet.binary.macroEnabled.12","xlsb").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSPPT = define("application/vnd.ms-powerpoint","ppt").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSPOT = define("application/vnd.ms-powerpoint","pot").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSPPS = define("application/vnd.ms-powerpoint","pps").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSPPA = define("application/vnd.ms-powerpoint","ppa").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSPPTX = define("application/vnd.openxmlformats-officedocument.presentationml.presentation","pptx").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSPOTX = define("application/vnd.openxmlformats-officedocument.presentationml.template","potx").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSPPSX = define("application/vnd.openxmlformats-officedocument.presentationml.slideshow","ppsx").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSPPAM = define("application/vnd.ms-powerpoint.addin.macroEnabled.12","ppam").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSPPTM = define("application/vnd.ms-powerpoint.presentation.macroEnabled.12","pptm").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSPOTM = define("application/vnd.ms-powerpoint.presentation.macroEnabled.12","potm").document().badViewSource().noMetadata();
   public static final MimeType APPLICATION_MSPPSM = define("application/vnd.ms-powerpoint.slideshow.macroEnabled.12","ppsm").document().badViewSource().noMetadata();

   // RAW CAMERA FORMATS
   static {
      // Each call creates or reuses application/x-<ext>. iiq and eip reuse the constants above.
      // raw adds a second type for an extension that image/raw already holds.
      defineByExt("3fr").rawImage().writeMetadata();
      defineByExt("fff").rawImage().writeMetadata();
      defineByExt("ari").rawImage();
      defineByExt("arw").rawImage().writeMetadata();
      defineByExt("srf").rawImage().writeMetadata();
      defineByExt("sr2").rawImage().writeMetadata();
      defineByExt("bay").rawImage();
      defineByExt("crw").rawImage();
      defineByExt("cr2").rawImage().writeMetadata();
      defineByExt("cap").rawImage();
      defineByExt("iiq").rawImage().writeMetadata();
      defineByExt("eip").rawImage();
      defineByExt("dcs").rawImage();
      defineByExt("dcr").rawImage().writeMetadata();
      defineByExt("drf").rawImage();
      defineByExt("k25").rawImage();
      defineByExt("kdc").rawImage().writeMetadata();
      defineByExt("dng").rawImage().writeMetadata();
      defineByExt("erf").rawImage().writeMetadata();
      defineByExt("mef").rawImage().writeMetadata();
      defineByExt("mos").rawImage().writeMetadata();
      defineByExt("mrw").rawImage();
      defineByExt("nrw").rawImage().writeMetadata();
      defineByExt("orf").rawImage().writeMetadata();
      defineByExt("ptx").rawImage().writeMetadata();
      defineByExt("pef").rawImage().writeMetadata();
      defineByExt("pxn").rawImage();
      defineByExt("raw").rawImage().writeMetadata();
      defineByExt("rw2").rawImage();
      defineByExt("rwl").rawImage();
      defineByExt("rwz").rawImage();
      defineByExt("x3f").rawImage();
   }

   // BASE FIELDS
   public final String type;
   /**
    * The first extension added, used by ext(), isType() and ensureExtension(); null when the type
    * has none. In fromString's throwaway unknowns it holds the unrecognized extension while exts
    * stays empty.
    */
   private String ext;
   /**
    * All extensions in registration order, without duplicates; getExts() hands out this list
    * itself.
    */
   private final List<String> exts = new ArrayList<>(1);
   /**
    * Link to the previous type in an alias chain; null for a root.
    */
   private MimeType primary = null;
   /**
    * Link to the next alias; primary() allows at most one, so chains stay linear.
    */
   private MimeType child = null;
   private String groupName = null;
   private boolean unknown = false; // holds unknown types
   private boolean rawImage = false;
   /**
    * Defaults to UNACCEPTABLE. The last view setter called wins, and rawImage() and video() also
    * set ACCEPTABLE.
    */
   private ViewSourceQuality viewSourceQuality = ViewSourceQuality.UNACCEPTABLE;
   /**
    * Starts false, so a type never given a metadata setter reports hasMetadata() true;
    * writeMetadata() resets it to false.
    */
   private boolean noMetadata = false;  // take care of common negative... easier to remember and parse this
   private boolean writeMetadata = false;
   private boolean video = false;
   private boolean image = false;
   private boolean document = false;
   private boolean data = false;
   private boolean other = false;
   private boolean watermarkable = true;

   /**
    * Private, so instances come only from define() and from fromString's unknown fallback.
    */
   private MimeType(String type) {
      this.type = SString.wrap(type).trim().toLower().toString();
   }

   /**
    * Builds space-separated labels: group, RAW, VIDEO, a view label, then Metadata: followed by
    * Read and/or Write. IMAGE_JPEG gives 'View:Preferred Metadata:ReadWrite'. C1_SETTINGS gives
    * 'capture-one View:Bad ' with a trailing space, because the metadata part is skipped when
    * neither flag applies.
    */
   public String toFeatureString() {
      StringBuilder builder = new StringBuilder();
      if (groupName != null) {
         builder.append(groupName).append(" ");
      }
      if (rawImage) {
         builder.append("RAW ");
      }
      if (video) {
         builder.append("VIDEO ");
      }
      // isAcceptableViewSource() is also true for preferred, so Preferred must be tested first.
      if (isPreferredViewSource()) {
         builder.append("View:Preferred ");
      }
      else if (isAcceptableViewSource()) {
         builder.append("View:Acceptable ");
      }
      else if (isBadViewSource()) {
         builder.append("View:Bad ");
      }
      else {
         builder.append("View:Unknown ");
      }
      if (!noMetadata || writeMetadata) {
         builder.append("Metadata:");
         if (!noMetadata) {
            builder.append("Read");
         }
         if (writeMetadata) {
            builder.append("Write");
         }
      }
      return builder.toString();
   }

   /**
    * Same prefix as toFeatureString; an empty string when the type has no group, raw flag or video
    * flag.
    */
   public String toGroupLikeName() {
      StringBuilder builder = new StringBuilder();
      if (groupName != null) {
         builder.append(groupName).append(" ");
      }
      if (rawImage) {
         builder.append("RAW ");
      }
      if (video) {
         builder.append("VIDEO ");
      }
      return builder.toString();

   }

   public String toViewSourceUse() {
      if (isPreferredViewSource()) {
         return "Preferred";
      }
      else if (isAcceptableViewSource()) {
         return "Acceptable";
      }
      else if (isBadViewSource()) {
         return "Bad";
      }
      return "Unknown";
   }

   /**
    * Yields '', 'Read', 'Write' or 'ReadWrite' from the two metadata flags.
    */
   public String toMetadataUse() {
      StringBuilder builder = new StringBuilder();
      if (!noMetadata) {
         builder.append("Read");
      }
      if (writeMetadata) {
         builder.append("Write");
      }
      return builder.toString();
   }

   private MimeType primary(MimeType primaryType) {
      this.primary = primaryType;
      // Throws IllegalArgumentException when primaryType already has a child. Thrown during static
      // initialization, it makes the class fail to initialize.
      if (primaryType.child != null) {
         throw new IllegalArgumentException("Chain MimeTypes, don't fork them see:" + this);
      }
      primaryType.child = this;
      return this;
   }

   private MimeType unknown() {
      // Also forces noMetadata and an unacceptable view source; a later setter can still change
      // either.
      unknown = true;
      noMetadata();
      badViewSource();
      return this;
   }

   private MimeType unwatermarkable() {
      watermarkable = false;
      return this;
   }

   private MimeType text() {
      document = true;
      noMetadata();
      badViewSource();
      return this;
   }

   private MimeType data() {
      data = true;
      return this;
   }

   private MimeType other() {
      other = true;
      noMetadata();
      badViewSource();
      return this;
   }

   private MimeType rawImage() {
      // Implies image() and an ACCEPTABLE view; a later preferredViewSource() would override the
      // view.
      image = true;
      rawImage = true;
      viewSourceQuality = ViewSourceQuality.ACCEPTABLE;
      return this;
   }

   private MimeType image() {
      image = true;
      return this;
   }

   private MimeType document() {
      document = true;
      return this;
   }

   private MimeType video() {
      video = true;
      viewSourceQuality = ViewSourceQuality.ACCEPTABLE;
      return this;
   }

   private MimeType preferredViewSource() {
      viewSourceQuality = ViewSourceQuality.PREFERRED;
      return this;
   }

   private MimeType acceptableViewSource() {
      viewSourceQuality = ViewSourceQuality.ACCEPTABLE;
      return this;
   }

   private MimeType badViewSource() {
      viewSourceQuality = ViewSourceQuality.UNACCEPTABLE;
      return this;
   }

   private MimeType noMetadata() {
      noMetadata = true;
      return this;
   }

   private MimeType writeMetadata() {
      // Clears noMetadata too, so 'Write' without 'Read' needs noMetadata() called after this.
      noMetadata = false;
      writeMetadata = true;
      return this;
   }

   private MimeType group(String groupName) {
      this.groupName = groupName;
      return this;
   }

   private boolean addExtension(String newExt) {
      // Returns false for a repeat; only the first extension ever added becomes ext.
      if (exts.contains(newExt)) {
         return false;
      }
      exts.add(newExt);
      if (exts.size() == 1) {
         this.ext = newExt;
      }
      return true;
   }

   public String getType() {
      return type;
   }

   public String ext() {
      return ext;
   }

   public boolean hasExt() {
      // False for a null or empty ext.
      return (ext != null && ext.length() > 0);
   }

   public String extOrNull() {
      if (!hasExt()) {
         return null;
      }
      return ext;
   }

   public String ensureExtension(String filename) {
      // Resolves the name with fromString. It appends '.' + ext only when that result is outside
      // this type's alias chain, this type isn't unknown and it has an extension. E.g. IMAGE_PNG
      // with a name resolving to IMAGE_JPEG returns name.png; a name resolving to IMAGE_PNG comes
      // back unchanged.
      MimeType extType = MimeType.fromString(filename);
      if (!this.isEqual(extType) && !this.isUnknownType() && this.hasExt()) {
         return filename + "." + ext;
      }
      return filename;
   }

   public List<String> getExts() {
      // Returns the internal list, not a copy, so changes by a caller alter this type.
      return this.exts;
   }

   /**
    * If this is marked unknown, or contains the string 'octet-stream', we will mark it as true
    *
    * @return return true if the type is unknown
    */
   public boolean isUnknownType() {
      // A null type, or any type containing octet-stream, also counts as unknown even without the
      // flag.
      if (unknown) {
         return true;
      }
      else if (type == null) {
         return true;
      }
      else if (type.contains("octet-stream")) {
         return true;
      }
      return false;
   }

   public boolean isKnownType() {
      // Reads only the flag, so it isn't the exact negation of isUnknownType for an unflagged
      // octet-stream type.
      return !unknown;
   }

   public boolean isRawImage() {
      return rawImage;
   }

   public boolean isVideoSource() {
      return video;
   }

   public boolean isPreferredViewSource() {
      return viewSourceQuality == ViewSourceQuality.PREFERRED;
   }

   public boolean isAcceptableViewSource() {
      // PREFERRED counts as acceptable too.
      return isPreferredViewSource() || viewSourceQuality == ViewSourceQuality.ACCEPTABLE;
   }

   public boolean isBadViewSource() {
      return viewSourceQuality == ViewSourceQuality.UNACCEPTABLE;
   }

   public boolean isWriteMetadata() {
      return writeMetadata;
   }

   public boolean hasMetadata() {
      return !noMetadata;
   }

   public boolean hasNoMetadata() {
      return noMetadata;
   }

   public boolean isViewSourceOrMetadataSource() {
      // Acceptable includes preferred, so this is true for any view other than UNACCEPTABLE, or
      // for readable metadata.
      return isPreferredViewSource() || isAcceptableViewSource() || hasMetadata();
   }

   public boolean isGroup(String groupName) {
      // Prefix match: isGroup("capture") is true for the capture-one group. A type without a group
      // is never in one.
      return this.groupName != null && this.groupName.startsWith(groupName);
   }

   public boolean isImage() {
      return image;
   }

   public boolean isDocument() {
      return document;
   }

   public boolean isData() {
      return data;
   }

   public boolean isOther() {
      return other;
   }

   public boolean isWatermarkable() {
      return watermarkable;
   }


   @Override
   public boolean equals(Object o) {
      // Compares only the type string, ignoring case; flags, extensions and links are not
      // compared. So a throwaway unknown from fromString equals UNKNOWN_MIME_TYPE.
      if (this == o) {
         return true;
      }
      else if (o == null || getClass() != o.getClass()) {
         return false;
      }
      MimeType mimeType = (MimeType) o;
      if (type != null ? !type.equalsIgnoreCase(mimeType.type) : mimeType.type != null) {
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      return type != null ? type.hashCode() : 0;
   }

   /**
    * Check against all known mime-types if it is known to be equal
    *
    * @param contentType the content type to check against
    * @return return true if it is the mime-type or a subtype
    */
   public boolean isEqual(String contentType) {
      // Drops parameters after ';', so 'application/json; charset=utf-8' is compared as
      // application/json.
      contentType = StringUtil.head(contentType,";",true);
      contentType = StringUtil.normalize(contentType);
      // Walks up through the primaries from this type, then down from its child. Because chains
      // are linear, the two walks cover every member, so
      // TEXT_JAVASCRIPT.isEqual("application/json") is true via the child link.
      MimeType mime = this;
      while (mime != null) {
         if (mime.type.equalsIgnoreCase(contentType)) {
            return true;
         }
         mime = mime.primary;
      }
      mime = this.child;
      while (mime != null) {
         if (mime.type.equalsIgnoreCase(contentType)) {
            return true;
         }
         mime = mime.child;
      }
      return false;
   }

   /**
    * Check against all known types if it is a known subtype
    *
    * @param type the type to check it agains
    * @return return true if it is the same subtype
    */
   public boolean isEqual(MimeType type) {
      // Compares by the other type's string through the chain walk above.
      return isEqual(type.getType());
   }

   public boolean isType(String ext) {
      // Checks only the first extension: IMAGE_JPEG.isType("jpg") is true but isType("jpeg") is
      // false. APPLICATION_MSDOT.isType("dot") is false because that shared instance's ext is doc.
      if (this.ext == null) {
         return false;
      }
      return this.ext.equalsIgnoreCase(ext);
   }

   public boolean isMajorType(String majorType) {
      if (majorType == null) {
         return false;
      }
      majorType = majorType.trim().toLowerCase();
      // A plain prefix test, not split at '/': 'image' matches image/png, and so does 'image/p'.
      return this.type.startsWith(majorType);
   }

   @Value
   @Override
   public String toString() {
      return type;
   }

   public static MimeType fromContentType(String contentType) {
      SString input = SString.wrap(contentType).trim().toLower().head(";",1,true);
      // An empty input, or an unregistered one below, yields UNKNOWN_MIME_TYPE, never null.
      if (input.isEmpty()) {
         return UNKNOWN_MIME_TYPE;
      }
      MimeType mimeType = contentTypeMap.get(input.toString());
      if (mimeType == null) {
         mimeType = UNKNOWN_MIME_TYPE;
      }
      // Climbs to the chain root: 'image/jpg' returns IMAGE_JPEG and 'application/json' returns
      // TEXT_JAVASCRIPT.
      while (mimeType.primary != null) {
         mimeType = mimeType.primary;
      }
      return mimeType;
   }

   /**
    * Extract the mimetype from a raw string
    *
    * @param inputStr the string to extract a mimetype from it is either a contentType
    *                 or it has ext appended at the end, text after a ';' is ignored
    * @return return the mimetype, if it isn't found return the unknown type
    */
   @Value
   @NotNull
   public static MimeType fromString(String inputStr) {
      SString input = SString.wrap(inputStr).trim().toLower().head(";",1,true);
      if (input.isEmpty()) {
         return UNKNOWN_MIME_TYPE;
      }
      MimeType mimeType = null;
      // A slash marks either a content type or a path. A missed lookup counts as unknown only when
      // no '.' is present, so 'docs/report.pdf' falls through to the extension step.
      if (input.contains("/")) {
         // check contentType first for speed
         SString contentType = input.head(";",1,true).trim();
         mimeType = contentTypeMap.get(contentType.toString());
         if (mimeType == null && !contentType.contains(".")) {
            mimeType = MimeType.UNKNOWN_MIME_TYPE;
         }
      }
      if (mimeType == null) {
         // make ext the remaining segment
         input = input.tail(".",-1,true).trim();
         // E.g. 'photo.raw' looks up raw, whose first registered type, IMAGE_RAW, is chosen.
         List<MimeType> typeList = extMap.get(input.toString());
         if (typeList != null && typeList.size() > 0) {
            mimeType = typeList.get(0);
         }
         else if (input.contains("/")) {
            mimeType = MimeType.UNKNOWN_MIME_TYPE;
         }
         else {
            // For an unregistered extension, a new unknown instance carries the extension in ext
            // while exts stays empty. It is stored in neither map, so each call creates a new one.
            mimeType = new MimeType(UNKNOWN_TYPE_STRING).unknown();
            mimeType.ext = input.toString();
         }
      }
      /** no primaries are allowed on the end */
      while (mimeType.primary != null) {
         mimeType = mimeType.primary;
      }
      return mimeType;
   }

   /**
    * <li/>text/html; charset=utf-8<br>
    * <li/>multipart/form-data; boundary<br>
    * <br>
    * Will attempt to extract the charSet from the string<br>
    * <br>
    * @param contentType the contentType 
    * @return try to return a charset from it
    */
   public static String extractCharSet(String contentType) {
      return IoUtil.extractCharset(contentType);
   }

   public static Pair<String,String> toNameAndExtension(String filename) {
      // Converts both parts of the SString overload's result back to String.
      Pair<SString,SString> spair = toNameAndExtension(SString.wrap(filename));
      return Pair.newInstance(spair.getFirst().toString(),spair.getSecond().toString());
   }

   /**
    * Extract the extension and the filename, here is a list of examples we use to test
    * for it:
    * <li/>file<br>
    * <li/>file.tar.gz<br>
    * <li/>file.ext<br>
    * <li/>path.ext/file<br>
    * <li/>path.ext/file.doh<br>
    * <br>
    * @param filename the filename to parse around
    * @return return the key and the extension
    */
   public static Pair<SString,SString> toNameAndExtension(SString filename) {
      // get last path segment if it isn't a path
      filename = filename.tail("/",-1,true).trim();
      // Collects the peeled extensions, with later-peeled ones in front; each pass strips one '.'
      // segment from the right of the name.
      SString fullExt = SString.NULL;
      while (true) {
         SString ext = filename.tail(".",-1,false).trim().toLower();
         SString nextFilename = filename.head(".",-1,true).trim();
         if (!ext.isEmpty()) {
            // A bracketed segment is dropped only when another '.' remains before it. In
            // 'shot.nef.[2k].jpg', jpg is taken, [2k] is dropped, then nef is added in front. In
            // 'clip.[2k].mov', the [2k] stays in the name.
            if (ext.startsWith("[") && ext.endsWith("]") && nextFilename.contains(".")) {
               // drop a bracketed segment like: [2k] and process the next level
               filename = filename.head(".",-1,true).trim();
            }
            else if (extMap.containsKey(ext.toString())) {
               // Registered extensions keep being peeled. One already in fullExt isn't added
               // twice, though the name still loses it.
               filename = nextFilename;
               if (!fullExt.contains(ext,".")) {
                  fullExt = ext.append(".",fullExt);
               }
            }
            // if we have an extension which isn't part of our normal listings still accept it, but
            // break out
            else if (fullExt.isEmpty()) {
               // An unregistered extension is accepted only as the outermost one, and peeling
               // continues. 'file.tar.gz' takes gz, then tar is registered and goes in front,
               // leaving the name file. In 'a.b.tar' the unregistered b stops the loop, leaving
               // a.b.
               fullExt = ext;
               filename = nextFilename;
            }
            // in this way, we'll never get a bad extension append unless it is first with no other
            // detected
            else {
               break;
            }
         }
         else {
            break;
         }
      }
      return Pair.newInstance(filename,fullExt);
   }

   public static Collection<MimeType> values() {
      // Returns the map's values view, which includes alias types such as image/jpg but not
      // fromString's throwaway unknowns.
      return contentTypeMap.values();
   }

   public static List<MimeType> valuesOrdered() {
      // A new list sorted by BY_TYPE, separate from the map.
      return contentTypeMap.values().stream().sorted(BY_TYPE).collect(Collectors.toList());
   }

}
