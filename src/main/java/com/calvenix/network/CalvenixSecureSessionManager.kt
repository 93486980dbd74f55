package com.calvenix.network

/** The client's secure session store is the app's encrypted account storage. */
typealias CalvenixSecureSessionManager = com.calvenix.shared.storage.AndroidSecureStorage
