/*
 * Reads an image's format, size and EXIF orientation: runs an identify command chosen by MIME
 * type, parses its "format;WxH" output, then asks ExifTool for the orientation tag and bundles all
 * three into an ImageFileLocal.
 */
package welmevia.shared.imageman2

import com.thebuzzmedia.exiftool.ExifTool
import welmevia.shared.io.ExecProcess
import welmevia.shared.io.MimeType
import welmevia.shared.io.filestore.FileLocal
import welmevia.shared.ioext.fullPath
import welmevia.shared.ioext.mimeType
import welmevia.shared.string.extensions.head
import welmevia.shared.string.extensions.tail
import welmevia.shared.util.Dimensions
import welmevia.shared.util.TimeDelta
import java.io.IOException

class DefaultImageInterrogator(
    private val processTimeout: TimeDelta,
    private val exifTool: ExifTool,
    private val commands: ImageCommands)
    : ImageInterrogator
{
    override fun getImageInfo(file: FileLocal): ImageFileLocal
    {
        val idCmd = getIdentifyCmd(file.mimeType).get()

        // "[0]" restricts identify to the first frame/page
        val proc = ExecProcess(*idCmd)
            .arg("-format").arg("%m;%wx%h")
            .arg(file.fullPath + "[0]")
        proc.prependCmdPathToPath()

        proc.setCaptureError(true)
        proc.setCaptureOutput(true)
        proc.setTimeout(processTimeout)
        proc.exec()
        val result = proc.capturedOutputString

        // With output such as "JPEG;640x480", the split at ";" gives "JPEG" and "640x480"; an
        // unparsable size part makes fromString return null and raises IOException.
        val fmt = result.head(";", 1)
        val dimInfo = result.tail(";", 1)
        val dims = Rectangle.fromString(dimInfo) ?: throw IOException("Identify unable to get Dimensions from image ${file.fullPath}, output was \"$result\"")

        // Numeric output returns the tag as a digit string that fromInput maps directly; a missing
        // tag gives null and so no rotation.
        val rot = ExifOrientation.fromInput(exifTool.readMetadata(
            exifTool.readOptions.withNumericOutput(true),
            file.file,
            ExifTool.Tag.ORIENTATION).get(ExifTool.Tag.ORIENTATION))

        return ImageFileLocal(file,
            fmt,
            Dimensions(dims),
            rot)
    }

    // HEIC files use the ImageMagick identify locator; every other type uses the default identify.
    private fun getIdentifyCmd(mimeType: MimeType): CmdLocator
        = when (mimeType)
        {
            MimeType.IMAGE_HEIC -> commands.cmdImageMagickIdentify
            else -> commands.cmdIdentify
        }
}
