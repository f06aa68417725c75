package dev.nymph.auto.runner

/** Thin contract the runtime needs from the device layer. */
interface ZdjlApi {
    suspend fun check(condName: String): Boolean
    fun log(msg: String)
    suspend fun toast(msg: String)
    suspend fun sleep(ms: Long)
    /**
     * The image is passed as a base64 string. Both lookups return integer pairs, and the list may
     * be empty.
     */
    suspend fun findImage(b64: String): List<Pair<Int,Int>>
    suspend fun findText(text: String): List<Pair<Int,Int>>
    fun getVars(): Map<String, Any?>                              //expose variables
    fun deviceInfo(): Map<String, Any?>
}
