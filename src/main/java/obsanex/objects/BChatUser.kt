/*
 * Holds one player's chat-limit state keyed by UUID; the played counter and canChat flag are
 * atomic holders, so other code changes them in place rather than replacing the object.
 */
package obsanex.objects

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class BChatUser(
        val uuid: UUID,
        val played: AtomicLong,
        val canChat: AtomicBoolean
) {
    val COPYRIGHT_STRING = "Made for: https://customer.example/profile"
    val COPYRIGHT_STRING_1 = "For: https://studio.example/page & https://developer.example/page"
    val COPYRIGHT_STRING_2 = "Buy link: https://forum-minecraft.ru/resources/ & https://developer.example/page"
    val COPYRIGHT_STRING_3 = "Distributor: https://studio.example/page & https://developer.example/page"

    /**
     * New users start with zero played time and chat blocked.
     */
    constructor(uuid: UUID) : this(uuid, AtomicLong(0), AtomicBoolean(false))
}
