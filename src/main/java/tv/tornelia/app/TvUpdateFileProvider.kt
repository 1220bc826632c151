/*
 * An empty FileProvider subclass that adds no behavior of its own.
 */
package tv.tornelia.app

import androidx.core.content.FileProvider

class TvUpdateFileProvider : FileProvider()
