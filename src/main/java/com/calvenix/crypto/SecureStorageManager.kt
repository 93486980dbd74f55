package com.calvenix.crypto

/**
 * The app's account store, as the screens call it: the same class as AndroidSecureStorage
 * (EncryptedSharedPreferences "calvenix_secure_prefs").
 */
typealias SecureStorageManager = com.calvenix.shared.storage.AndroidSecureStorage
