/*
 * Checks that VideoFileLocal reports its file and extension, and that ViewerSpec writes a video or
 * image spec as text and parses it back. The test also checks how the quality label is chosen from
 * the height.
 */
package welmevia.shared.video

import welmevia.shared.imageman2.VideoFileLocal
import welmevia.shared.io.filestore.FileRefLocal
import welmevia.shared.util.Dimensions
import welmevia.shared.util.TimeDelta
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The video classes call no program: they read the file's extension and the viewer spec text. */
class VideoFileTest {
    @Test
    fun `a video file's info travels as a viewer spec and reads back`(@TempDir dir: File) {
        val file = File(dir, "clip.MP4").apply { writeBytes(ByteArray(64)) }
        val video = VideoFileLocal(FileRefLocal.fromLocal(file), VideoInfo(Dimensions(1920, 1080), TimeDelta.seconds(90), "h264"))
        // ext keeps the case of the file name, so "MP4" here.
        assertEquals("MP4", video.ext)
        assertEquals(file, video.file)

        val text = ViewerSpec.Video(video.info).toString()
        val spec = ViewerSpec.fromString(text) as ViewerSpec.Video
        // The parsed spec equals one built from dimensions and length alone, so the "h264" codec
        // is not part of the spec's text.
        assertEquals(ViewerSpec.Video(Dimensions(1920, 1080), TimeDelta.seconds(90)), spec)
        assertEquals(TimeDelta.seconds(90), spec.length)
        assertEquals(text, spec.toString())
        // Heights of 719, 720 and 1081 give SD, HD and UHD, so 720 is already HD and 1081 already
        // UHD.
        assertEquals(listOf("SD", "HD", "UHD"), listOf(719, 720, 1081).map { ViewerSpec.Video(Dimensions(100, it), TimeDelta.seconds(1)).typeId })
        // "image:10x20" parses as an Image spec of 10 by 20.
        assertEquals(ViewerSpec.Image(Dimensions(10, 20)), ViewerSpec.fromString("image:10x20"))
    }
}
