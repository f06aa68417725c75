/*
 * Classifies package names against one fixed list of system component prefixes, deciding
 * separately whether a package is a launchable target or a system UI overlay.
 */
package dev.nymph.auto.core.model

/**
 * 系统包名过滤。
 * 判断一个包名是否是可作为无障碍脚本目标的第三方应用。
 */
object TargetPackages {

    private val SYSTEM_COMPONENTS = listOf(
        "com.android.systemui",
        "com.android.keyguard",
        "com.android.server",
        "com.android.internal",
        "com.android.wallpaper",
    )

    fun isLaunchableTarget(pkg: String): Boolean {
        if (pkg.isBlank()) return false
        if (pkg == "android") return false
        for (component in SYSTEM_COMPONENTS) {
            if (pkg == component || pkg.startsWith("$component.")) return false
        }
        // Only the last dot segment is checked, so com.example.launcher is rejected while
        // com.launcher.app is accepted.
        val last = pkg.substringAfterLast('.')
        return !last.contains("launcher") && last != "home" && last != "homescreen"
    }

    fun isSystemUiOverlay(pkg: String): Boolean {
        if (pkg.isBlank()) return false
        // Unlike isLaunchableTarget, the bare "android" package counts as an overlay.
        if (pkg == "android") return true
        return SYSTEM_COMPONENTS.any { pkg == it || pkg.startsWith("$it.") }
    }
}
