package com.calvenix.network

// The client's service groups. The app calls no member of them, so they hold none.

class CalvenixApiClientActivityService(client: CalvenixApiClient)

class CalvenixApiClientSessionService(client: CalvenixApiClient)

class CalvenixApiClientAvatarService(client: CalvenixApiClient)
