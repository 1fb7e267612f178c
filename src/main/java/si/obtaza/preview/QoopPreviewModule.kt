package si.obtaza.preview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class QoopPreviewModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("QoopPreview")
    Events("open", "data", "close")

    AsyncFunction("preview") { src: String, name: String, promise: Promise ->
      val ctx = appContext.reactContext ?: return@AsyncFunction promise.reject("ERR_CLOSING", "The app is closing", null)
      // A file URI with no path becomes an empty path, which fails the isFile check below.
      val path = if (src.startsWith("file:")) Uri.parse(src).path ?: "" else src
      val file = File(path)
      if (!file.isFile) return@AsyncFunction promise.reject("ERR_GONE", "The file is gone", null)

      // Source files are sent as a .txt copy next to the original so they open as plain text.
      var send = file
      val source = file.extension.lowercase() in SOURCE
      if (source) {
        val txt = File(file.parentFile, "${file.name}.txt")
        try {
          // Overwriting keeps the copy in step with the current source.
          file.copyTo(txt, overwrite = true)
        } catch (e: IOException) {
          return@AsyncFunction promise.reject("ERR_GONE", "The file is gone", e)
        }
        send = txt
      }
      // Unknown extensions fall back to text/plain when the content looks like text, else */*.
      val mime = if (source) "text/plain"
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
          ?: if (looksLikeText(file)) "text/plain" else "*/*"

      val activity = appContext.currentActivity
      val ext = file.extension.lowercase()
      // Pictures and video open in the app's own media viewer.
      if (Build.VERSION.SDK_INT >= 28 && (ext in VIDEOS || ext in PICTURES)) {
        val view = Intent(ctx, MediaActivity::class.java)
          .putExtra("path", file.path)
          .putExtra("title", name)
          .putExtra("video", ext in VIDEOS)
        // Starting an activity from a non-activity context needs a new task.
        if (activity == null) view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        (activity ?: ctx).startActivity(view)
        promise.resolve(null)
        return@AsyncFunction
      }
      // The file provider refuses paths outside the folders it serves.
      val uri = try {
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.FileSystemFileProvider", send)
      } catch (e: IllegalArgumentException) {
        promise.reject("ERR_OUTSIDE", "The file is outside the app folders", e)
        return@AsyncFunction
      }

      // The read grant lets the receiving app open the content URI.
      val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      if (activity == null) view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        (activity ?: ctx).startActivity(view)
        promise.resolve(null)
      } catch (e: ActivityNotFoundException) {
        promise.reject("ERR_NO_APP", "No app on this phone opens this file", e)
      }
    }

    // Listens on the loopback interface only; a new call replaces the previous server.
    AsyncFunction("listen") { port: Int ->
      stopAll()
      val s = try {
        ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
      } catch (e: IOException) {
        throw CodedException("ERR_BUSY", "Port $port is busy", e)
      }
      server = s
      thread(isDaemon = true, name = "qoop-preview-accept") {
        while (!s.isClosed) {
          val sock = try {
            s.accept()
          } catch (_: IOException) {
            break
          }
          // A server that has been replaced closes what it still accepts and stops.
          if (server !== s) {
            try { sock.close() } catch (_: IOException) {}
            break
          }
          // Connection ids start at 1 and are not reused while the module lives.
          val id = nextConn.getAndIncrement()
          val c = Conn(sock).also { conns[id] = it }
          sendEvent("open", mapOf("conn" to id))
          thread(isDaemon = true, name = "qoop-preview-read") { read(id, c) }
        }
      }
      // Returning Unit resolves the call with no value.
      Unit
    }

    Function("write") { conn: Int, data: ByteArray ->
      val c = conns[conn] ?: return@Function
      later(c) {
        try { c.socket.getOutputStream().write(data) } catch (_: IOException) { drop(conn) }
      }
    }

    Function("end") { conn: Int ->
      val c = conns[conn] ?: return@Function
      later(c) { drop(conn) }
    }

    Function("stop") { stopAll() }

    // Closes the server and all connections when the module is destroyed.
    OnDestroy { stopAll() }
  }

  @Volatile
  var server: ServerSocket? = null
  val conns = ConcurrentHashMap<Int, Conn>()
  val nextConn = AtomicInteger(1)

  // A client connection and the single-thread queue its writes and its end run on.
  class Conn(val socket: Socket, val out: ExecutorService = Executors.newSingleThreadExecutor())

  // Runs f on the connection's own queue, so writes and the end keep their order.
  private fun later(c: Conn, f: () -> Unit) {
    // After drop or stopAll shuts the queue down, later writes and ends are silently ignored.
    try { c.out.execute(f) } catch (_: RejectedExecutionException) {}
  }

  fun read(id: Int, c: Conn) {
    val buf = ByteArray(64 * 1024)
    val ins = try {
      c.socket.getInputStream()
    } catch (_: IOException) {
      drop(id)
      return
    }
    try {
      while (true) {
        val n = ins.read(buf)
        // A negative count means the peer closed its side.
        if (n < 0) break
        // Only the first n bytes are encoded because the buffer is reused; each data event carries
        // at most 64 KiB.
        if (n > 0) sendEvent("data", mapOf("conn" to id, "data" to Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)))
      }
    } catch (_: IOException) {
    }
    drop(id)
  }

  fun drop(id: Int) {
    // Removing first makes drop run once per connection when the reader and a failed write both
    // call it, so only one close event is sent.
    val c = conns.remove(id) ?: return
    close(c.socket)
    c.out.shutdown()
    sendEvent("close", mapOf("conn" to id))
  }

  // Shuts the output down first, then closes the socket.
  private fun close(socket: Socket) {
    try { socket.shutdownOutput() } catch (_: IOException) {}
    try { socket.close() } catch (_: IOException) {}
  }

  // Closes the server and every open connection without sending close events.
  private fun stopAll() {
    try { server?.close() } catch (_: IOException) {}
    server = null
    for (id in conns.keys.toList()) {
      // A drop on another thread may have removed this entry already.
      val c = conns.remove(id) ?: continue
      close(c.socket)
      c.out.shutdown()
    }
  }

  // A file counts as text when its first 8 KiB contain no zero byte.
  private fun looksLikeText(file: File): Boolean {
    val head = ByteArray(8192)
    // An empty file makes read return -1, so the loop is skipped and the file counts as text.
    val n = file.inputStream().use { it.read(head) }
    for (i in 0 until n) if (head[i].toInt() == 0) return false
    return true
  }

  companion object {
    private val SOURCE = setOf("rs", "ts", "tsx", "js", "jsx", "py", "go", "rb", "sh", "swift", "kt", "java", "c", "h", "cpp", "toml", "yaml", "yml")
    private val PICTURES = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif")
    private val VIDEOS = setOf("mp4", "m4v", "mov", "3gp", "webm", "mkv")
  }
}
