package com.branovio.xuanji

import com.branovio.xuanji.stub.AndroidKeyStoreStandIn
import com.branovio.xuanji.stub.StandInServer
import androidx.startup.InitializationProvider
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.TestLifecycle
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Runs a test on the app as Robolectric starts it, with what a phone would have around it: the
 * keystore stand-in installed before the Application is created, the manifest's androidx.startup
 * provider run as Android runs it at start (it initialises WorkManager), and the backend stand-in
 * serving on the port of BuildConfig.BRANOVIO_API_BASE_URL. The stubs stay outside Robolectric's sandbox
 * class loaders, so every test class shares one server.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreStandIn.install()
        StandInServer.shared(BuildConfig.BRANOVIO_API_BASE_URL)
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.branovio.xuanji.stub")
            .build()

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = StartLifecycle::class.java

    class StartLifecycle : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) {
            super.beforeTest(method)
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${BuildConfig.APPLICATION_ID}.androidx-startup")
        }
    }
}
