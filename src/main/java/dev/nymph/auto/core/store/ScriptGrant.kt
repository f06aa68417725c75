package dev.nymph.auto.core.store

/**
 * 单脚本授权态。
 */
enum class ScriptGrant {
    /** 未决——询问。 */
    ASK,
    /** 本次放行。 */
    ALLOW_ONCE,
    /** 始终放行。 */
    ALLOW_ALWAYS,
    /** 本次拒绝。 */
    DENY_ONCE,
    /** 始终拒绝。 */
    DENY_ALWAYS,
}
