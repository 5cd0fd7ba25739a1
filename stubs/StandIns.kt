package com.rallelio.staging.stubs

import org.junit.rules.ExternalResource

/**
 * Starts the stand-ins the app needs off a device, before MainActivity starts: the key store
 * stand-in and a fresh API stand-in on 127.0.0.1, which the app is pointed at through the
 * rallelio.apiBaseUrl setting. Stops them afterwards.
 */
class StandIns : ExternalResource() {
    lateinit var api: ApiStandIn

    override fun before() {
        FakeAndroidKeyStore.install()
        api = ApiStandIn().start()
        System.setProperty("rallelio.apiBaseUrl", api.baseUrl)
    }

    override fun after() {
        api.stop()
        System.clearProperty("rallelio.apiBaseUrl")
        FakeAndroidKeyStore.uninstall()
    }
}
