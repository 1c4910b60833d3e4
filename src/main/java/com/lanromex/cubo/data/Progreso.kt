/*
 * Persists the best score and highest tile as running maximums, plus one game in progress, in a
 * preferences DataStore. The record flows emit live values, while registrar updates both records
 * in one edit. The game's cells travel as a comma-joined string that guardarPartida writes and
 * cargarPartida parses back into a PartidaCubo. limpiarPartida deletes only the three game keys
 * and keeps the records.
 */
package com.lanromex.cubo.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The preferences file that holds the records and the game in progress. */
val Context.dataStore by preferencesDataStore(name = "progreso")

/** High score, highest tile and the game in progress, persisted across launches. */
class Progreso(context: Context) {
    private val store = context.applicationContext.dataStore

    // An absent key reads as 0, so a fresh install emits 0 for both records.
    val mejorScore: Flow<Int> = store.data.map { it[KEY_SCORE] ?: 0 }
    val mejorBaldosa: Flow<Int> = store.data.map { it[KEY_TILE] ?: 0 }

    suspend fun registrar(score: Int, baldosa: Int) {
        store.edit { prefs ->
            if (score > (prefs[KEY_SCORE] ?: 0)) prefs[KEY_SCORE] = score
            if (baldosa > (prefs[KEY_TILE] ?: 0)) prefs[KEY_TILE] = baldosa
        }
    }

    suspend fun cargarPartida(): PartidaCubo? {
        val prefs = store.data.first()
        val cruda = prefs[KEY_CELLS] ?: return null
        // Non-numeric pieces are dropped, so "2,x,4" gives [2, 4]; an empty result is treated as
        // no saved game.
        val celdas = cruda.split(',').mapNotNull { it.toIntOrNull() }.toIntArray()
        if (celdas.isEmpty()) return null
        return PartidaCubo(celdas, prefs[KEY_PSCORE] ?: 0, prefs[KEY_PWON] ?: false)
    }

    suspend fun guardarPartida(cells: IntArray, score: Int, won: Boolean) {
        store.edit { prefs ->
            prefs[KEY_CELLS] = cells.joinToString(",")
            prefs[KEY_PSCORE] = score
            prefs[KEY_PWON] = won
        }
    }

    suspend fun limpiarPartida() {
        store.edit { prefs ->
            prefs.remove(KEY_CELLS)
            prefs.remove(KEY_PSCORE)
            prefs.remove(KEY_PWON)
        }
    }

    companion object {
        private val KEY_SCORE = intPreferencesKey("mejor_score")
        private val KEY_TILE = intPreferencesKey("mejor_baldosa")
        private val KEY_CELLS = stringPreferencesKey("partida_cells")
        private val KEY_PSCORE = intPreferencesKey("partida_score")
        private val KEY_PWON = booleanPreferencesKey("partida_won")
    }
}
