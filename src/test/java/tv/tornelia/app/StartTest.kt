/*
 * Starts the activity through Host and checks the first screen: with a credential, home shows the
 * header destinations, Settings and the trending shelf, and without one it shows only the
 * not-connected message.
 */
package tv.tornelia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.tornelia.standin.ArchiveSigningPackageManager
import tv.tornelia.standin.Host
import tv.tornelia.standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.QUALIFIERS, shadows = [ArchiveSigningPackageManager::class])
class StartTest {
    @Before
    fun reset() = StandIn.reset()

    @Test
    fun startShowsHomeWithTheHeaderAndTheFirstShelf() {
        val host = Host()
        val screen = host.waitFor("The Lantern Thief")
        // Every header destination's label appears in the screen text.
        TvHeaderNavigation.destinations.forEach { assertTrue(it, it in screen) }
        assertTrue("Settings" in screen && "Trending movies" in screen)
        // The first shelf lists the stand-in's trending movies, most popular first.
        val shelf = screen.lines().dropWhile { "Trending movies" !in it }.take(4).joinToString("\n")
        assertTrue(shelf, shelf.indexOf("The Lantern Thief") < shelf.indexOf("Pancake Patrol"))
        host.close()
    }

    @Test
    fun withoutACredentialTheTvSaysItIsNotConnected() {
        val host = Host(credential = null)
        assertEquals("  This TV is not connected to TorneLia.", host.screenText())
        host.close()
    }
}
