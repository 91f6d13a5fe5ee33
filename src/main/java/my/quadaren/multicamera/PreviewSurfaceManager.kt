/*
 * Draws camera frames into Flutter's surfaces with OpenGL ES 2, on a thread of its own for each
 * direction. The camera writes into the Surface that surfaceFor returns. Each arriving frame is
 * drawn as a full-screen quad into every output window surface, rotated and, for Front, mirrored.
 * All GL work runs on the handler thread: public calls either post there or block in onGl until
 * the work has run.
 */
package my.quadaren.multicamera

import android.graphics.SurfaceTexture
import android.opengl.EGL14.*
import android.opengl.*
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20.*
import android.os.*
import android.util.Size
import android.view.Surface
import java.nio.*
import java.util.concurrent.FutureTask

/** Рисует кадры камеры в текстуры Flutter. */
internal class PreviewSurfaceManager(private val direction: Camera.Direction) {
  private val thread = HandlerThread("my.quadaren.multicamera.gl.${direction.name}").apply { start() }
  private val handler = Handler(thread.looper)
  private val display = eglGetDisplay(EGL_DEFAULT_DISPLAY)
  private val config = arrayOfNulls<EGLConfig>(1)
  private lateinit var context: EGLContext
  private lateinit var pbuffer: EGLSurface
  /**
   * Four x,y corners in clip space, 8 floats in 32 bytes, are ordered for a triangle strip that
   * covers the whole viewport.
   */
  private val quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer().put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
  private var program = 0
  private var texture = 0
  private var input: SurfaceTexture? = null
  private var inputSurface: Surface? = null
  private var inputSize: Size? = null
  private var outputs = emptyMap<Surface, EGLSurface>()
  private val matrix = FloatArray(16)

  init {
    // Both posts go to the same thread in order, so the program exists before the first
    // orientation uniform is set.
    handler.post(::setUp)
    updateOrientation(0)
  }

  /**
   * The caller is blocked until the block has run on the GL thread, and gets its value back.
   * Calling this from that thread itself would wait forever.
   */
  private fun <T> onGl(block: () -> T): T = FutureTask(block).also { handler.post(it) }.get()

  /** Контекст EGL и шейдеры. */
  private fun setUp() {
    eglInitialize(display, IntArray(2), 0, IntArray(2), 1)
    val attributes = intArrayOf(EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_SURFACE_TYPE, EGL_WINDOW_BIT or EGL_PBUFFER_BIT, EGL_NONE)
    eglChooseConfig(display, attributes, 0, config, 0, 1, IntArray(1), 0)
    context = eglCreateContext(display, config[0], EGL_NO_CONTEXT, intArrayOf(EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE), 0)
    // Keeps the context current while no output is open.
    pbuffer = eglCreatePbufferSurface(display, config[0], intArrayOf(EGL_WIDTH, 1, EGL_HEIGHT, 1, EGL_NONE), 0)
    eglMakeCurrent(display, pbuffer, pbuffer, context)
    program = glCreateProgram()
    for ((type, source) in listOf(GL_VERTEX_SHADER to VERTEX, GL_FRAGMENT_SHADER to FRAGMENT)) {
      val shader = glCreateShader(type)
      glShaderSource(shader, source)
      glCompileShader(shader)
      glAttachShader(program, shader)
    }
    glBindAttribLocation(program, 0, "p")
    glLinkProgram(program)
    glUseProgram(program)
    texture = IntArray(1).also { glGenTextures(1, it, 0) }[0]
    glBindTexture(GL_TEXTURE_EXTERNAL_OES, texture)
    glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, quad.position(0))
    glEnableVertexAttribArray(0)
  }

  /** Входная поверхность этого размера. */
  fun surfaceFor(size: Size): Surface = onGl {
    // A repeated size returns the same Surface; a new size releases the old input, whose Surface
    // then turns invalid.
    if (size != inputSize) {
      releaseInput()
      input = SurfaceTexture(texture).apply {
        setDefaultBufferSize(size.width, size.height)
        setOnFrameAvailableListener({ draw(it) }, handler)
        inputSurface = Surface(this)
      }
      inputSize = size
    }
    inputSurface!!
  }

  /** Выходные поверхности. */
  fun setOutputSurfaces(surfaces: List<Surface>) = onGl {
    // With the pbuffer current, the window surfaces destroyed next are not current ones, whose
    // destruction EGL would defer.
    eglMakeCurrent(display, pbuffer, pbuffer, context)
    outputs.filterKeys { it !in surfaces }.values.forEach { eglDestroySurface(display, it) }
    // Surfaces already open keep their EGL surface; only new ones get a window surface.
    outputs = surfaces.associateWith { outputs[it] ?: eglCreateWindowSurface(display, config[0], it, intArrayOf(EGL_NONE), 0) }
  }

  fun onOutputSizeChanged(surfaces: List<Surface>) {
    // Emptying first destroys every EGL surface, so each one is made again for its surface's new
    // size instead of being kept.
    setOutputSurfaces(emptyList())
    setOutputSurfaces(surfaces)
  }

  /** Поворот; фронтальная зеркалится. */
  fun updateOrientation(orientation: Int) = handler.post {
    // Orientation counts quarter turns, so 1 gives -90 degrees. The scale post-multiplies, so x is
    // mirrored before the rotation.
    Matrix.setRotateM(matrix, 0, -90f * orientation, 0f, 0f, 1f)
    if (direction == Camera.Direction.Front) Matrix.scaleM(matrix, 0, -1f, 1f, 1f)
    // draw later overwrites the same array with t; m has already been uploaded by then, and both
    // run on this thread.
    glUniformMatrix4fv(glGetUniformLocation(program, "m"), 1, false, matrix, 0)
  }

  /** Нарисовать кадр во все выходы. */
  private fun draw(frame: SurfaceTexture) {
    eglMakeCurrent(display, pbuffer, pbuffer, context)
    frame.updateTexImage()
    frame.getTransformMatrix(matrix)
    glUniformMatrix4fv(glGetUniformLocation(program, "t"), 1, false, matrix, 0)
    glViewport(0, 0, inputSize!!.width, inputSize!!.height)
    for (surface in outputs.values) {
      eglMakeCurrent(display, surface, surface, context)
      glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
      eglSwapBuffers(display, surface)
    }
  }

  private fun releaseInput() {
    inputSurface?.release()
    input?.release()
  }

  /** Освободить всё, поток тоже. */
  fun close() {
    setOutputSurfaces(emptyList())
    // This is posted after the outputs are gone, and quitSafely still runs it because it is
    // already queued. join then waits for the thread to end.
    handler.post {
      releaseInput()
      eglMakeCurrent(display, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT)
      eglDestroySurface(display, pbuffer)
      eglDestroyContext(display, context)
    }
    thread.quitSafely()
    thread.join()
  }

  private companion object {
    /**
     * Only the position is turned by m. c comes from the unturned p, mapped from -1..1 to 0..1 and
     * then through t, so the picture turns together with the quad.
     */
    const val VERTEX = "uniform mat4 m,t;attribute vec4 p;varying vec2 c;void main(){gl_Position=m*p;c=(t*vec4(p.xy*.5+.5,0.,1.)).xy;}"
    const val FRAGMENT = "#extension GL_OES_EGL_image_external:require\nprecision mediump float;uniform samplerExternalOES s;varying vec2 c;void main(){gl_FragColor=texture2D(s,c);}"
  }
}
