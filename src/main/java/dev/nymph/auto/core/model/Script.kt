/*
 * Holds a serializable script: its metadata, recording reference screen, variables, top-level
 * actions, listeners, assets and optional abort condition, plus a recursive count of its actions.
 */
package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

/** 一个脚本文件。 */
@Serializable
data class Script(
    val name: String = "未命名",
    val schemaVersion: Int = SCHEMA_VERSION,
    /** 该脚本所需的最低版本（versionCode）。 */
    val minVerCode: Int = 0,
    /** 可视化录制/编辑所基于的参考屏尺寸，0 表示未记录。 */
    val refWidth: Int = 0,
    val refHeight: Int = 0,
    /** 录制时的屏幕旋转（0/90/180/270）。 */
    val refRotation: Int = 0,
    /** 脚本的总运行次数。 */
    val repeatCount: Int = 1,
    /** 执行前打开/切换到此包；空=不启动。 */
    val startPackage: String = "",
    val description: String = "",
    /** 脚本级变量。 */
    val variables: List<VariableDef> = emptyList(),
    val actions: List<Action> = emptyList(),
    val listeners: Listeners = Listeners(),
    /** 引用的资源文件：别名 -> 文件名/URI。 */
    val assets: Map<String, String> = emptyMap(),
    val revision: Int = 1,
    /** 脚本级中止条件。 */
    val abortCondition: Condition? = null,
) {
    /**
     * Counts the whole action tree, not just the top-level list.
     */
    fun totalActionCount(): Int = countActions(actions)

    /**
     * Each action counts 1 plus, recursively, its children and the actions from its listeners'
     * all(). For example, one action with two childless, listener-free children gives 3. An empty
     * list gives 0.
     */
    private fun countActions(list: List<Action>): Int = list.sumOf { 1 + countActions(it.children) + countActions(it.listeners.all()) }

    companion object {
        /**
         * Used as the default schemaVersion, so scripts built without one get this value.
         */
        const val SCHEMA_VERSION = 1
    }
}
