package obsanex

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.config.ConfigurationProvider
import net.md_5.bungee.config.YamlConfiguration

import obsanex.config.ConfigFile
import obsanex.data.DataController
import obsanex.event.PlayerEvents

class MixBungeeChatLimiterPlugin : Plugin() {
    lateinit var configFile: ConfigFile
    lateinit var dataController: DataController

    /**
     * PlayerEvents reads the config and the controller when it is made, so both are set first.
     */
    override fun onEnable() {
        val file = File(dataFolder, "config.yml")
        if (!file.exists()) {
            dataFolder.mkdirs()
            getResourceAsStream("config.yml").use { Files.copy(it, file.toPath()) }
        }
        configFile = ConfigFile(ConfigurationProvider.getProvider(YamlConfiguration::class.java).load(file))
        dataController = DataController(this)
        dataController.open()
        proxy.pluginManager.registerListener(this, PlayerEvents(this))
        // settings.need counts seconds, so every counted user gains one a second.
        proxy.scheduler.schedule(this, { dataController.tickUsers() }, 1, 1, TimeUnit.SECONDS)
    }

    override fun onDisable() = dataController.close()
}
