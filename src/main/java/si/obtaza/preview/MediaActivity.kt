package si.obtaza.preview

import android.app.Activity
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import java.io.File
import java.nio.ByteBuffer

/**
 * The app's own viewer for a picture or a video that QoopPreview opens: the whole screen, titled with
 * the file's name.
 */
class MediaActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val path = intent.getStringExtra("path") ?: return finish()
    title = intent.getStringExtra("title")
    val view = if (intent.getBooleanExtra("video", false)) {
      VideoView(this).apply {
        setMediaController(MediaController(this@MediaActivity).also { it.setAnchorView(this) })
        setVideoPath(path)
        start()
      }
    } else {
      ImageView(this).apply {
        val picture = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(File(path).readBytes())))
        setImageDrawable(picture)
        // An animated GIF or WebP moves.
        (picture as? AnimatedImageDrawable)?.start()
      }
    }
    view.setBackgroundColor(Color.BLACK)
    setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }
}
