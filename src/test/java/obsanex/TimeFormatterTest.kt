/*
 * Checks formatSeconds: 90061 seconds is one day, hour, minute and second, zero parts are dropped,
 * and 0 gives an empty string.
 */
package obsanex

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TimeFormatterTest {
    @Test
    fun `formatSeconds names each non-zero part and leaves zero parts out`() {
        assertEquals("1 д. 1ч. 1 мин. 1 сек.", TimeFormatter.formatSeconds(90061))
        assertEquals("1ч. 1 сек.", TimeFormatter.formatSeconds(3601))
        assertEquals("", TimeFormatter.formatSeconds(0))
    }
}
