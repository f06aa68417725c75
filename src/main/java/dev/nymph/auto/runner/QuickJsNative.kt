package dev.nymph.auto.runner

import dev.nymph.auto.core.log.RunLog

/**
 * QuickJS native 桥，方法实现在 `libquickjs-jni.so` 中；值以 JSON 字符串传递。
 */
object QuickJsNative {
    private const val TAG = "QuickJsNative"

    /** true=`libquickjs-jni.so` 已加载；false=加载失败。 */
    @Volatile
    var available: Boolean = false
        /**
         * Only the init block sets this.
         */
        private set

    /** 加载 `libquickjs-jni.so`。 */
    init {
        // Runs on first access to this object. A load failure is only logged, leaving available
        // false.
        available = try {
            // The library name omits the "lib" prefix and ".so" suffix.
            System.loadLibrary("quickjs-jni")
            true
        } catch (e: UnsatisfiedLinkError) {
            RunLog.e(TAG, "libquickjs-jni.so 不可用：${e.message}")
            false
        }
    }

    /** 创建 QuickJS 运行时，返回其句柄。 */
    external fun create(callback: Any?): Long

    /** 销毁运行时。 */
    external fun destroy(ptr: Long)

    /** 求值 [code]，返回结果字符串。 */
    external fun eval(ptr: Long, code: String): String

    /** 以 JSON 对象字符串 [mapJson] 一次性写入整个变量表。 */
    external fun setVarsObject(ptr: Long, mapJson: String)

    /** 写单个变量，[valueJson] 为 JSON 串。 */
    external fun setVar(ptr: Long, name: String, valueJson: String)

    /** 把当前变量读回为 JSON 对象字符串。 */
    external fun syncVars(ptr: Long): String

    /** 写一个 global，[valueJson] 为 JSON 串。 */
    external fun setGlobal(ptr: Long, name: String, valueJson: String)

    /** 请求中断正在执行的脚本。 */
    external fun interrupt(ptr: Long)

    /** 重置运行时上下文。 */
    external fun reset(ptr: Long)
}
