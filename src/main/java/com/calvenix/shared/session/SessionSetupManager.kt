package com.calvenix.shared.session

import com.calvenix.shared.model.AccountData

/**
 * Singleton para gestionar datos temporales durante el proceso de setup.
 */
object SessionSetupManager {
    /**
     * Hash de la mitad del servidor usado durante el setup.
     * null si no está disponible.
     */
    var serverHalfHash: String? = null

    /**
     * Indica si la frase criptográfica debe verificarse durante el setup.
     */
    var needsCryptoPhraseVerification: Boolean = false

    /**
     * Datos de cuenta pendientes de guardar localmente.
     */
    var pendingAccountData: AccountData? = null
}
