/*
 * Builds the chat's overflow menu items, each shown only while its condition holds. The items
 * share state through the passed MutableState holders: menu closes the dropdown, bloqueado and
 * marca flip as soon as an item is clicked so recomposition swaps labels and visible items, and
 * temporales is raised for the caller to react to.
 */
package com.talvevex.vigia.mensajes

import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talvevex.vigia.comun.Bloqueados
import com.talvevex.vigia.comun.Quien
import com.talvevex.vigia.comun.Spam
import com.talvevex.vigia.comun.estafas.Numeros

// Cada ítem cierra el menú (menu=false) al elegirse.
@Composable
fun ColumnScope.ChatMenuContent(grupo: Grupo?, sePuedeResponder: Boolean, chat: Vista.Chat, temporales: MutableState<Boolean>, quien: Quien, menu: MutableState<Boolean>, activity: MainActivity, ctx: MainActivity, bloqueado: MutableState<Boolean>, marca: MutableState<String?>, hilo: Long) {
    // Solo para chats individuales que se pueden responder y están en la caché de ViaVigia.
    if (grupo == null && sePuedeResponder && ViaVigia.tieneEnCache(chat.direccion) == true) {
        DropdownMenuItem(onClick = { menu.value = false; temporales.value = true }, text = { Text("Mensajes temporales") })
    }
    if (grupo != null) {
        // Grupos.salir runs on the UI thread before activity.volver, so the screen is left only
        // after it returns.
        DropdownMenuItem(onClick = { menu.value = false; Grupos.salir(ctx, grupo); activity.volver() }, text = { Text("Salir del grupo") })
    }
    // Addresses that normalize to fewer than three characters get no block item.
    if (Numeros.normalizar(chat.direccion).length >= 3) {
        // The store call reads the state before flipping it; a blocked chat is unblocked, then
        // bloqueado becomes false and the label reads Bloquear.
        DropdownMenuItem(onClick = { if (bloqueado.value) Bloqueados.desbloquear(ctx, chat.direccion) else Bloqueados.bloquear(ctx, chat.direccion); bloqueado.value = !bloqueado.value; menu.value = false }, text = { ChatBloquearText(bloqueado) })
    }
    // Solo un número sin contacto y sin marca previa se puede marcar como spam o publicidad.
    if (quien.idContacto == null && marca.value == null) {
        // marca is set before the background write, so recomposition hides both marking items and
        // shows the undo item at once.
        DropdownMenuItem(onClick = { menu.value = false; marca.value = "spam"; Thread { Spam.marcar(ctx, chat.direccion, "spam") }.start() }, text = { Text("Es spam") })
        DropdownMenuItem(onClick = { menu.value = false; marca.value = "comercial"; Thread { Spam.marcar(ctx, chat.direccion, "comercial") }.start() }, text = { Text("Es publicidad") })
    }
    if (marca.value != null) {
        // Clearing marca hides this item and, for a number still without contact, brings back both
        // marking items.
        DropdownMenuItem(onClick = { menu.value = false; marca.value = null; Thread { Spam.quitar(ctx, chat.direccion) }.start() }, text = { ChatSpamText(marca) })
    }
    // Un número sin contacto se puede agregar a Contactos.
    if (quien.idContacto == null && sePuedeResponder) {
        // Any exception from startActivity, such as no app handling the insert intent, is
        // swallowed and the menu just closes.
        DropdownMenuItem(onClick = { menu.value = false; try { activity.startActivity(Intent(Intent.ACTION_INSERT).setType(android.provider.ContactsContract.RawContacts.CONTENT_TYPE).putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, chat.direccion)) } catch (_: Exception) {} }, text = { Text("Agregar a contactos") })
    }
    // The delete thread starts and the screen is left right away, without waiting for the deletion
    // to finish.
    DropdownMenuItem(onClick = { menu.value = false; Thread { Sms.borrarConversacion(ctx, hilo) }.start(); activity.volver() }, text = { Text("Borrar conversación") })
}
