package br.com.alletix.suporte

/** Eventos de DeviceEngine e DeviceStream para a tela; podem chegar de qualquer thread. */
interface DeviceListener {
    fun onDeviceRequest(id: String, operator: String)
    fun onDeviceControl()
    fun onDeviceQuality(quality: String)
    fun onDeviceSession(active: Boolean, operator: String)
    fun onDeviceState(online: Boolean, message: String?)
}
