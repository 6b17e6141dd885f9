/*
 * Tests DeepLinkParser.parseDeepLink. The first two arguments must carry the screeb- prefix, and
 * the channel is what follows it. The path and query pick the action list, which is null when no
 * command applies.
 */
package support

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeepLinkParserTest {

    @Test
    fun linkGivesItsAction() {
        // The token is percent-decoded with + kept literal: a+b%2Bc gives a+b+c.
        assertEquals(
            Action("chan", arrayListOf("editor.start", "a+b+c")),
            DeepLinkParser.parseDeepLink("screeb-app", "screeb-chan", "editor", "x=1&token=a+b%2Bc"),
        )
        assertEquals(Action("chan", arrayListOf("inspector.open")), DeepLinkParser.parseDeepLink("screeb-app", "screeb-chan", "inspector", null))
        assertEquals(Action("chan", null), DeepLinkParser.parseDeepLink("screeb-app", "screeb-chan", "other", "token=t"))
        assertEquals(Action("chan", null), DeepLinkParser.parseDeepLink("screeb-app", "screeb-chan", "editor", "x=1"))
    }

    @Test
    fun foreignLinksAreRefused() {
        assertNull(DeepLinkParser.parseDeepLink("app", "screeb-chan", "inspector", null))
        assertNull(DeepLinkParser.parseDeepLink("screeb-app", "screeb-", "inspector", null))
        assertNull(DeepLinkParser.parseDeepLink("screeb-app", null, "inspector", null))
    }
}
