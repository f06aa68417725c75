package dev.nymph.auto.core.runner

/**
 * 环境快照：
 * - aapmEnabled   —— AAPM 是否开启
 * - a11yOnline    —— 无障碍服务是否在线
 * - screenshotSupported —— 是否支持截图
 * - installedPackages   —— 已安装的包名
 * - screenWidth/Height / rotation —— 屏幕尺寸与方向
 * - aiSupported   —— 是否支持 AI
 */
data class EnvironmentSnapshot(
    val a11yOnline: Boolean = false,
    val screenshotSupported: Boolean = false,
    val screenWidth: Int = 0,
    val screenHeight: Int = 0,
    val screenRotation: Int = 0,
    val installedPackages: Set<String> = emptySet(),
    val aapmEnabled: Boolean = false,
    val aiSupported: Boolean = false,
)
