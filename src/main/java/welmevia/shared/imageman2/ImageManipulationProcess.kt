/*
 * Base for fluent builders that run an external image command: subclasses gather arguments in
 * args, supply their command and self, and implement the invoke variants that write to a temp file
 * or a given output. The generic T and the self property let usage, usageWithUuid and
 * withErrorCapture return the concrete subclass, so settings chain before invoke. Each instance
 * holds its own usage tag, error-capture flag and errorOutput reference.
 */
package welmevia.shared.imageman2

import welmevia.shared.collection.ValueRef
import welmevia.shared.io.ExecProcessException
import welmevia.shared.io.MimeType
import welmevia.shared.io.filestore.FileLocal
import welmevia.shared.io.filestore.FileRef
import welmevia.shared.ioext.fileObj
import welmevia.shared.transform.TransformException
import welmevia.shared.util.FileUtil
import welmevia.shared.util.StringUtil
import java.io.IOException
import java.util.LinkedList

abstract class ImageManipulationProcess<T: ImageManipulationProcess<T>>(private val imageManipulator: ImageManipulator, open val source: ImageFileLocal) {
    /**
     * Starts from a fresh StringUtil.uuid() per instance until usage() or usageWithUuid() replaces
     * it.
     */
    protected var usage: String = StringUtil.uuid()
    protected var captureError = false
    val args = LinkedList<String>()
    val errorOutput = ValueRef<String>()

    /**
     * Subclasses return themselves here so the fluent setters keep the concrete type T.
     */
    protected abstract val self: T
    protected abstract val command: CmdLocator

    @Throws(IOException::class)
    abstract fun invokeToTemp(type: MimeType = MimeType.IMAGE_JPEG): ImageFileLocal
    @Throws(IOException::class)
    abstract fun invoke(output: FileRef, type: MimeType = MimeType.IMAGE_JPEG): ImageFileLocal
    @Throws(IOException::class)
    abstract fun invoke(output: FileLocal, type: MimeType = MimeType.IMAGE_JPEG): ImageFileLocal
    @Throws(IOException::class)
    abstract fun invoke(format: String, output: FileLocal, type: MimeType): ImageFileLocal

    fun usage(usage: String): T {
        this.usage = usage
        return self
    }

    fun usageWithUuid(usage: String): T {
        this.usage = ImageManipulator.usageWithUuid(usage)
        return self
    }

    fun withErrorCapture(): T = self.also {
        captureError = true
    }

    /**
     * Does nothing when the expected output exists. Otherwise it renames the "-0" copy to the
     * expected name, then deletes "-1", "-2" and so on, stopping at the first missing one or after
     * 10000. It throws IOException if no "-0" copy exists or the rename fails.
     */
    protected fun FileLocal.removeLayeredCopies(label: String) {
        if(!this.fileObj.exists()) {
            // Check if copies were created
            val out0 = FileUtil.appendToNameBeforeExt(this.fileObj, "-0")
            if(out0.exists()) {
                val renamed = out0.renameTo(this.fileObj)
                if(!renamed) throw IOException("$label, could not move output file, $out0")
                // Delete the other copies
                for(i in 1..10000) {
                    val next = FileUtil.appendToNameBeforeExt(this.fileObj, "-$i")
                    if(!next.exists()) break
                    next.delete()
                }
            } else {
                throw IOException("$label, no output file created")
            }
        }
    }

    /**
     * Every branch throws, so this never returns: process, interruption and transform failures are
     * wrapped in IOException, and any other exception is rethrown unchanged.
     */
    @Throws(IOException::class)
    protected fun rethrowException(ex: Exception): Exception = when(ex) {
            is ExecProcessException -> throw IOException(ex)
            is InterruptedException -> throw IOException(ex)
            is TransformException -> throw IOException(ex)
            else -> throw ex
    }
}
