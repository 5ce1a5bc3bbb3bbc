/*
 * Serves as the app's Application. On start it installs the key store provider the SDK needs, and
 * as an event listener it collects pushed requests in arrival order for the activity to answer.
 */
package com.lanratec.eid.example

import com.lanratec.eid.sdk.backend.assets.PushMessage
import com.lanratec.eid.sdk.backend.base.CoreApplication
import com.lanratec.eid.sdk.backend.base.EventListener
import com.lanratec.eid.stubs.AndroidKeyStoreProvider

/**
 * The example app's Application: it does the host's part, the device's key store (the stand-in
 * here), and keeps the requests the server pushed for the activity.
 */
class ExampleApplication : CoreApplication(), EventListener {
    val pushes = mutableListOf<PushMessage>()

    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreProvider.install()
    }

    override fun onEvent(event: EventListener.Event): Int {
        // Other events are only noted. A PushMessage is kept and reported handled, and a repeated
        // push is kept twice.
        if (event !is PushMessage) return EventListener.NOTED
        pushes += event
        return EventListener.HANDLED
    }
}
