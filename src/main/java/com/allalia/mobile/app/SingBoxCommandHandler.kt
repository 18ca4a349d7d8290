package com.allalia.mobile.app

import io.nekohasekai.libbox.CommandServerHandler

// TEMPORARY compile stub, replaced by the Service work.
class SingBoxCommandHandler(private val statusPublisher: (String) -> Unit) : CommandServerHandler
