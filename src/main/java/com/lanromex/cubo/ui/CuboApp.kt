/*
 * Builds the whole game screen in Compose: a header with score, a 3D stage backed by a GL view,
 * transparency and visibility controls, a six-button direction pad and an end-of-game banner. The
 * GL view is created inside an AndroidView and handed back through a remembered state holder.
 * Effects keyed on that holder and on the model's version push each new board snapshot and display
 * setting to the view's renderer. Taps on the pad go to model.move, the reset button goes to
 * model.reset, and a lifecycle observer forwards resume and pause to the GL view.
 */
package com.lanromex.cubo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanromex.cubo.CuboViewModel
import com.lanromex.cubo.gl.CuboGLView
import com.lanromex.cubo.ui.theme.muyTenue
import com.lanromex.cubo.ui.theme.neonCian
import com.lanromex.cubo.ui.theme.neonRojo
import com.lanromex.cubo.ui.theme.neonVerde
import com.lanromex.cubo.ui.theme.superficieAlta
import com.lanromex.cubo.ui.theme.tenue
import com.lanromex.cubo.ui.theme.vacio

@Composable
fun CuboApp(model: CuboViewModel = viewModel()) {
    val view = LocalView.current
    // Stays null until the AndroidView factory runs. Because it is a key of every effect below,
    // creating the view re-runs them, so the first snapshot and settings reach the renderer as
    // soon as it exists.
    val glView = remember { mutableStateOf<CuboGLView?>(null) }
    // Display settings live only in this composition and are not part of the model. The starting
    // opacity of 0.62 lies inside the slider's 0.18 to 1 range.
    var alpha by remember { mutableFloatStateOf(0.62f) }
    var wire by remember { mutableStateOf(true) }
    var axes by remember { mutableStateOf(true) }

    // Empujar el estado del juego al renderer GL cada vez que cambia.
    LaunchedEffect(model.version, glView.value) {
        // Keyed on model.version rather than on the snapshot itself, so the board is only resent
        // when the version value changes. Before the view exists, the safe calls skip the submit,
        // and the glView key makes it run again once the view is set.
        glView.value?.renderer?.submit(model.snapshot(), model.n, model.spawnIndex)
    }
    LaunchedEffect(alpha, wire, axes, glView.value) {
        glView.value?.renderer?.apply {
            // Inside apply, this.alpha is the renderer's property and the bare alpha is the local
            // slider value. All three settings are copied on every change of any key.
            this.alpha = alpha; showWire = wire; showAxes = axes
        }
    }

    // The Column and the banner share this Box, so the banner, composed later, is drawn over the
    // controls when the game is over.
    Box(
        Modifier
            .fillMaxSize()
            .background(vacio)
            .windowInsetsPadding(WindowInsets.systemBars)
    ) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Header(model)

            // Escenario 3D (ocupa el espacio restante)
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The lambda's view is the newly built CuboGLView, not the outer LocalView, and
                // storing it triggers the effects above.
                AndroidViewHost { view -> glView.value = view }
            }

            Transparencia(alpha, { alpha = it }, wire, { wire = it }, axes, { axes = it })

            Spacer(Modifier.height(12.dp))
            // With enabled set to false once the game is over, the buttons lose their click
            // handlers, so no further moves reach the model.
            DirectionPad(enabled = !model.over, onMove = { axis, d -> model.move(axis, d) })
        }

        if (model.over) {
            Banner(model, onReset = { model.reset() })
        }
    }

    // Ciclo de vida del GLSurfaceView.
    DisposableEffect(view, glView.value) {
        val gl = glView.value
        // If no lifecycle owner is found, owner is null and no observer is registered, so the GL
        // view never receives pause or resume from here.
        val owner = view.findViewTreeLifecycleOwner()
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> gl?.onResume()
                Lifecycle.Event.ON_PAUSE -> gl?.onPause()
                else -> {}
            }
        }
        owner?.lifecycle?.addObserver(obs)
        onDispose { owner?.lifecycle?.removeObserver(obs) }
    }
}

