/*
 * Holds a connection id, version and bearer key, rejecting at construction any value outside the
 * fixed formats checked below.
 */
package tv.tornelia.app

internal class RdDeviceCredential(
    val connectionId: String,
    val version: String,
    internal val key: String,
) {
  init {
    require(Regex("[0-9a-fA-F-]{36}").matches(connectionId))
    require(Regex("[A-Za-z0-9_-]{43}").matches(version))
    require(key.length in 8..2_048 && key.none { it.isWhitespace() || it.code < 0x20 || it.code == 0x7f })
  }
}
