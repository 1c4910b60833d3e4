package com.lanromex.cubo

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.lanromex.cubo.data.Progreso
import com.lanromex.cubo.game.Cubo

import kotlinx.coroutines.launch

/**
 * Conecta el motor [Cubo] con la UI: expone el estado como estado observable
 * para que los mosaicos se repinten. Persiste la partida para que sobreviva a
 * cerrar la app, y registra los récords al terminar o ganar una partida.
 */
class CuboViewModel(app: Application) : AndroidViewModel(app) {

  /** Acceso a los récords y a la partida persistidos. */
  private val progreso = Progreso(app)

  private val juego = Cubo(3)

  var score by mutableIntStateOf(0)
    private set

  var maxTile by mutableIntStateOf(0)
    private set

  var won by mutableStateOf(false)
    private set

  var over by mutableStateOf(false)
    private set

  /** Se incrementa en cada cambio del tablero. */
  var version by mutableIntStateOf(0)
    private set

  /** El récord de puntaje, siempre al día respecto al persistido en disco. */
  var mejorScore by mutableIntStateOf(0)
    private set

  /** La baldosa más grande registrada, siempre al día respecto al persistido. */
  var mejorTile by mutableIntStateOf(0)
    private set

  val n: Int
    get() = juego.n

  /** Copia de las celdas actuales del tablero. */
  fun snapshot(): IntArray = juego.cells.copyOf()

  val spawnIndex: Int
    get() = juego.lastSpawn

  init {
    // Mantiene al día los récords para que la UI los muestre sin recomputar.
    viewModelScope.launch { progreso.mejorScore.collect { mejorScore = it } }
    viewModelScope.launch { progreso.mejorBaldosa.collect { mejorTile = it } }

    // Restaura la partida guardada (si tiene la misma dimensión) o empieza nueva.
    viewModelScope.launch {
      val guardada = progreso.cargarPartida()
      // A saved game with a different cell count cannot fit this board, so a new game is started
      // instead.
      if (guardada != null && guardada.cells.size == juego.cells.size) {
        juego.restore(guardada.cells, guardada.score, guardada.won)
      } else {
        juego.reset()
      }
      sync()
    }
  }

  fun move(axis: Int, dir: Int) {
    // Once the game is over, moves are ignored until reset().
    if (over) return
    // Moves that change nothing skip the UI update and the save.
    if (juego.move(axis, dir)) sync()
  }

  fun reset() {
    juego.reset()
    sync()
  }

  private fun sync() {
    score = juego.score
    maxTile = juego.maxValue
    won = juego.won
    over = juego.over
    // The cells are not observable state, so this bump tells readers of snapshot() to read again.
    version++

    // Una instantánea coherente del estado actual para persistir en background.
    val cells = juego.cells.copyOf()
    // Values are read here, not inside the coroutine, because it runs later and further moves may
    // have changed juego by then.
    val sc = juego.score
    val mv = juego.maxValue
    val gan = juego.won
    val fin = juego.over

    viewModelScope.launch {
      // Al terminar la partida o si está ganada, registra el récord.
      if (fin || gan) progreso.registrar(sc, mv)
      // Persiste la partida: se borra al terminar, se conserva mientras se juega.
      if (fin) progreso.limpiarPartida() else progreso.guardarPartida(cells, sc, gan)
    }
  }
}
