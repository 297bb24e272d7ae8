/*
 * Exercises the imaging code with the real external tools, through a DI context built over a
 * per-test temporary directory. A helper draws a two-colour JPEG and tags it with exiftool, so the
 * tests can check sizes, orientation and pixel layout. One test scales an EXIF-rotated image with
 * both the gm and the vips process builders. Another reads metadata, edits it and round-trips it
 * through a JSON record, and a third checks that ExecProcess enforces its timeout. Each test body
 * runs in its own session, which is released afterwards.
 */
package welmevia.shared.imageman2

import com.thebuzzmedia.exiftool.ExifTool
import welmevia.shared.di.DiSession
import welmevia.shared.di.MutableDiContext
import welmevia.shared.image.ImageInfoMetadata
import welmevia.shared.io.filestore.DirFileStore
import welmevia.shared.io.filestore.FileRef
import welmevia.shared.io.filestore.FileRefLocal
import welmevia.shared.concurrent.TimedOutException
import welmevia.shared.io.ExecProcess
import welmevia.shared.util.Dimensions
import welmevia.shared.util.TimeDelta
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import javax.imageio.ImageIO

/** Runs on Debian's gm, vipsthumbnail and exiftool, found on the PATH (.ci/services/imaging.sh). */
class ImageManTest {
    /**
     * JUnit injects this after the instance is constructed, which is why the context below is
     * lazy: building it eagerly would read dir before it is set.
     */
    @TempDir
    lateinit var dir: File

    // What a program adds around ImageManDiContext: the temp store and the command search path.
    private val context by lazy {
        MutableDiContext(ImageManTest::class.java, "test", ImageManDiContext.build("test")).apply {
            // Temporary outputs go to a directory store rooted in the per-test directory.
            registerInstance(ImageManDiContext.TEMP_FILE_STORE, DirFileStore(dir))
            // PATH is colon-separated and is rewritten with semicolons for this setting; an unset
            // PATH makes this line throw.
            registerInstance(ImageManDiContext.CMD_SEARCH_PATH, System.getenv("PATH").replace(':', ';'))
        }
    }

    /**
     * Runs after every test; since context is lazy, a test that never used it builds it here only
     * to shut it down.
     */
    @AfterEach
    fun shutdown() = context.shutdown()

    /**
     * Hands block a fresh session and passes its result through, releasing the session in finally
     * even when an assertion inside block fails.
     */
    private fun <T> session(block: (DiSession) -> T): T {
        val session = context.newSession("test")
        try {
            return block(session)
        } finally {
            session.release()
        }
    }

    /** A JPEG, left half red and right half blue, with the given exiftool tag arguments written. */
    private fun image(session: DiSession, name: String, width: Int, height: Int, vararg tags: String): FileRefLocal {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run {
            color = Color.RED; fillRect(0, 0, width / 2, height)
            // The right half starts at width / 2 and spans width - width / 2 columns, so an odd
            // width leaves no gap: for 401 that is 200 red and 201 blue columns.
            color = Color.BLUE; fillRect(width / 2, 0, width - width / 2, height)
            dispose()
        }
        val file = File(dir, name)
        ImageIO.write(image, "jpg", file)
        // exiftool gets the tag arguments followed by the path and rewrites the file in place;
        // nothing runs when no tags are given.
        if (tags.isNotEmpty()) session.getInstance(ExifTool::class.java).executeToString(listOf(*tags, file.path))
        return FileRefLocal.fromLocal(file)
    }

    // Colour profiles shift the colours a little, so only which channel leads is checked.
    private fun isRed(rgb: Int) = (rgb shr 16 and 0xff) > (rgb and 0xff) + 100
    /**
     * Both checks unpack the RGB int, with bits 16 to 23 as red and bits 0 to 7 as blue; a channel
     * leads only when it beats the other by more than 100, so red 250 with blue 20 passes isRed.
     */
    private fun isBlue(rgb: Int) = (rgb and 0xff) > (rgb shr 16 and 0xff) + 100

