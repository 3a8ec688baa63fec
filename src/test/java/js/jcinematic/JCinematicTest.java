package js.jcinematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JCinematicTest {
    private static final String PREFIX = "§6[JCinematic] §r";

    @TempDir
    File dir;
    Server server;
    File data;

    /**
     * Starts a server on the temporary folder with the plug-in loaded from the build's classes,
     * and runs the given console lines.
     */
    void start(String... lines) throws Exception {
        server = new Server(dir);
        server.load(new File("target/classes"));
        data = new File(dir, "plugins/JCinematic");
        run(lines);
    }

    void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    boolean said(String line) {
        return server.getOutput().contains(line);
    }

    @Test
    void enableWritesConfigLanguagesAndBanner() throws Exception {
        start();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        for (String key : List.of("end-game-mode", "cinematic-speed", "show-action-bar", "action-bar-format",
                "hide-other-players", "lock-camera", "smooth-transitions", "interpolation-points",
                "use-bezier-curves", "use-easing", "default-language")) {
            assertNotNull(config.getString(key), key);
        }
        assertEquals("§ePregreso: §a%progress%%", config.getString("action-bar-format"));
        assertTrue(new File(data, "cinematics").isDirectory());
        for (String code : List.of("en", "es", "ru", "ja", "fr")) {
            YamlConfiguration lang = YamlConfiguration.loadConfiguration(new File(data, "languages/" + code + ".yml"));
            for (String key : List.of("prefix", "recording.countdown", "save.error", "play.progress",
                    "stop.all_stopped", "reload.no_permission", "error.general", "help.footer", "lang.not_found")) {
                assertNotNull(lang.getString(key), code + " " + key);
            }
        }
        assertEquals("録画開始！", YamlConfiguration.loadConfiguration(new File(data, "languages/ja.yml"))
                .getString("recording.started"));
        assertTrue(said("INFO [JCinematic] Version: 1.0"));
    }

    @Test
    void countdownCountsAsRecording() throws Exception {
        start("join Steve op", "Steve /cinematic rec 1");
        server.tick(40);
        run("Steve /cinematic rec 1");
        assertTrue(said("[Steve] " + PREFIX + "You are already recording a cinematic."));

        run("Steve /cinematic stop");
        assertTrue(said("[Steve] " + PREFIX + "Recording stopped."));
        server.tick(200);
        run("Steve /cinematic save late");
        assertFalse(said("[Steve] " + PREFIX + "Recording started!"));
        assertTrue(said("[Steve] " + PREFIX + "There is no recorded cinematic to save."));
    }
}
