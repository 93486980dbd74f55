package com.calvenix.app.ui.signing
