package com.calvenix.shared.model
