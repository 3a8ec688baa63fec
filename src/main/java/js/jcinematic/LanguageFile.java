/*
 * Loads one language's messages from languages/<code>.yml in the plugin data folder at
 * construction, then serves them by key, logging and substituting a placeholder for absent keys.
 */
package js.jcinematic;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

public class LanguageFile {
    private final JCinematic plugin;
    private final String langCode;
    private YamlConfiguration config;

    public LanguageFile(JCinematic plugin, String langCode) {
        this.plugin = plugin;
        this.langCode = langCode;
        loadConfig();
    }

    private void loadConfig() {
        File langFile = new File(plugin.getDataFolder(), "languages/" + langCode + ".yml");
        // A missing file leaves an empty configuration, so every lookup takes the missing-key path
        // rather than failing.
        if (langFile.exists()) {
            config = YamlConfiguration.loadConfiguration(langFile);
        } else {
            config = new YamlConfiguration();
        }
    }

    public String getMessage(String key) {
        String message = config.getString(key);
        if (message == null) {
            plugin.getLogger().warning("Missing translation key: " + key + " for language: " + langCode);
            // The §c prefix renders red in Minecraft chat.
            return "§cMissing translation: " + key;
        }
        return message;
    }
}
