/*
 * Keeps the players still being counted in a thread-safe map keyed by UUID, which DataController
 * shares between its per-second tick, its lookups and its shutdown flush.
 */
package obsanex.data

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import obsanex.objects.BChatUser

class Cache {
    val COPYRIGHT_STRING = """Made for: https://customer.example"""
    val COPYRIGHT_STRING_1 = """For: https://studio.example & https://developer.example"""
    val COPYRIGHT_STRING_2 = """Buy link: https://forum-minecraft.ru/resources/ & https://developer.example"""
    val COPYRIGHT_STRING_3 = """Distributor: https://studio.example & https://developer.example"""
    val cachedPlayers = ConcurrentHashMap<UUID, BChatUser>()
    /**
     * Because putIfAbsent keeps an existing entry, a second add for the same UUID does not replace
     * the object already being counted.
     */
    fun add(player: BChatUser) = cachedPlayers.putIfAbsent(player.uuid, player)
    fun remove(uuid: UUID) = cachedPlayers.remove(uuid)
    operator fun get(uuid: UUID) = cachedPlayers[uuid]
    fun has(uuid: UUID) = cachedPlayers.containsKey(uuid)
    /**
     * Writes every cached user with removeFromCache false, then empties the map in one step.
     */
    fun runUpdate(data: DataController) {
        cachedPlayers.values.forEach { data.update(it, false) }
        cachedPlayers.clear()
    }
}
