/*
 * Draws a board of translucent textured cubelets, a wire box, coloured axes and an outline around
 * the newest tile. The UI thread hands in boards through submit and drag deltas through
 * addRotation, and onDrawFrame rebuilds both vertex arrays from them on every frame.
 * onSurfaceCreated must run first because it builds the shader program and uploads the atlas
 * texture, and onSurfaceChanged must run before drawing because it sets the projection. Every
 * vertex is nine interleaved floats, and one buffer feeds both the line pass and the triangle
 * pass.
 */
package com.lanromex.cubo.gl

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import androidx.collection.MutableFloatList
import com.lanromex.cubo.ui.theme.neonCian
import com.lanromex.cubo.ui.theme.neonRojo
import com.lanromex.cubo.ui.theme.neonVerde
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Renderer ES 2.0 del cubo: cada celda no vacía es un cubito con la textura de su valor en el
 * [Atlas], dentro de la caja [-1, 1]³. El estado llega desde el hilo de UI y se dibuja en el de GL.
 */
class CuboRenderer : GLSurfaceView.Renderer {

    /** Opacidad de las baldosas ("ver dentro"). */
    @Volatile var alpha = 0.62f
    /** Dibuja el contorno del cubo ("caja"). */
    @Volatile var showWire = true
    /** Dibuja los ejes X, Y, Z ("ejes"). */
    @Volatile var showAxes = true

    /**
     * One board's cells, side and newest-tile index (-1 for none); because the whole object is
     * replaced through one volatile field, a frame never mixes values from two submits.
     */
    private class Tablero(val cells: IntArray, val n: Int, val spawn: Int)

    /**
     * An empty board, so a frame drawn before the first submit shows no tiles and no outline.
     */
    @Volatile private var tablero = Tablero(IntArray(0), 0, -1)
    /**
     * Rotation angles in degrees; they only accumulate and are never wrapped.
     */
    @Volatile private var rotX = 25f
    @Volatile private var rotY = -35f

    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val model = FloatArray(16)
    /**
     * Kept from the last frame because buildTiles reads its third row to sort tiles by depth.
     */
    private val modelView = FloatArray(16)

    /** Transform of the last frame, and what it drew: [FLOATS] per vertex (x y z, u v, r g b a). */
    internal val mvp = FloatArray(16)
    internal var tiles = FloatArray(0)
        private set
    internal var lines = FloatArray(0)
        private set

    private var program = 0
    /**
     * A direct buffer shared by both passes; draw grows it when needed and never shrinks it.
     */
    private var buffer: FloatBuffer = floatBuffer(0)

    /**
     * The copy keeps later changes to the caller's array out of a frame that is being built.
     */
    fun submit(cells: IntArray, n: Int, spawnIndex: Int) {
        tablero = Tablero(cells.copyOf(), n, spawnIndex)
    }