    @Test
    fun `gm and vips scale to a size constraint and turn the image upright by its EXIF orientation`() = session { session ->
        val manipulator = session.getInstance(ImageManipulator::class.java)
        // Stored 400x200, shown turned 90 degrees clockwise: 200x400, red on top.
        val source = manipulator.interrogator.getImageInfo(image(session, "turned.jpg", 400, 200, "-Orientation#=6"))
        assertEquals("JPEG", source.format)
        assertEquals(Dimensions(400, 200), source.dimensions)
        assertEquals(ExifOrientation(6), source.orientation)

        // A lone number gives a square box, here 100x100.
        val box = SizeConstraint.fromString("100").dimensions
        // gm is asked to autorotate explicitly, while vips gets no rotate step, yet both outputs
        // must come out upright; both also strip metadata.
        val outputs = mapOf(
            "gm" to GmConvertProcess(manipulator, source).autorotate().scale(box, ImageScaleQuality.HIGH).stripMetadata().invokeToTemp(),
            "vips" to VipsProcess(manipulator, source).scale(box, ImageScaleQuality.HIGH).stripMetadata().invokeToTemp())
        for ((tool, output) in outputs) {
            // The displayed image is 200x400, and fitting it into 100x100 keeps the 1:2 ratio,
            // giving 50x100.
            assertEquals(Dimensions(50, 100), output.dimensions, tool)
            assertEquals(ExifOrientation.NO_ROTATION, output.orientation, tool)
            // The output object carries what the builder predicts; reading the written file back
            // checks that the tool actually produced it.
            val written = manipulator.interrogator.getImageInfo(output)
            assertEquals(output.dimensions, written.dimensions, tool)
            assertEquals(ExifOrientation.NO_ROTATION, written.orientation, tool)
            val pixels = ImageIO.read(output.file)
            // Turned clockwise, the stored left (red) half becomes the top, so at x 25 the pixel
            // 20 rows down must be red and the one 80 rows down blue.
            assert(isRed(pixels.getRGB(25, 20)) && isBlue(pixels.getRGB(25, 80))) { "$tool: not turned clockwise" }
        }
    }

    @Test
    fun `reads dimensions and metadata of an image and writes changed metadata back`() = session { session ->
        val file = image(session, "tagged.jpg", 320, 240,
            "-IPTC:Keywords=sea", "-IPTC:Keywords=sand", "-XMP:Description=Beach at noon",
            "-EXIF:Artist=Ann Lee", "-EXIF:Copyright=(c) Ann Lee",
            "-EXIF:DateTimeOriginal=2020:05:06 07:08:09", "-EXIF:CreateDate=2020:05:06 07:10:00",
            "-EXIF:FNumber=2.8", "-EXIF:XResolution=72.5",
            "-XMP:HierarchicalSubject=Places|Europe|France", "-XMP:HierarchicalSubject=People|John").file
        // Parses in the JVM's default time zone; the assertions compare the resulting Date
        // instants.
        val dates = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        // Dimensions are read twice, once by the image-info reader and once through exiftool, and
        // both must agree.
        assertEquals(Dimensions(320, 240), ImageInfoMetadata.fromFile(file).dimensions)
        val metadata = ExifToolMetadata.extractMetadata(session.getInstance(ExifTool::class.java), file)
        assertEquals(Dimensions(320, 240), Dimensions(metadata.xSize, metadata.ySize))
        // Keywords merge the two IPTC keywords with the last level of each hierarchical subject,
        // so Places|Europe|France contributes only France.
        assertEquals(setOf("sea", "sand", "France", "John"), metadata.keywords)
        assertEquals("Beach at noon", metadata.caption)
        assertEquals("Ann Lee", metadata.photographer)
        assertEquals("(c) Ann Lee", metadata.copyright)
        assertEquals(dates.parse("2020-05-06 07:08:09"), metadata.dateOriginal)
        assertEquals(dates.parse("2020-05-06 07:10:00"), metadata.dateCreated)
        // The f-number comes back as text, while the resolution comes back as a Double.
        assertEquals("2.8", metadata.fstop)
        assertEquals(72.5, metadata.xResolution)

        // What the code writes back is the metadata record (JSON beside the image), not the image.
        metadata.update(mapOf<Any, Any>(
            ExifTool.MwgTag.KEYWORDS to listOf("dune"),
            ExifTool.MwgTag.DESCRIPTION to "Dunes",
            ExifTool.MwgTag.CREATE_DATE to dates.parse("2021-01-02 00:04:05"),
            "XMP:Headline" to "Dry"))
        // The record is a JSON file next to the image; save writes it, and load reads it into a
        // new metadata object that must not be null.
        val record = FileRef(File(dir, "tagged.json"))
        metadata.save(record)
        val back = ExifToolMetadata.load(record)!!
        // Replacing the keywords keeps the two leaves taken from the hierarchical subjects.
        assertEquals(setOf("dune", "France", "John"), back.keywords)
        assertEquals("Dunes", back.caption)
        assertEquals("Dry", back.headline)
        assertEquals(dates.parse("2021-01-02 00:04:05"), back.dateCreated)
        // The create date is kept in exiftool's colon-separated text form under a lowercase exif:
        // key.
        assertEquals("2021:01:02 00:04:05", back.extractMapByKeyPrefix("exif:CreateDate")["exif:CreateDate"])
        // Fields not touched by the update survive the round trip.
        assertEquals("Ann Lee", back.photographer)
    }

    @Test
    fun `a process still running at its timeout is stopped and reported as timed out`() {
        // sleep 5 would run for five seconds, so the 300 ms timeout has to cut it short.
        val process = ExecProcess("sleep", "5").apply { setTimeout(TimeDelta.mills(300)) }
        val started = System.currentTimeMillis()
        assertThrows<TimedOutException> { process.invoke() }
        // Staying under 4000 ms shows the process was stopped rather than waited out, while
        // leaving slack above 300 ms for process startup.
        assertTrue(System.currentTimeMillis() - started < 4000)
    }
}
