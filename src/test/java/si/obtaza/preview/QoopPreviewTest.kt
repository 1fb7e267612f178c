/*
 * Checks QoopPreview as JavaScript calls it: preview opens a picture or video in MediaActivity and
 * anything else with ACTION_VIEW through the FileProvider, or rejects with an error code; listen,
 * write, end and stop run a TCP server on a port. Each test gets a new AppContext whose onEvent
 * queues the module's events for event() to wait on, and destroy runs the module's OnDestroy after
 * each test. callAsync waits for the promise to settle, so a test reads the result right away.
 */
package si.obtaza.preview

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import androidx.core.content.FileProvider
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** QoopPreview as the app's JavaScript calls it, through the Expo runtime that loads expo-module.config.json. */
@RunWith(RobolectricTestRunner::class)
class QoopPreviewTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * A blocking queue, so event() can wait for events that come while the test runs.
   */
  private val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>?>>()
  private val js = AppContext(app).load().also { it.onEvent = { _, name, body -> events.add(name to body) } }

  @Before
  fun freshFolders() {
    // FileProvider keeps the folders it serves for the life of the process; Robolectric gives each test new ones.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }

  @After
  fun destroy() = js.destroy()

  /**
   * The code is null when the promise resolved and the rejection's code otherwise.
   */
  private fun preview(src: String, name: String = "x") = js.callAsync("QoopPreview", "preview", src, name)

  private fun file(name: String, bytes: ByteArray = "hello".toByteArray()) = File(app.filesDir, name).apply { writeBytes(bytes) }

  /**
   * Takes the oldest activity start from Robolectric's queue.
   */
  private fun opened() = shadowOf(app).nextStartedActivity

  /** Android starting the viewer that preview asked for: the activity and the view it shows. */
  private fun viewer(): Pair<MediaActivity, View> {
    // Starts MediaActivity with the intent preview sent; setup runs onCreate, which builds the
    // view.
    val viewer = Robolectric.buildActivity(MediaActivity::class.java, opened()).setup().get()
    // The first child of content is the view that MediaActivity set.
    return viewer to viewer.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
  }

  /**
   * The port goes as a double, as JavaScript numbers do.
   */
  private fun listen(port: Int) = js.callAsync("QoopPreview", "listen", port.toDouble())

  /**
   * Waits up to 10 seconds; the !! fails the test if no event came.
   */
  private fun event(): Pair<String, Map<String, Any?>?> = events.poll(10, TimeUnit.SECONDS)!!

  /**
   * Port 0 lets the system pick; the socket closes at once so listen can take the port.
   */
  private fun freePort() = ServerSocket(0).use { it.localPort }

  @Test
  fun pictureOpensInTheMediaViewer() {
    val png = File(app.filesDir, "cat.png")
    // A real 4 by 4 PNG, so ImageDecoder has something to decode.
    png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    assertNull(preview(png.path, "Cat").code)
    val (viewer, picture) = viewer()
    assertEquals("Cat", viewer.title)
    assertNotNull((picture as ImageView).drawable)
  }

  @Test
  fun videoPlaysInTheMediaViewer() {
    // The file holds only hello; VideoView is given its path, which the test reads back without
    // playing it.
    val mp4 = file("clip.mp4")
    preview("file://${mp4.path}", "Clip")
    val (viewer, video) = viewer()
    assertEquals(mp4.path, shadowOf(video as VideoView).videoPath)
    assertEquals("Clip", viewer.title)
  }

  @Test
  fun sourceOpensAsATextCopyThroughTheFileProvider() {
    file("main.kt", "fun main() {}".toByteArray())
    preview(File(app.filesDir, "main.kt").path)
    val view = opened()
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("text/plain", view.type)
    // The copy is the file's name with .txt added, served from the files folder.
    assertEquals(Uri.parse("content://si.obtaza.mobile.FileSystemFileProvider/files/main.kt.txt"), view.data)
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    assertEquals("fun main() {}", File(app.filesDir, "main.kt.txt").readText())
  }

  @Test
  fun otherFilesOpenByTypeOrAsTextWhenTheyLookLikeText() {
    preview(file("a.pdf").path)
    assertEquals("application/pdf", opened().type)
    // An unknown extension with text-like bytes opens as text; bytes with a zero open as any type.
    preview(file("notes.qoop").path)
    assertEquals("text/plain", opened().type)
    preview(file("blob.qoop", byteArrayOf(1, 0, 2)).path)
    assertEquals("*/*", opened().type)
  }

  @Test
  fun previewErrors() {
    assertEquals("ERR_GONE", preview(File(app.filesDir, "missing.pdf").path).code)
    val outside = File.createTempFile("outside", ".pdf").apply { deleteOnExit() }
    // A file outside the app's files folder.
    assertEquals("ERR_OUTSIDE", preview(outside.path).code)
    // Robolectric now fails an activity start that nothing can handle.
    shadowOf(app).checkActivities(true)
    assertEquals("ERR_NO_APP", preview(file("a.pdf").path).code)
    // With no context, the module rejects with ERR_CLOSING.
    val closing = AppContext(null).load().callAsync("QoopPreview", "preview", file("b.pdf").path, "b")
    assertEquals("ERR_CLOSING", closing.code)
  }

  @Test
  fun listenServesConnectionsInOrder() {
    val port = freePort()
    listen(port)
    // Connecting sends open with the connection's id, which later calls and events use.
    Socket("127.0.0.1", port).use { client ->
      val (open, body) = event()
      assertEquals("open", open)
      val conn = body!!["conn"]
      client.getOutputStream().write("hi".toByteArray())
      // Received bytes arrive as Base64 without line breaks.
      assertEquals("data" to mapOf("conn" to conn, "data" to Base64.encodeToString("hi".toByteArray(), Base64.NO_WRAP)), event())
      // The numbers reach the client as bytes 1, 2 and 3.
      js.call("QoopPreview", "write", conn, listOf(1.0, 2.0, 3.0))
      js.call("QoopPreview", "end", conn)
      // readBytes returns only once the server side is closed, which end does.
      assertArrayEquals(byteArrayOf(1, 2, 3), client.getInputStream().readBytes())
      // Ending the connection sends close.
      assertEquals("close" to mapOf("conn" to conn), event())
    }
  }

  @Test
  fun busyPortIsRejected() {
    // listen rejects with ERR_BUSY while another socket holds the port.
    ServerSocket(freePort()).use { taken ->
      assertEquals("ERR_BUSY", listen(taken.localPort).code)
    }
  }

  /**
   * The second listen closes the first server, so connecting to its port throws.
   */
  @Test(expected = IOException::class)
  fun newListenReplacesTheOldServer() {
    val old = freePort()
    listen(old)
    listen(freePort())
    Socket("127.0.0.1", old).close()
  }

  @Test
  fun stopClosesTheServerAndItsConnections() {
    val port = freePort()
    listen(port)
    Socket("127.0.0.1", port).use { client ->
      event()
      js.call("QoopPreview", "stop")
      // -1 means the server closed the connection.
      assertEquals(-1, client.getInputStream().read())
    }
  }
}