    /**
     * A horizontal delta turns the cube about Y and a vertical one turns it about X, one degree
     * per unit.
     */
    fun addRotation(dx: Float, dy: Float) {
        rotY += dx
        rotX += dy
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0.043f, 0.043f, 0.07f, 1f)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        // Only faces turned towards the camera are drawn; FACES and QUAD make each face's outer
        // side counter-clockwise, which is the front.
        GLES20.glEnable(GLES20.GL_CULL_FACE)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(program)

        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        // The texture stays bound to unit 0, and uTex is never set, so it keeps its default of 0
        // and samples this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        val atlas = Atlas.build()
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, atlas, 0)
        // texImage2D has already copied the pixels into GL, so the bitmap can be freed.
        atlas.recycle()

        // The camera is fixed at +6 on Z, looking at the origin with Y up, and turns come only
        // from model.
        Matrix.setLookAtM(view, 0, 0f, 0f, 6f, 0f, 0f, 0f, 0f, 1f, 0f)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        // The height is at least 1, so the division is always defined; a 600 by 900 surface gives
        // an aspect of 0.667.
        Matrix.perspectiveM(proj, 0, 45f, width / height.coerceAtLeast(1).toFloat(), 0.1f, 100f)
    }

    override fun onDrawFrame(gl: GL10?) {
        // model = Rx·Ry, so a vertex is turned about Y first and then about X.
        Matrix.setRotateM(model, 0, rotX, 1f, 0f, 0f)
        Matrix.rotateM(model, 0, rotY, 0f, 1f, 0f)
        Matrix.multiplyMM(modelView, 0, view, 0, model, 0)
        Matrix.multiplyMM(mvp, 0, proj, 0, modelView, 0)
        // Reading the board once keeps lines and tiles on the same snapshot even if submit runs
        // during the frame.
        val t = tablero
        lines = buildLines(t)
        tiles = buildTiles(t)

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0)
        // Opaque lines first, writing depth; then the tiles back to front, blended over them.
        GLES20.glDepthMask(true)
        draw(lines, GLES20.GL_LINES, 0f)
        // With the depth mask off, the tiles are still tested against the lines' depth but do not
        // hide one another, which is why their back-to-front order matters.
        GLES20.glDepthMask(false)
        draw(tiles, GLES20.GL_TRIANGLES, 1f)
    }

    /** The wire box, the axes and the outline of the newest tile. */
    private fun buildLines(t: Tablero): FloatArray {
        val out = MutableFloatList()
        if (showWire) box(out, 0f, 0f, 0f, 1f, WIRE)
        if (showAxes) {
            val colors = arrayOf(neonRojo, neonVerde, neonCian)
            // Each axis is one segment from -1.4 to 1.4, reaching past the box, coloured red for
            // X, green for Y and cyan for Z.
            for (axis in 0..2) for (end in floatArrayOf(-AXIS, AXIS)) {
                val p = FloatArray(3).also { it[axis] = end }
                val c = colors[axis]
                vertex(out, p[0], p[1], p[2], 0f, 0f, floatArrayOf(c.red, c.green, c.blue, 1f))
            }
        }
        // A spawn of -1 fails the index test, and an emptied cell gets no outline.
        if (t.spawn in t.cells.indices && t.cells[t.spawn] != 0) {
            val c = center(t, t.spawn)
            // At 1.1 times the half side, the outline sits just outside the tile's faces.
            box(out, c[0], c[1], c[2], half(t) * 1.1f, MARK)
        }
        return FloatArray(out.size) { out[it] }
    }

    /** One textured cube per non-empty cell, sorted from the farthest to the nearest. */
    private fun buildTiles(t: Tablero): FloatArray {
        val h = half(t)
        val color = floatArrayOf(1f, 1f, 1f, alpha)
        val scale = Atlas.uvScale
        // The third row of modelView (elements 2, 6 and 10) dotted with a centre gives eye-space
        // z, and a more negative z is farther away, so ascending order draws the farthest tile
        // first; the view's translation is the same for every tile and is left out.
        val filled = t.cells.indices.filter { t.cells[it] != 0 }.map { it to center(t, it) }
            .sortedBy { (_, c) -> modelView[2] * c[0] + modelView[6] * c[1] + modelView[10] * c[2] }
        // Each cube has 36 vertices: 6 faces × 2 triangles × 3 corners.
        val out = MutableFloatList(filled.size * 36 * FLOATS)
        for ((i, c) in filled) {
            // This is the floor of log2: 8 has 28 leading zeros, so 31 − 28 = 3.
            val uv = Atlas.uvMin(31 - Integer.numberOfLeadingZeros(t.cells[i]))
            for (f in 0 until 6) {
                val k = f * 9
                for (q in QUAD.indices step 2) {
                    val r = QUAD[q]
                    val u = QUAD[q + 1]
                    // Each corner is centre + h·(normal + r·right + u·up), with r and u equal to
                    // ±1.
                    val p = FloatArray(3) { c[it] + h * (FACES[k + it] + r * FACES[k + 3 + it] + u * FACES[k + 6 + it]) }
                    // u runs from the atlas corner to corner + scale as r goes from -1 to 1; v is
                    // flipped, so the top of the face (u = 1) gets the smaller v.
                    vertex(out, p[0], p[1], p[2], uv[0] + scale[0] * (r + 1) / 2, uv[1] + scale[1] * (1 - u) / 2, color)
                }
            }
        }
        return FloatArray(out.size) { out[it] }
    }

    /**
     * A cubelet fills 0.84 of a cell that is 2/n wide; for n = 3 the half side is 0.28, leaving a
     * gap of about 0.11 between neighbours.
     */
    private fun half(t: Tablero) = 0.42f * 2f / t.n

    private fun center(t: Tablero, i: Int): FloatArray {
        val s = 2f / t.n
        // This reverses i = x + n·y + n²·z and puts each coordinate at the middle of its slot; for
        // n = 3, i = 13 is (1, 1, 1) at the origin, and i = 0 sits at −2/3 on every axis.
        val coord = intArrayOf(i % t.n, i / t.n % t.n, i / (t.n * t.n))
        return FloatArray(3) { -1f + s * (coord[it] + 0.5f) }
    }

    /** The twelve edges of the box centred at (x, y, z) with half side [h]. */
    private fun box(out: MutableFloatList, x: Float, y: Float, z: Float, h: Float, color: FloatArray) {
        // For each axis, four parallel edges sit at the (±h, ±h) offsets on the other two axes,
        // and each edge adds both of its ends, giving 24 vertices that GL_LINES takes in pairs.
        for (axis in 0..2) for (a in floatArrayOf(-h, h)) for (b in floatArrayOf(-h, h)) {
            for (end in floatArrayOf(-h, h)) {
                val d = FloatArray(3)
                d[axis] = end
                d[(axis + 1) % 3] = a
                d[(axis + 2) % 3] = b
                vertex(out, x + d[0], y + d[1], z + d[2], 0f, 0f, color)
            }
        }
    }

    private fun vertex(out: MutableFloatList, x: Float, y: Float, z: Float, u: Float, v: Float, c: FloatArray) {
        out.add(x); out.add(y); out.add(z); out.add(u); out.add(v)
        out.addAll(c)
    }

    private fun draw(data: FloatArray, mode: Int, textured: Float) {
        if (data.isEmpty()) return
        if (buffer.capacity() < data.size) buffer = floatBuffer(data.size)
        buffer.clear()
        buffer.put(data)
        val stride = FLOATS * 4
        for ((name, size, offset) in ATTRIBUTES) {
            val loc = GLES20.glGetAttribLocation(program, name)
            // FloatBuffer positions count floats, so 3 and 5 are the offsets of aUv and aColor
            // within a vertex; glVertexAttribPointer reads from this position, with the stride of
            // 36 bytes.
            buffer.position(offset)
            GLES20.glVertexAttribPointer(loc, size, GLES20.GL_FLOAT, false, stride, buffer)
            GLES20.glEnableVertexAttribArray(loc)
        }
        // A value of 1 multiplies the atlas sample by the vertex colour, and 0 uses the colour
        // alone.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uTextured"), textured)
        GLES20.glDrawArrays(mode, 0, data.size / FLOATS)
    }

    private fun shader(type: Int, source: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, source)
        GLES20.glCompileShader(s)
        return s
    }

    private fun floatBuffer(size: Int): FloatBuffer =
        ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    companion object {
        internal const val FLOATS = 9
        private val ATTRIBUTES = listOf(Triple("aPos", 3, 0), Triple("aUv", 2, 3), Triple("aColor", 4, 5))
        private const val AXIS = 1.4f
        private val WIRE = floatArrayOf(1f, 1f, 1f, 0.35f)
        private val MARK = floatArrayOf(1f, 1f, 1f, 1f)

        // Per face: outward normal, then right and up as seen from outside (right × up = normal).
        private val FACES = floatArrayOf(
            0f, 0f, 1f, 1f, 0f, 0f, 0f, 1f, 0f,
            0f, 0f, -1f, -1f, 0f, 0f, 0f, 1f, 0f,
            1f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f,
            -1f, 0f, 0f, 0f, 0f, 1f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, -1f,
            0f, -1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f,
        )
        // Two counter-clockwise triangles of a face, as (right, up) pairs.
        private val QUAD = floatArrayOf(-1f, -1f, 1f, -1f, 1f, 1f, -1f, -1f, 1f, 1f, -1f, 1f)

        private const val VERTEX = """
            uniform mat4 uMvp;
            attribute vec3 aPos;
            attribute vec2 aUv;
            attribute vec4 aColor;
            varying vec2 vUv;
            varying vec4 vColor;
            void main() {
                gl_Position = uMvp * vec4(aPos, 1.0);
                vUv = aUv;
                vColor = aColor;
            }
        """
        private const val FRAGMENT = """
            precision mediump float;
            uniform sampler2D uTex;
            uniform float uTextured;
            varying vec2 vUv;
            varying vec4 vColor;
            void main() {
                gl_FragColor = mix(vColor, texture2D(uTex, vUv) * vColor, uTextured);
            }
        """
    }
}
