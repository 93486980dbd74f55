package com.calvenix.app.ui.call

/**
 * Istanza unica di [CallViewModel], condivisa a livello di processo e creata al primo accesso.
 */
object CallEngineHolder {
    /**
     * By default, lazy is synchronized, so concurrent first access still builds one instance.
     */
    val shared: CallViewModel by lazy { CallViewModel() }
}
