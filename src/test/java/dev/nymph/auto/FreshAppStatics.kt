package dev.nymph.auto

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric makes a new Application for every test, but lifecycle's AndroidViewModelFactory and
 * FileProvider keep what the first one gave them in statics; cleared as each test's app is set up,
 * so every test runs in its own app. Registered in META-INF/services.
 */
class FreshAppStatics : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
