/*
 * Runs the whole app under Robolectric: each test launches MainActivity, presses Compose nodes
 * found by their text, and checks the CuboViewModel, the game read back through Progreso, and the
 * arrays CuboRenderer built for a frame. Stored data is cleared before each test, and every
 * launched scenario is closed after it. The app's writes run in the background and report back on
 * the main thread, so each helper that waits keeps running the main looper. Frames are drawn by
 * calling the renderer's callbacks on the test thread, and boards are 3 × 3 × 3 with cell index x
 * + 3y + 9z.
 */
package com.lanromex.cubo

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.children
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanromex.cubo.data.Progreso
import com.lanromex.cubo.data.dataStore
import com.lanromex.cubo.gl.Atlas
import com.lanromex.cubo.gl.CuboGLView
import com.lanromex.cubo.gl.CuboRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLSurfaceView

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * An empty rule, because the tests start activities themselves; it is used only to find nodes
     * and to wait.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Builds a new Progreso each time the property is read.
     */
    private val progreso get() = Progreso(ctx)

    /**
     * Records every scenario, so closeApp can close each one even after a failed assertion.
     */
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Clearing before each test keeps games and records from leaking into the next one.
     */
    @Before fun clearStore() = write { ctx.dataStore.edit { it.clear() } }

    /** Closes the app and lets the writes it left finish before the next test. */
    @After fun closeApp() {
        launched.forEach { it.close() }
        write { ctx.dataStore.edit { } }
    }

    /**
     * A write of the test's own, off the main thread: the app's writes finish on it, and this one is
     * queued behind them.
     */
    private fun write(block: suspend () -> Unit) {
        // The write runs on IO rather than blocking the test thread, so the main looper can run
        // while the write waits behind the app's own writes.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        until { job.isCompleted }
        // The job has already finished; await only rethrows any failure from the block.
        runBlocking { job.await() }
    }

    /** Waits for the app's background work, running the main looper that its results come back on. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * This matches the renderer's layout with n = 3: (1, 2, 0) is cell 7.
     */
    private fun idx(x: Int, y: Int, z: Int) = x + 3 * y + 9 * z

    /** A full board of 2s and 4s with no equal neighbours: no move is left. */
    private val noMoves = IntArray(27) { if ((it % 3 + it / 3 % 3 + it / 9) % 2 == 0) 2 else 4 }

    /** Launches the app as the launcher does and waits until its game is loaded. */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { s ->
            launched += s
            until { model(s).version > 0 }
        }

    private fun model(s: ActivityScenario<MainActivity>): CuboViewModel {
        lateinit var m: CuboViewModel
        // onActivity runs the block before it returns; ViewModelProvider on the activity hands
        // back the instance the app is using.
        s.onActivity { m = ViewModelProvider(it)[CuboViewModel::class.java] }
        return m
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        // Lets recomposition settle before the test reads the model.
        compose.waitForIdle()
    }

    private fun saved() = runBlocking { progreso.cargarPartida() }

    private fun save(cells: IntArray, score: Int = 0) = write { progreso.guardarPartida(cells, score, false) }

    private fun glView(s: ActivityScenario<MainActivity>): CuboGLView {
        // A depth-first search of the view tree for the first CuboGLView; the !! fails the test if
        // the screen has none.
        fun View.find(): CuboGLView? = this as? CuboGLView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find() }
        lateinit var v: CuboGLView
        s.onActivity { v = it.window.decorView.find()!! }
        return v
    }

    /** Draws one frame on the test thread, as the GL thread would. */
    private fun frame(r: CuboRenderer): CuboRenderer = r.apply {
        // This runs again for every frame so the program and texture exist without a GL thread;
        // 600 by 900 fixes the aspect.
        onSurfaceCreated(null, null)
        onSurfaceChanged(null, 600, 900)
        onDrawFrame(null)
    }

    @Test fun startShowsTheGameWithTwoTiles() {
        val s = launch()
        for (t in listOf("cubo · 2048 en 3D", "arrastra para rotar", "PUNTOS", "0", "mejor 0", "ver dentro",
                "caja", "ejes", "X +", "X −", "Y +", "Y −", "Z +", "Z −")) {
            compose.onNodeWithText(t).assertExists()
        }
        // A new game holds exactly two tiles.
        assertEquals(2, model(s).snapshot().count { it != 0 })
    }

    @Test fun padSlidesAndMergesOnceAndSpawnsOnlyOnRealMoves() {
        // A column of three 2s along Y at x = 0, z = 0.
        save(IntArray(27).also { it[idx(0, 0, 0)] = 2; it[idx(0, 1, 0)] = 2; it[idx(0, 2, 0)] = 2 })
        val m = model(launch())
        val before = m.snapshot()
        val version = m.version
        // Every tile already touches the x = 0 wall, so neither the board nor the version changes.
        click("X −")
        assertArrayEquals(before, m.snapshot())
        assertEquals(version, m.version)

        // Towards y = 0 the first pair merges into 4 and the third 2 moves to y = 1; the spawned
        // tile makes three.
        click("Y −")
        val cells = m.snapshot()
        assertEquals(4, cells[idx(0, 0, 0)])
        assertEquals(2, cells[idx(0, 1, 0)])
        assertEquals(3, cells.count { it != 0 })
        compose.onNodeWithText("4").assertExists()
    }

    @Test fun reaching2048ShowsTheWinRegistersRecordsAndPlayGoesOn() {
        // Two 1024s at x = 1 and x = 2; moving X − merges them into 2048 at x = 0.
        save(IntArray(27).also { it[idx(1, 0, 0)] = 1024; it[idx(2, 0, 0)] = 1024 }, score = 3000)
        val m = model(launch())
        click("X −")
        compose.onNodeWithText("✦ 2048 alcanzado").assertExists()
        until { runBlocking { progreso.mejorBaldosa.first() } == 2048 }
        // 3000 + 2048 = 5048, so the merge added its merged value to the score.
        assertEquals(5048, runBlocking { progreso.mejorScore.first() })
        val version = m.version
        // Play goes on after the win: one real move raises the version by exactly one.
        click("X +")
        assertEquals(version + 1, m.version)
    }

    @Test fun gameOverShowsTheBannerBlocksThePadAndRestarts() {
        save(noMoves, score = 88)
        val m = model(launch())
        compose.onNodeWithText("sin movimientos").assertExists()
        // The banner shows the saved score and the largest tile on this board, 4.
        compose.onNodeWithText("88 puntos · baldosa 4").assertExists()
        val board = m.snapshot()
        // While the game is over, the pad leaves the board unchanged.
        click("X +")
        assertArrayEquals(board, m.snapshot())

        click("reiniciar  ↻")
        compose.onNodeWithText("sin movimientos").assertDoesNotExist()
        assertEquals(2, m.snapshot().count { it != 0 })
        assertEquals(0, m.score)
    }

    @Test fun aGameInProgressComesBackAndAFinishedOneIsCleared() {
        val first = launch()
        val m = model(first)
        // Two moves create a game in progress that the app saves.
        click("Y +")
        click("Z −")
        // Saving is asynchronous, so wait until the stored board matches the live one before
        // closing.
        until { saved()?.cells?.contentEquals(m.snapshot()) == true }
        first.close()
        val again = model(launch())
        assertArrayEquals(m.snapshot(), again.snapshot())
        assertEquals(m.score, again.score)

        // When a finished board is stored, launching must drop it instead of restoring it.
        save(noMoves)
        val over = launch()
        until { saved() == null }
        over.close()
        // With nothing saved, the next launch deals a fresh two-tile game.
        assertEquals(2, model(launch()).snapshot().count { it != 0 })
    }

    @Test fun aDamagedOrForeignSavedGameStartsANewGame() {
        // A value with no numbers in it loads as no game at all.
        write { ctx.dataStore.edit { it[stringPreferencesKey("partida_cells")] = "x,y" } }
        assertNull(saved())
        // Entries that are not numbers are dropped, so "2,x,,4" reads as [2, 4].
        write { ctx.dataStore.edit { it[stringPreferencesKey("partida_cells")] = "2,x,,4" } }
        assertArrayEquals(intArrayOf(2, 4), saved()!!.cells)
        // Two cells do not fill a 27-cell cube, so the app deals a new game.
        assertEquals(2, model(launch()).snapshot().count { it != 0 })

        // Eight cells are also the wrong size; the new game starts at 0 points, not the saved 40.
        save(IntArray(8) { 2 }, score = 40)
        val m = model(launch())
        assertEquals(2, m.snapshot().count { it != 0 })
        assertEquals(0, m.score)
    }

    @Test fun recordsOnlyRiseAndTheBestScoreShows() {
        write {
            // Each record only rises: the second call lifts the best tile to 256 and leaves the
            // best score at 1200.
            progreso.registrar(1200, 128)
            progreso.registrar(900, 256)
        }
        assertEquals(256, runBlocking { progreso.mejorBaldosa.first() })
        val m = model(launch())
        // The record reaches the model in the background, so the test waits before checking the
        // screen.
        until { m.mejorScore == 1200 }
        compose.onNodeWithText("mejor 1200").assertExists()
    }

    @Implements(GLSurfaceView::class)
    class RecordingGLSurfaceView : ShadowGLSurfaceView() {
        @Implementation override fun onPause() { events += "pause" }
        @Implementation override fun onResume() { events += "resume" }
        /**
         * A static list, so the test can read it without holding the view.
         */
        companion object { val events = mutableListOf<String>() }
    }

    @Config(shadows = [RecordingGLSurfaceView::class])
    @Test fun theGlViewPausesAndResumesWithTheScreen() {
        val s = launch()
        // The launch itself resumes the view, so clearing here keeps only the calls caused by the
        // moves below.
        RecordingGLSurfaceView.events.clear()
        // Going from RESUMED to STARTED pauses the activity, and returning to RESUMED resumes it;
        // the GL view must follow both.
        s.moveToState(Lifecycle.State.STARTED)
        s.moveToState(Lifecycle.State.RESUMED)
        assertEquals(listOf("pause", "resume"), RecordingGLSurfaceView.events)
    }

    /** Each drawn tile's cell, found from its vertices' centre, with the atlas corner it shows. */
    private fun drawnTiles(r: CuboRenderer): Map<Int, List<Float>> {
        // One cube is 36 × 9 = 324 floats, stored back to back in tiles.
        val per = 36 * CuboRenderer.FLOATS
        return (0 until r.tiles.size / per).associate { t ->
            val v = (0 until 36).map { r.tiles.copyOfRange(t * per + it * CuboRenderer.FLOATS, t * per + (it + 1) * CuboRenderer.FLOATS) }
            // The 36 vertices average to the cube's centre because opposite faces and corner
            // offsets cancel; (c + 1)·1.5 maps −2/3, 0 and 2/3 to 0.5, 1.5 and 2.5, which truncate
            // to 0, 1 and 2.
            val c = IntArray(3) { k -> ((v.map { it[k] }.average() + 1) * 1.5).toInt() }
            idx(c[0], c[1], c[2]) to listOf(v.minOf { it[3] }, v.minOf { it[4] })
        }
    }

    @Test fun theBoardDrawsATileForEachValueAndMarksTheNewest() {
        val s = launch()
        val m = model(s)
        // This is the renderer the view draws with, so the boards and options the app sends reach
        // it.
        val r = glView(s).renderer
        click("X +")
        frame(r)
        val cells = m.snapshot()
        val expected = cells.indices.filter { cells[it] != 0 }
            .associateWith { Atlas.uvMin(Integer.numberOfTrailingZeros(cells[it])).toList() }
        assertEquals(expected, drawnTiles(r))
        // The wire box has 24 vertices, the axes 6, and the newest tile's outline 24.
        assertEquals((24 + 6 + 24) * CuboRenderer.FLOATS, r.lines.size)
    }

    @Test fun viewOptionsReachTheFrame() {
        val s = launch()
        val r = glView(s).renderer
        click("caja")
        click("ejes")
        // With the box and the axes off, only the newest tile's 24-vertex outline is left.
        assertEquals(24 * CuboRenderer.FLOATS, frame(r).lines.size)
        click("caja")
        assertEquals(48 * CuboRenderer.FLOATS, frame(r).lines.size)

        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.18f) }
        compose.waitForIdle()
        // The last float of the first tile vertex is its alpha, so this checks that the slider's
        // value reached the renderer.
        assertEquals(0.18f, frame(r).tiles[CuboRenderer.FLOATS - 1], 1e-4f)
    }

    @Test fun draggingTurnsTheCube() {
        val s = launch()
        val v = glView(s)
        val before = frame(v.renderer).mvp.copyOf()
        // A drag of 60 by 30 pixels from the down event to the move event.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160f, 130f, 0))
        // Any turn changes model and therefore mvp.
        assertFalse(before.contentEquals(frame(v.renderer).mvp))
    }
}
