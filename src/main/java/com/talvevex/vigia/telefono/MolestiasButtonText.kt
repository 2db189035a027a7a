/*
 * Shows the given string as plain Text inside a row.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.MolestiasButtonText(t: String) = Text(t)