@Composable
private fun AndroidViewHost(onCreated: (CuboGLView) -> Unit) {
    // The factory runs once per AndroidView instance. The callback receives the same view that is
    // placed on screen.
    AndroidView(
        factory = { ctx -> CuboGLView(ctx).also(onCreated) },
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
private fun Header(model: CuboViewModel) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text("cubo · 2048 en 3D", color = neonVerde, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The won flag replaces the rotate hint with a cyan notice.
            Text(
                if (model.won) "✦ 2048 alcanzado" else "arrastra para rotar",
                color = if (model.won) neonCian else muyTenue, fontSize = 12.sp,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("PUNTOS", color = muyTenue, fontSize = 10.sp, letterSpacing = 2.sp)
            Text("${model.score}", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text("mejor ${model.mejorScore}", color = tenue, fontSize = 11.sp)
        }
    }
}

@Composable
private fun Transparencia(
    alpha: Float, onAlpha: (Float) -> Unit,
    wire: Boolean, onWire: (Boolean) -> Unit,
    axes: Boolean, onAxes: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text("ver dentro", color = tenue, fontSize = 12.sp, modifier = Modifier.width(78.dp))
        // The lower bound of 0.18 keeps the cube from becoming fully invisible.
        Slider(
            value = alpha, onValueChange = onAlpha,
            valueRange = 0.18f..1f, modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(thumbColor = neonCian, activeTrackColor = neonCian),
        )
        Spacer(Modifier.width(8.dp))
        // Each toggle sends the inverse of the value it was given, so the parent's state is the
        // only source of truth.
        Toggle("caja", wire) { onWire(!wire) }
        Spacer(Modifier.width(6.dp))
        Toggle("ejes", axes) { onAxes(!axes) }
    }
}

@Composable
private fun Toggle(label: String, on: Boolean, onClick: () -> Unit) {
    // The background switches between a raised surface colour when on and the screen background
    // when off.
    val c = if (on) superficieAlta else vacio
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onClick),
        shape = RoundedCornerShape(50), color = c,
    ) {
        Text(label, color = if (on) neonVerde else muyTenue, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp))
    }
}

/** Controles direccionales: para cada eje X/Y/Z, botones + y − (se mueve siempre en ese eje). */
@Composable
private fun DirectionPad(enabled: Boolean, onMove: (axis: Int, dir: Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Axis indices 0, 1 and 2 stand for X, Y and Z. Each column sends its fixed index with a
        // direction of +1 or −1, so "Z −" calls onMove(2, -1).
        AxisColumn("X", neonRojo, enabled, 0, onMove, Modifier.weight(1f))
        AxisColumn("Y", neonVerde, enabled, 1, onMove, Modifier.weight(1f))
        AxisColumn("Z", neonCian, enabled, 2, onMove, Modifier.weight(1f))
    }
}

@Composable
private fun AxisColumn(
    label: String, color: Color, enabled: Boolean, axis: Int,
    onMove: (Int, Int) -> Unit, modifier: Modifier = Modifier,
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        DirButton("$label +", color, enabled) { onMove(axis, +1) }
        Spacer(Modifier.height(8.dp))
        DirButton("$label −", color, enabled) { onMove(axis, -1) }
    }
}

@Composable
private fun DirButton(label: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // The shape is applied both through clip and through the Surface, so the click ripple stays
    // inside the rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(shape)
            .let { if (enabled) it.clickable(onClick = onClick) else it },
        shape = shape,
        color = superficieAlta,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, color = if (enabled) color else muyTenue,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun Banner(model: CuboViewModel, onReset: () -> Unit) {
    // Filling the parent and aligning to BottomCenter places the card at the bottom of the screen
    // above the pad, with a 20 dp margin.
    Box(
        Modifier.fillMaxSize().padding(20.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = superficieAlta,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    // If won is set, the card reports the victory. Otherwise it reports that no
                    // moves are left, in red.
                    Text(
                        if (model.won) "¡2048!" else "sin movimientos",
                        color = if (model.won) neonVerde else neonRojo,
                        fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    )
                    Text("${model.score} puntos · baldosa ${model.maxTile}",
                        color = tenue, fontSize = 13.sp)
                }
                Text(
                    "reiniciar  ↻",
                    color = neonVerde, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable(onClick = onReset)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}
