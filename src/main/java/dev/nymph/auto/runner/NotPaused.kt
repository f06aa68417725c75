package dev.nymph.auto.runner

// 暂停闸门的判定：未暂停时放行。
internal val notPaused: suspend (Boolean) -> Boolean = { paused ->
    !paused
}
