package com.talvevex.vigia

import android.app.admin.DeviceAdminReceiver

/**
 * Receptor del administrador del dispositivo.
 */
class VigiaAdminReceiver : DeviceAdminReceiver()
