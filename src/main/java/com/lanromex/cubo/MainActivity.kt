/*
 * Starts the app by giving the activity's whole content to the Compose function CuboApp; the
 * activity keeps no state of its own.
 */
package com.lanromex.cubo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lanromex.cubo.ui.CuboApp

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent { CuboApp() }
  }
}
