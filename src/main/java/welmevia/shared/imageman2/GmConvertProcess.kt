/*
 * Builds a GraphicsMagick convert command line step by step and runs it once to produce an image
 * file. The constructor seeds the argument list with the command, an RGB colorspace and the input
 * specification. The chained methods then append options in the order they are called. Along the
 * way they update the expected output dimensions and orientation. invoke appends the output
 * specification, runs the process with its own scratch directory and returns an ImageFileLocal
 * that carries those tracked values rather than values read back from the file.
 */
package welmevia.shared.imageman2

import welmevia.shared.io.ExecProcess
import welmevia.shared.io.MimeType
import welmevia.shared.io.filestore.DirFileStore
import welmevia.shared.io.filestore.FileLocal
import welmevia.shared.io.filestore.FileRef
import welmevia.shared.io.filestore.FileRefLocal
import welmevia.shared.io.filestore.FileStoreUtil
import welmevia.shared.ioext.filename
import welmevia.shared.ioext.fullPath
import welmevia.shared.util.Dimensions

class GmConvertProcess(private val imageManipulator: ImageManipulator,
                       override val source: ImageFileLocal
    ): ImageScaleProcess<GmConvertProcess> (
        imageManipulator, source
) {


    //reusing of process is NOT supported
    //create again if it was already used
    override val self: GmConvertProcess get() {
        return this
    }

    /**
     * The command parts come from the shared ImageCommands and are the first entries that init
     * puts into args.
     */
    override val command get() = imageManipulator.commands.cmdGmConvert


    /**
     * invoke reads these two flags together and adds a default unsharp only when a resize was
     * queued and no explicit unsharp was.
     */
    private var isUnsharpend = false
    private var isScaled = false
    /**
     * Expected size after all queued operations, starting from the source; scale, crop and the
     * bounding-box helpers compute from it, and invoke returns it.
     */
    private var dimensions = source.dimensions
    private var orientation = source.orientation

    init {
        args.addAll(command.get())
        args.addAll(listOf("-colorspace", "RGB"))
        // The format is upper-cased only for this comparison; the original casing is still used as
        // the input prefix.
        when (source.format.uppercase()) {
            "PSD" -> {
                // For PSD, -flatten comes after the input so the layers are merged into a single
                // image.
                args.add("${source.format}:${source.fullPath}")
                args.add("-flatten")
            }
            "PDF" -> {
                // -density is placed before the input so it governs how the PDF is rasterized; the
                // [0] suffix selects only the first page.
                args.addAll(listOf("-density", "300"))
                args.addAll(listOf("-scale", "1800x1800"))
                args.add("${source.format}:${source.fullPath}[0]")
            }
            else -> {
                args.add("${source.format}:${source.fullPath}")
            }
        }
    }

    fun rotate(orientation: ExifOrientation): GmConvertProcess{
        this.orientation = orientation
        // The swap is decided against the source orientation, so a 4000x3000 source whose new
        // orientation swaps axes is tracked as 3000x4000.
        if( source.orientation.isChangeSwapping(this.orientation) ){
            dimensions = dimensions.swap()
        }
        this.args.addAll(orientation.toConvertArgs())
        return this
    }

    fun rotateOpposite(orientation: ExifOrientation): GmConvertProcess{
        this.orientation = orientation
        if( source.orientation.isChangeSwapping(this.orientation) ){
            dimensions = dimensions.swap()
        }
        this.args.addAll(orientation.toOppositeArgs())
        return this
    }

    override fun autorotate(): GmConvertProcess{
        // -auto-orient applies the stored EXIF rotation, so the result is recorded as unrotated.
        this.orientation = ExifOrientation.NO_ROTATION
        if( source.orientation.isChangeSwapping(this.orientation ) ){
            dimensions = dimensions.swap()
        }
        this.args.add("-auto-orient")
        return this
    }

    fun scaleToMax(max: Int, quality: ImageScaleQuality): GmConvertProcess{
        // This overload, like the Int one below it, permits enlarging and never fills.
        return scaleToBoundingBox(max = Dimensions(max,max), quality = quality)
    }

    fun scaleToMax(max: Int, quality: Int): GmConvertProcess{
        return scaleToBoundingBox(
            max = Dimensions(max, max),
            fillMode = false, allowIncrease = true,
            quality = quality)
    }

    fun scaleToMax(max: Int, quality: Int,
                   fillMode: Boolean,
                   allowIncrease: Boolean): GmConvertProcess{
        return scaleToBoundingBox(
            max = Dimensions(max, max),
            fillMode = fillMode, allowIncrease = allowIncrease,
            quality = quality)
    }

    fun scaleToBoundingBox(max: Dimensions, quality: ImageScaleQuality): GmConvertProcess{
        return scaleToBoundingBox(max = max, quality = quality.value,
            allowIncrease = true, fillMode = false)

    }

    /**
     * Unlike the convenience overloads above, the defaults here forbid enlarging.
     */
    fun scaleToBoundingBox(max: Dimensions,
                           quality: Int,
                           fillMode: Boolean = false,
                           allowIncrease: Boolean = false): GmConvertProcess{
        val dims = dimensions.scaleToBoundingBox(max,
            fillMode, allowIncrease
        )
        return scale(dims, quality = quality)
    }

    override fun scaleToPercentage(percentage: Int, quality: ImageScaleQuality): GmConvertProcess {
        return scaleToPercentage(percentage, quality.value)
    }

    override fun scaleToPercentage(percentage: Int, quality: Int): GmConvertProcess{
        val dims = dimensions.scaleToPercentage(percentage)
        return scale(dims, quality)
    }

    fun scaleAndCrop(dims: Dimensions, quality: ImageScaleQuality): GmConvertProcess{
        return scaleAndCrop(dims, quality.value)
    }

    fun scaleAndCrop(dims: Dimensions, quality: Int): GmConvertProcess{
        // Scaling runs first so that the crop applies to the resized image; the tracked size ends
        // up as the crop size.
        scale(dims, quality)
        crop(dims)
        return this
    }

    override fun scale(dims: Dimensions, quality: ImageScaleQuality): GmConvertProcess{
        return scale(dims, quality.value)
    }

    override fun scale(dims: Dimensions, quality: Int): GmConvertProcess{
        // The quality option is appended even when no resize follows.
        adjustQuality(quality)
        // A resize is queued only when the current tracked size exceeds the box, so an 800x600
        // image with a 1000x1000 box gets no -resize and isScaled stays false.
        if( dimensions.exceedsBoundingBox(dims) ) {
            dimensions = dimensions.scaleToBoundingBox(dims)
            args.add("-resize")
            // The !! makes a Dimensions without a width or height throw here.
            args.add("${dimensions.width!!}x${dimensions.height!!}")
            isScaled = true
        }

        return this
    }

    fun adjustQuality(quality: ImageScaleQuality): GmConvertProcess{
        return adjustQuality(quality.value)
    }

    fun adjustQuality(quality: Int): GmConvertProcess {
        // Each valid call appends another -quality pair, so repeated calls leave several in args.
        if( quality < 1 || quality > 100){
            throw IllegalArgumentException("Quality $quality is out or range: 1..100")
        }
        args.add("-quality")
        args.add(quality.toString())
        return this
    }

    fun crop(maxDim: Int): GmConvertProcess {
        val rect = dimensions.computeCropBounds(maxDim, true )
        return crop(rect)
    }

    fun crop(cropBox: Dimensions): GmConvertProcess {
        val rect = cropBox.toRectangle()
        return crop(rect)
    }

    fun crop(cropBox: Rectangle): GmConvertProcess {
        args.add("-crop")
        // Geometry is WxH+X+Y; the tracked dimensions then take the crop box's width and height.
        args.add("${cropBox.width}x${cropBox.height}+${cropBox.x}+${cropBox.y}")
        cropBox.translateToZero().run{
            this@GmConvertProcess.dimensions = Dimensions(width ,height)
        }
        return this
    }

    fun unsharpenDefault(): GmConvertProcess{
        // invoke also applies these values automatically after a resize.
        return unsharpen(
            radius = 0.5f, sigma = 0.5f,
            amount = 0.5f, threshold = 0.0f
        )
    }

    fun unsharpen(
        radius: Float, sigma: Float,
        amount: Float, threshold: Float
    ): GmConvertProcess {
        isUnsharpend = true
        args.add("-unsharp")
        // Two decimals each, so the defaults render as 0.50x0.50+0.50+0.00.
        args.add(String.format("%.2fx%.2f+%.2f+%.2f",
            radius, sigma,
            amount, threshold)
        )
        return this
    }

    override fun stripMetadata(): GmConvertProcess{
        // Stripping profiles removes the EXIF orientation, so the tracked orientation is reset;
        // the configured colour profile is applied before +profile clears the embedded ones.
        this.orientation = ExifOrientation.NO_ROTATION
        this.args.add("-profile")
        this.args.add(imageManipulator.colorProfileLocation)
        this.args.add("+profile")
        this.args.add("\"*\"")
        return this
    }

    override fun invokeToTemp(type: MimeType): ImageFileLocal {
        val temp = FileStoreUtil.createNewUnique(imageManipulator.tempStore,
            "ImageProcess.${type.ext()}"
        )
        // Registered with the manipulator's closables, so the temp file lives until those are
        // closed, and is deleted then.
        val file = FileRefLocal.fromLocal(temp).deleteOnClose().addTo(imageManipulator.closables)
        return invoke(file, type)
    }

    override fun invoke(output: FileRef, type: MimeType): ImageFileLocal {
        // The FileRef is backed by a local file in tempStore that flushes when closed; that close
        // comes through the manipulator's closables.
        return invoke(
            format = type.ext(),
            output = FileRefLocal(imageManipulator.tempStore, output)
                .forceFlushOnClose().addTo(imageManipulator.closables),
            type
        )
    }

    override fun invoke(output: FileLocal, type: MimeType): ImageFileLocal {
        return invoke(
            format = type.ext(),
            output = output, type
        )
    }

    override fun invoke(format: String, output: FileLocal, type: MimeType): ImageFileLocal {
        // This is checked before the output spec is appended, because options have to precede the
        // output.
        if( isScaled && !isUnsharpend ){
            unsharpenDefault()
        }
        args.add("$format:${output.fullPath}")

        // Each run gets a fresh scratch directory, passed in MAGICK_TMPDIR and removed in finally,
        // even when execution fails.
        val tempStore = DirFileStore.newTemp(
            imageManipulator.tempStore,
            "imageman-$usage"
        )
        try {
            ExecProcess(args).run{
                prependCmdPathToPath()
                setCaptureError(true)
                setCaptureOutput(false)
                setEnv("MAGICK_TMPDIR", tempStore.path)
                exec(0, 1)
                // Standard error is always captured but is copied to errorOutput only when the
                // process is configured to want it.
                if( this@GmConvertProcess.captureError ) {
                    this@GmConvertProcess.errorOutput.setValue(getCapturedErrorString())
                }
            }

            output.removeLayeredCopies("Convert(${source.filename}->${output.filename})")
        } catch(ex: Exception){
            // Every failure, including a failing exec, is passed through rethrowException before
            // it propagates.
            throw rethrowException(ex)
        } finally {
            tempStore.removeAll()
        }

        // The format, dimensions and orientation come from the tracked state and the requested
        // type, not from inspecting the written file.
        return ImageFileLocal(output, format, dimensions, orientation)
    }


}
