/*
 * Holds two fixed composable lambdas, a small check icon and a purchase button label, built once
 * and reused on every recomposition.
 */
package com.sellalin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsUi {

  /**
   * The null content description makes screen readers skip the icon, so nearby text must carry its
   * meaning.
   */
  internal val checkIconLambda: @Composable () -> Unit = {
    Icon(Icons.Rounded.Check, null, Modifier.size(16.dp))
  }

  internal val buyPlanTextLambda: @Composable RowScope.() -> Unit = {
    Text("Buy a plan")
  }

}
