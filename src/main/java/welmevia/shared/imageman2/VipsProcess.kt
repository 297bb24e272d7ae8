/*
 * Builds a vipsthumbnail command line step by step and runs it to write a scaled image. The
 * constructor seeds args with the command, and the scale, quality and metadata calls append
 * switches and collect output options in vipsOptions. Meanwhile dimensions and orientation track
 * what the result will be. Invoking appends the source path and an -o target carrying the joined
 * options, runs the process with its own temp dir, and returns an ImageFileLocal built from the
 * tracked values, so all configuration calls must come before invoke.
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

class VipsProcess(
    private val imageManipulator: ImageManipulator,
    override val source: ImageFileLocal
) :
    ImageScaleProcess<VipsProcess>(
        imageManipulator, source
    ) {

    override val self = this

    override val command = imageManipulator.commands.cmdVipsThumbnail
    /**
     * Joined with commas into the bracket suffix of the -o target, so adjustQuality(80) then
     * stripMetadata() gives out.jpg[optimize_coding,Q=80,strip].
     */
    private var vipsOptions = mutableListOf(
        "optimize_coding"
    )
    private var isUnsharpend = false
    private var isScaled = false
    // vipsthumbnail always turns the image upright by its EXIF orientation (and resets the tag)
    // before it fits --size, so sizes are tracked upright.
    private var dimensions = if (source.orientation.isAxisSwap()) source.dimensions.swap() else source.dimensions
    private var orientation = ExifOrientation.NO_ROTATION

    init {
        // args is inherited; every later switch, the source path and -o are appended after the
        // command.
        args.addAll(command.get())
    }

    override fun scaleToPercentage(
        percentage: Int,
        quality: ImageScaleQuality
    ) =
        scaleToPercentage(percentage, quality.value)

    override fun scaleToPercentage(
        percentage: Int,
        quality: Int
    ): VipsProcess {
        // Percentages apply to the upright tracked size, not the stored source size.
        val dims = dimensions.scaleToPercentage(percentage)
        return scale(dims, quality)
    }

    override fun scale(
        dims: Dimensions,
        quality: ImageScaleQuality
    ) = scale(dims, quality.value)

    override fun scale(dims: Dimensions, quality: Int): VipsProcess {
        adjustQuality(quality)
        // Only shrinks: if the tracked size already fits dims, it is kept, yet --size is still
        // appended with it, so the recorded size always matches the last --size sent.
        if (dimensions.exceedsBoundingBox(dims)) {
            dimensions = dimensions.scaleToBoundingBox(dims)
            isScaled = true
        }
        args.addAll(arrayOf("--size", dimensions.toString()))
        return this
    }

    /**
     * Orientation stays reset: the pixels are turned upright (--rotate is the older vipsthumbnail
     * switch for that) before the metadata is stripped.
     */
    override fun stripMetadata(): VipsProcess {
        orientation = ExifOrientation.NO_ROTATION
        args.addAll(arrayOf("--rotate", "--eprofile", imageManipulator.colorProfileLocation))
        vipsOptions.add("strip")
        return this
    }

    /**
     * No switch is needed, since each run already turns the pixels upright.
     */
    override fun autorotate() = this

    fun adjustQuality(quality: Int): VipsProcess {
        // Checked before anything is appended, so a rejected value leaves vipsOptions unchanged.
        if (quality !in 1..100)
            throw IllegalArgumentException("Quality $quality is out or range: 1..100")

        vipsOptions.add("Q=$quality")
        return this
    }


    /**
     * The local copy is added to imageManipulator.closables so it is closed along with them.
     */
    override operator fun invoke(output: FileRef, type: MimeType) =
        invoke(
            FileRefLocal(imageManipulator.tempStore, output).forceFlushOnClose()
                .addTo(imageManipulator.closables),
            type
        )

    /**
     * The format recorded on the result defaults to the MIME type's extension.
     */
    override operator fun invoke(output: FileLocal, type: MimeType) =
        invoke(type.ext(), output, type)

    override operator fun invoke(
        format: String,
        output: FileLocal,
        type: MimeType
    ): ImageFileLocal {
        args.add(source.fullPath)
        // Each run gets a fresh temp directory, handed to vips through VIPS_TMPDIR and removed in
        // finally whether the run succeeds or throws.
        val vipsTempStore = DirFileStore.newTemp(imageManipulator.tempStore, "vipsthumnail-$usage")
        args.addAll(arrayOf("-o", "${output.fullPath}[${vipsOptions.joinToString(",")}]"))
        return try {
            val process = ExecProcess(args)
            process.prependCmdPathToPath()
            process.setCaptureError(true)
            process.setCaptureOutput(false)
            process.setEnv("VIPS_TMPDIR",vipsTempStore.path)
            process.exec(0, 1)
            // Stderr is copied into errorOutput only when captureError asks for it.
            if(captureError)
                errorOutput.setValue(process.capturedErrorString)
            output.removeLayeredCopies("VipsProcess(${source.filename}->${output.filename})")
            ImageFileLocal(output, format, dimensions, orientation)
        } catch (ex: Exception) {
            throw rethrowException(ex)
        } finally {
            vipsTempStore.removeAll()
        }

    }

    /**
     * The unique temp file is deleted on close and registered with closables, so the returned
     * image lasts only until they are closed.
     */
    override fun invokeToTemp(type: MimeType): ImageFileLocal {
        val temp =
            FileStoreUtil.createNewUnique(
                imageManipulator.tempStore, "VipsProcess.${type.ext()}"
            )
        val local = FileRefLocal.fromLocal(temp).deleteOnClose()
            .addTo(imageManipulator.closables)
        return invoke(local, type)
    }
}
