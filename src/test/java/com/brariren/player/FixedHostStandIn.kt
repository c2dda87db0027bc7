package com.brariren.player

import com.sun.net.httpserver.HttpsServer
import fixedhost.FixedHostServer
import java.io.File

/**
 * Starts the fixed-host TLS stand-in (stubs/fixedhost) once per test JVM, on the address that
 * src/test/resources/fixedhost/hosts gives the fixed https hosts; the trust store comes from
 * surefire's argLine.
 */
object FixedHostStandIn {
    private var server: HttpsServer? = null

    @Synchronized
    fun ensureStarted() {
        if (server != null) return
        val base = File(System.getProperty("user.dir"))
        server = FixedHostServer.start(
            "127.0.44.3", 443,
            File(base, "stubs/fixedhost/data").toPath(),
            File(base, "target/fixedhost/server.p12").toPath(),
            "fixedhost".toCharArray()
        )
    }
}
