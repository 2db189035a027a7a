package com.talvevex.vigia.comun

import androidx.compose.ui.graphics.Color

// Colores de todas las apps de Vigía: fondo oscuro, paneles, texto claro y un color por señal.
val fondo = Color(0xFF0E1726)
val panel = Color(0xFF17223A)
val panel2 = Color(0xFF213049)
val borde = Color(0xFF2C3C5A)
val texto = Color(0xFFE8EDF7)
val suave = Color(0xFF94A3B8)
val turquesa = Color(0xFF5EEAD4)
val sobreTurquesa = Color(0xFF042F2A)
val azulVigia = Color(0xFF60A5FA)
val verde = Color(0xFF34D399)
val ambar = Color(0xFFFBBF24)
val rojo = Color(0xFFF87171)
val rojoColgar = Color(0xFFDC2626)
