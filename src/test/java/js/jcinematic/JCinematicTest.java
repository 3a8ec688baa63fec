/*
 * Runs the JCinematic plug-in end to end inside an in-process Server. Each test starts a server on
 * a fresh temporary folder, loads the plug-in from target/classes and drives it with console lines
 * such as "join Steve op", "Steve /cinematic play demo" or "move Steve 4 70 4 45 0". Time moves
 * only through server.tick, so the tests count ticks to get past countdowns, recordings and
 * frames. Asserts read three things: the server's ordered output list (through said, told and
 * count), the YAML files the plug-in writes under its data folder, and each player's location,
 * game mode and hidden set. The plug-in enables with the files written before start; later config
 * and language edits are applied through "cinematic reload", while cinematic files are read when
 * they are played.
 */
package js.jcinematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.IntStream;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JCinematicTest {
    /**
     * Plug-in messages in the shipped languages checked here start with this prefix. told and
     * count build their expected lines from it, so a change to the prefix breaks most asserts.
     */
    private static final String PREFIX = "§6[JCinematic] §r";

    /**
     * JUnit makes a new folder for each test, so every test starts with no config, cinematics or
     * player data.
     */
    @TempDir
    File dir;
    /**
     * Set by start, so run, said, told, count and server.tick all need start to have run first.
     */
    Server server;

    /**
     * Starts a server on the temporary folder with the plug-in loaded from the build's classes,
     * and runs the given console lines.
     */
    void start(String... lines) throws Exception {
        // A new Server also becomes the one the static Bukkit methods use, so each test's plug-in
        // sees only that test's players.
        server = new Server(dir);
        // The plug-in is enabled inside load, so the files it writes on enable exist as soon as
        // start returns; its data folder is plugins/ plus the name in its plugin.yml.
        server.load(new File("target/classes"));
        run(lines);
    }

    void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    File file(String path) {
        return new File(dir, "plugins/JCinematic/" + path);
    }

    void write(String path, String text) throws Exception {
        // The parent may not exist yet, as for cinematics/ written by frames before the plug-in
        // enables, or for languages/de.yml.
        file(path).getParentFile().mkdirs();
        Files.writeString(file(path).toPath(), text);
    }

    void edit(String path, String from, String to) throws Exception {
        // This is a plain text replace: when from is not in the file, the file is rewritten as it
        // was and the test fails later at an assert, not here.
        write(path, Files.readString(file(path).toPath()).replace(from, to));
    }

    /**
     * Writes cinematics/<name>.yml with points given as "x,y,z,yaw,pitch" in the world "world".
     */
    void cinematic(String name, String... points) throws Exception {
        // Each point becomes a YAML list item; for example "0,64,0,0,0" gives "-
        // world,0,64,0,0,0", and "world" is the only world the server has.
        StringBuilder text = new StringBuilder("locations:\n");
        for (String point : points) {
            text.append("- world,").append(point).append('\n');
        }
        write("cinematics/" + name + ".yml", text.toString());
    }

    /**
     * Starts with Steve (op) standing at 4 70 4 facing yaw 45, Alex, and the three-point
     * cinematic "demo", then runs the given lines.
     */
    void startWithDemo(String... lines) throws Exception {
        // Steve starts away from the path at x 4, y 70 and yaw 45, so a restore can be told apart
        // from any frame of demo, whose points all have yaw 0.
        start("join Steve op", "join Alex", "move Steve 4 70 4 45 0");
        cinematic("demo", "0,64,0,0,0", "10,64,0,0,0", "20,64,0,0,0");
        run(lines);
    }

    boolean said(String line) {
        // The whole line must match exactly, colour codes included.
        return server.getOutput().contains(line);
    }

    boolean told(String player, String message) {
        // Player lines are printed as "[name] " followed by the message, so told("Steve",
        // "Cinematic stopped.") looks for "[Steve] §6[JCinematic] §rCinematic stopped.".
        return said("[" + player + "] " + PREFIX + message);
    }

    long count(String start) {
        // Counts by prefix, so lines with more text after the given start are counted too.
        return server.getOutput().stream().filter(line -> line.startsWith(start)).count();
    }

    Player player(String name) {
        return server.getPlayer(name);
    }

    void assertAt(Player player, double x, float yaw, GameMode mode) {
        // Uses exact double and float equality, so a check passes only when the plug-in puts the
        // player exactly on the expected value.
        assertEquals(x, player.getLocation().getX());
        assertEquals(yaw, player.getLocation().getYaw());
        assertEquals(mode, player.getGameMode());
    }

    /**
     * Plays the given points to Steve at one frame a tick with the given settings and returns where
     * each frame put him.
     */
    List<Location> frames(String settings, String... points) throws Exception {
        // Written before start, so the plug-in enables with cinematic-speed 1 and the given
        // settings; several settings can be passed joined by \n.
        write("config.yml", "cinematic-speed: 1\n" + settings + "\n");
        start("join Steve op");
        cinematic("path", points);
        run("Steve /cinematic play path");
        List<Location> frames = new ArrayList<>();
        // Capped at 1000 ticks, so a cinematic that never finishes gives a wrong frame count
        // instead of a hung test.
        for (int i = 0; i < 1000 && !told("Steve", "Cinematic finished."); i++) {
            server.tick(1);
            frames.add(player("Steve").getLocation());
        }
        // The location read on the tick that printed the finish message is where Steve was left
        // after the end, not a frame, so it is dropped.
        frames.remove(frames.size() - 1);
        return frames;
    }

    /**
     * Every listed key must be present after the first enable, both in config.yml and in each of
     * the five language files.
     */
    @Test
    void enableWritesConfigLanguagesAndBanner() throws Exception {
        start();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
        for (String key : List.of("end-game-mode", "cinematic-speed", "show-action-bar", "action-bar-format",
                "hide-other-players", "lock-camera", "smooth-transitions", "interpolation-points",
                "use-bezier-curves", "use-easing", "default-language")) {
            assertNotNull(config.getString(key), key);
        }
        assertEquals("§ePregreso: §a%progress%%", config.getString("action-bar-format"));
        assertTrue(file("cinematics").isDirectory());
        for (String code : List.of("en", "es", "ru", "ja", "fr")) {
            YamlConfiguration lang = YamlConfiguration.loadConfiguration(file("languages/" + code + ".yml"));
            for (String key : List.of("prefix", "recording.countdown", "save.error", "play.progress",
                    "stop.all_stopped", "reload.no_permission", "error.general", "help.footer", "lang.not_found")) {
                assertNotNull(lang.getString(key), code + " " + key);
            }
        }
        // The Japanese value must read back unchanged, which needs the file to be written in the
        // encoding YamlConfiguration reads.
        assertEquals("録画開始！", YamlConfiguration.loadConfiguration(file("languages/ja.yml"))
                .getString("recording.started"));
        // The version comes from plugin.yml and is logged as an INFO line tagged with the
        // plug-in's name.
        assertTrue(said("INFO [JCinematic] Version: 1.0"));
    }

    @Test
    void helpForPlayerAndConsole() throws Exception {
        start("join Steve", "Steve /cinematic", "Steve /cinematic nonsense", "cinematic");

        // Steve gets two helps, one for no arguments and one for an unknown subcommand: 16 lines
        // in all, with one header each. The console help header is the exact string checked below,
        // with no prefix.
        assertEquals(16, count("[Steve] "));
        assertEquals(2, count("[Steve] " + PREFIX + "=== Cinematic Commands ==="));
        assertTrue(said("§6=== JCinematic Commands ==="));
        assertTrue(said("§e/cinematic reload §7- Reload the plugin configuration"));
    }

    @Test
    void reloadAppliesTheChangedConfig() throws Exception {
        start("join Steve op", "join Alex");
        cinematic("demo", "0,64,0,0,0", "5,64,0,0,0", "9,64,0,0,0");
        // These replacements assume the config.yml written on enable has speed 3 and smoothing on;
        // if a from string is missing, the edit changes nothing.
        edit("config.yml", "cinematic-speed: 3", "cinematic-speed: 1");
        edit("config.yml", "smooth-transitions: true", "smooth-transitions: false");

        run("Alex /cinematic reload");
        // Alex is not op, so only the console's reload goes through.
        assertTrue(told("Alex", "You don't have permission to reload the plugin."));
        run("cinematic reload", "Steve /cinematic play demo");
        assertTrue(said("§aConfiguration reloaded successfully!"));
        // With smoothing off at speed 1, each raw point is one frame a tick, so tick 3 puts Steve
        // on the last point, x 9.
        server.tick(3);
        assertEquals(9, player("Steve").getLocation().getX());
    }

    @Test
    void recordCountsDownThenTakesOnePointATick() throws Exception {
        start("join Steve op", "Steve /cinematic rec 1");
        // After 100 ticks the five countdown titles are out but recording has not started; it
        // starts within the next 11 ticks.
        server.tick(100);
        assertEquals(5, count("[Steve] title: §e"));
        assertFalse(told("Steve", "Recording started!"));
        server.tick(11);
        assertTrue(told("Steve", "Recording started!"));
        // The move lands after 10 captures. Of the 20 points saved (one second at one a tick),
        // index 9 is still x 0 and index 10 is x 3, and saving while the recording runs writes
        // nothing.
        run("move Steve 3 64 0 0 0", "Steve /cinematic save early");
        assertFalse(file("cinematics/early.yml").exists());
        server.tick(11);

        assertTrue(told("Steve", "Recording finished!"));
        assertTrue(told("Steve", "Use §6/cinematic save <name> §rto save the cinematic."));
        // A one-second recording shows a single action-bar update, at 0%.
        assertEquals(1, count("[Steve] action bar: "));
        assertTrue(said("[Steve] action bar: " + PREFIX + "Progress: §a0%"));
        run("Steve /cinematic save demo");
        List<String> points = YamlConfiguration.loadConfiguration(file("cinematics/demo.yml")).getStringList("locations");
        assertEquals(20, points.size());
        assertEquals("world,0.000000,64.000000,0.000000,0.000000,0.000000", points.get(9));
        assertEquals("world,3.000000,64.000000,0.000000,0.000000,0.000000", points.get(10));
    }

    @Test
    void countdownCountsAsRecording() throws Exception {
        start("join Steve op", "Steve /cinematic rec 1");
        // At tick 40 the countdown is still running, yet it already blocks a second rec.
        server.tick(40);
        run("Steve /cinematic rec 1");
        assertTrue(told("Steve", "You are already recording a cinematic."));

        run("Steve /cinematic stop");
        assertTrue(told("Steve", "Recording stopped."));
        // Stopping during the countdown cancels it for good: 200 ticks later recording never
        // started and there is nothing to save.
        server.tick(200);
        run("Steve /cinematic save late");
        assertFalse(told("Steve", "Recording started!"));
        assertTrue(told("Steve", "There is no recorded cinematic to save."));
    }

    @Test
    void saveWritesNameCreatorAndPointsWithDots() throws Exception {
        Locale locale = Locale.getDefault();
        // German formats decimals with a comma, but the saved points must still use dots; the
        // finally block restores the default so later tests in the same JVM are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            start("join Steve op", "move Steve 1.5 64 -2.25 90.5 10", "Steve /cinematic rec 1");
            // 122 ticks covers the countdown plus the one-second recording, which in the recording
            // test had finished by tick 122.
            server.tick(122);
            run("Steve /cinematic save Demo");
        } finally {
            Locale.setDefault(locale);
        }

        // The name is lower-cased: "Demo" is saved and reported as demo.
        assertTrue(told("Steve", "Cinematic saved as: §edemo"));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file("cinematics/demo.yml"));
        assertEquals("demo", saved.getString("name"));
        assertEquals("Steve", saved.getString("creator"));
        assertNotNull(saved.getString("created"));
        // Each number has six decimals, so -2.25 is saved as -2.250000 and yaw 90.5 as 90.500000.
        assertEquals("world,1.500000,64.000000,-2.250000,90.500000,10.000000", saved.getStringList("locations").get(0));
    }

    @Test
    void recordSaveAndPlayRefuseBadRequests() throws Exception {
        start("join Steve op", "join Alex", "Steve /cinematic rec", "Steve /cinematic rec 0",
                "Steve /cinematic rec soon", "Alex /cinematic rec 1", "Steve /cinematic save x");
        assertTrue(said("[Steve] §cUso: /cinematic rec <duración>"));
        // rec 0 and rec soon both give the duration message, so a word is refused like zero; a
        // plain rec gets the usage line instead.
        assertEquals(2, count("[Steve] " + PREFIX + "Duration must be greater than 0 seconds."));
        assertTrue(told("Alex", "You don't have permission to use this command."));
        assertTrue(told("Steve", "There is no recorded cinematic to save."));

        cinematic("taken", "0,64,0,0,0");
        run("Steve /cinematic rec 1");
        server.tick(122);
        // A missing name, a taken name and a name climbing out of cinematics/ are each refused,
        // and no refusal drops the recording, so save kept still works afterwards.
        run("Steve /cinematic save", "Steve /cinematic save taken", "Steve /cinematic save ../x");
        assertTrue(said("[Steve] §cUso: /cinematic save <nombre>"));
        assertTrue(told("Steve", "A cinematic with that name already exists."));
        assertEquals(1, YamlConfiguration.loadConfiguration(file("cinematics/taken.yml")).getStringList("locations").size());
        assertTrue(told("Steve", "Error saving cinematic: ../x"));
        // file("x.yml") is where cinematics/../x.yml would land.
        assertFalse(file("x.yml").exists());
        run("Steve /cinematic save kept");
        assertTrue(told("Steve", "Cinematic saved as: §ekept"));

        // A real file now sits where ../x points, so "not found" for play ../x shows the name is
        // not resolved outside cinematics/.
        write("x.yml", "locations:\n- world,0,64,0,0,0\n");
        run("Steve /cinematic play nothing", "Steve /cinematic play ../x", "Alex /cinematic play kept all",
                "Steve /cinematic play kept", "Steve /cinematic play kept");
        assertTrue(told("Steve", "Cinematic not found: §enothing"));
        assertTrue(told("Steve", "Cinematic not found: §e../x"));
        // Alex may play alone but not for all, and the refused request leaves his game mode
        // unchanged; Steve's second play while watching is refused.
        assertTrue(told("Alex", "You don't have permission to play cinematics for all players."));
        assertEquals(GameMode.SURVIVAL, player("Alex").getGameMode());
        assertTrue(told("Steve", "You are already watching a cinematic."));
    }

    @Test
    void playFollowsThePathThenRestoresThePlayer() throws Exception {
        startWithDemo("Steve /cinematic play demo");
        // One tick puts Steve on the first point (x 0, yaw 0) in spectator mode, with Alex hidden
        // from him.
        server.tick(1);
        assertTrue(told("Steve", "Playing cinematic: §edemo"));
        assertAt(player("Steve"), 0, 0, GameMode.SPECTATOR);
        assertEquals(Set.of(player("Alex")), player("Steve").getHidden());
        assertEquals(1, count("[Steve] action bar: " + PREFIX + "Progress: §a0%"));
        // A rec request while watching does not stop playback: 30 ticks later Steve has moved on
        // along x.
        run("Steve /cinematic rec 1");
        server.tick(30);
        assertTrue(player("Steve").getLocation().getX() > 0);

        // By tick 71 the three-point demo has finished. Steve is back at his own x 4, y 70 and yaw
        // 45 in survival, with no one hidden.
        server.tick(40);
        assertTrue(told("Steve", "Cinematic finished."));
        assertAt(player("Steve"), 4, 45, GameMode.SURVIVAL);
        assertEquals(70, player("Steve").getLocation().getY());
        assertTrue(player("Steve").getHidden().isEmpty());

        // With all, Alex watches too: he is in spectator mode with Steve hidden from him.
        run("Steve /cinematic play demo all");
        server.tick(1);
        assertEquals(GameMode.SPECTATOR, player("Alex").getGameMode());
        assertEquals(Set.of(player("Steve")), player("Alex").getHidden());
    }

    @Test
    void stopEndsPlaybackOrRecording() throws Exception {
        // Alex has nothing active. Steve is stopped 10 ticks into demo and put back, and the
        // finish message never follows.
        startWithDemo("Alex /cinematic stop", "Steve /cinematic play demo");
        assertTrue(told("Alex", "There is no active cinematic to stop."));
        server.tick(10);
        run("Steve /cinematic stop");
        assertTrue(told("Steve", "Cinematic stopped."));
        server.tick(100);
        assertFalse(told("Steve", "Cinematic finished."));
        assertAt(player("Steve"), 4, 45, GameMode.SURVIVAL);
        assertTrue(player("Steve").getHidden().isEmpty());

        run("Steve /cinematic rec 1");
        // Stopping 110 ticks after rec discards the recording, so it never finishes and there is
        // nothing to save.
        server.tick(110);
        run("Steve /cinematic stop");
        assertTrue(told("Steve", "Recording stopped."));
        server.tick(30);
        run("Steve /cinematic save late");
        assertFalse(told("Steve", "Recording finished!"));
        assertTrue(told("Steve", "There is no recorded cinematic to save."));

        // Alex is not op: he may play demo but not stop all, so Steve keeps watching until his own
        // stop all ends both playbacks.
        run("Steve /cinematic play demo", "Alex /cinematic play demo", "Alex /cinematic stop all");
        assertTrue(told("Alex", "You don't have permission to stop cinematics for other players."));
        assertEquals(GameMode.SPECTATOR, player("Steve").getGameMode());
        run("Steve /cinematic stop all");
        assertEquals(GameMode.SURVIVAL, player("Steve").getGameMode());
        assertEquals(GameMode.SURVIVAL, player("Alex").getGameMode());
        assertTrue(told("Alex", "All cinematics have been stopped."));
        // The broadcast reaches each player as "[name] " plus the line, and the console as the
        // bare line, which this matches.
        assertTrue(said(PREFIX + "All cinematics have been stopped."));
    }

    @Test
    void languageChoiceHoldsForThatPlayerOnly() throws Exception {
        // The code is lower-cased and stored per player under players.<uuid>.language in
        // playerdata.yml.
        start("join Steve", "join Alex", "Steve /cinematic lang ES");
        String uuid = player("Steve").getUniqueId().toString();
        assertEquals("es", YamlConfiguration.loadConfiguration(file("playerdata.yml"))
                .getString("players." + uuid + ".language"));
        assertTrue(told("Steve", "Idioma cambiado a Español."));

        // Steve's choice changes only his own help. lang with no code and lang xx both give the
        // not-found line, 2 in all, and that line lists en, es, ru, ja and fr.
        run("Steve /cinematic", "Alex /cinematic", "Steve /cinematic lang", "Steve /cinematic lang xx");
        assertTrue(told("Steve", "=== Comandos de Cinemáticas ==="));
        assertTrue(told("Alex", "=== Cinematic Commands ==="));
        String available = "[Steve] " + PREFIX + "Idioma no encontrado. Idiomas disponibles: ";
        assertEquals(2, count(available));
        for (String code : List.of("en", "es", "ru", "ja", "fr")) {
            assertTrue(server.getOutput().stream().anyMatch(line -> line.startsWith(available) && line.contains(code)));
        }
    }

    @Test
    void languageFilesSurviveReloadAndFallBackToEnglish() throws Exception {
        start("join Steve");
        // These edits come after enable: a changed English help header, a partial de file and an
        // unknown default language. After reload the plug-in warns and uses English, keeps the
        // edited en.yml, and reads de.yml with its own prefix.
        edit("languages/en.yml", "=== Cinematic Commands ===", "=== Edited ===");
        write("languages/de.yml", "prefix: '[de] '\nlang:\n  changed: Deutsch\n");
        edit("config.yml", "default-language: en", "default-language: xx");
        run("cinematic reload", "Steve /cinematic", "Steve /cinematic lang de");
        assertTrue(said("WARNING [JCinematic] Default language xx not found. Using English instead."));
        assertTrue(told("Steve", "=== Edited ==="));
        assertTrue(said("[Steve] [de] Deutsch"));

        // With de.yml gone, Steve's stored de no longer loads after reload. His help falls back to
        // the edited English (2 edited headers in all), and lang de gives the English not-found
        // line once.
        Files.delete(file("languages/de.yml").toPath());
        run("cinematic reload", "Steve /cinematic", "Steve /cinematic lang de");
        assertEquals(2, count("[Steve] " + PREFIX + "=== Edited ==="));
        assertEquals(1, count("[Steve] " + PREFIX + "Language not found."));
    }

    @Test
    void cameraLockUndoesTurnsDuringPlaybackOnly() throws Exception {
        start("join Steve op");
        // Both points are at x 0 with yaw 0, so any other yaw during playback comes from the move.
        cinematic("demo", "0,64,0,0,0", "0,64,0,0,0");
        run("Steve /cinematic play demo");
        server.tick(1);
        // With lock-camera on, the move's position goes through but the turn is undone: x becomes
        // 5 while yaw and pitch stay 0.
        run("move Steve 5 70 5 90 30");
        assertAt(player("Steve"), 5, 0, GameMode.SPECTATOR);
        assertEquals(0, player("Steve").getLocation().getPitch());

        // Once stopped, the same turn is kept.
        run("Steve /cinematic stop", "move Steve 5 70 5 90 30");
        assertAt(player("Steve"), 5, 90, GameMode.SURVIVAL);

        // With lock-camera off after reload, a turn during playback is kept.
        edit("config.yml", "lock-camera: true", "lock-camera: false");
        run("cinematic reload", "Steve /cinematic play demo");
        server.tick(1);
        run("move Steve 5 70 5 45 30");
        assertAt(player("Steve"), 5, 45, GameMode.SPECTATOR);
    }

    @Test
    void quitCancelsPlaybackAndRecording() throws Exception {
        start("join Steve op", "join Alex op", "move Steve 4 70 4 45 0");
        cinematic("demo", "0,64,0,0,0", "10,64,0,0,0", "20,64,0,0,0");
        run("Steve /cinematic play demo", "Alex /cinematic rec 1");
        server.tick(10);
        Player steve = player("Steve");
        // The Player object is kept in steve because the server forgets him on quit; the asserts
        // check he was restored to x 4, yaw 45 and survival.
        run("quit Steve");
        assertAt(steve, 4, 45, GameMode.SURVIVAL);
        server.tick(100);
        // Alex quits 110 ticks after his rec, and the next 200 ticks print nothing at all.
        run("quit Alex");
        int lines = server.getOutput().size();
        server.tick(200);
        assertEquals(lines, server.getOutput().size());

        // Rejoining does not bring the recording back.
        run("join Alex op", "Alex /cinematic save demo2");
        assertTrue(told("Alex", "There is no recorded cinematic to save."));
    }

    @Test
    void disableRestoresViewers() throws Exception {
        startWithDemo("join Bob op", "Bob /cinematic rec 1");
        // Bob's one-second recording is over by tick 130; he then moves, and Steve starts demo.
        server.tick(130);
        run("move Bob 7 64 0 90 0", "Steve /cinematic play demo");
        server.tick(10);
        // Disabling the plug-in puts Steve back and leaves Bob where he moved; 50 more ticks do
        // not move Steve, so playback has stopped.
        server.stop();

        assertAt(player("Bob"), 7, 90, GameMode.SURVIVAL);
        assertAt(player("Steve"), 4, 45, GameMode.SURVIVAL);
        assertTrue(player("Steve").getHidden().isEmpty());
        server.tick(50);
        assertAt(player("Steve"), 4, 45, GameMode.SURVIVAL);
    }

    @Test
    void consoleMayOnlyReload() throws Exception {
        start("cinematic play demo", "cinematic lang es");

        // The console runs reload and help, but play and lang each get the players-only line.
        assertEquals(2, count(PREFIX + "This command can only be used by players."));
    }

    @Test
    void smoothingBranchesGiveTheirFrameCounts() throws Exception {
        // 21 points along x from 0 to 20, so 20 gaps.
        String[] line = IntStream.range(0, 21).mapToObj(i -> i + ",64,0,0,0").toArray(String[]::new);

        // 201 frames is 20 gaps times 10 plus the last point, and the two-point case's 11 is 1 gap
        // times 10 plus 1, so these configs put 10 frames in a gap. The Bezier branch adds one
        // frame on the long path, and with smoothing off each point is one frame, 21 in all.
        assertEquals(201, frames("use-bezier-curves: false", line).size());
        assertEquals(202, frames("use-bezier-curves: true", line).size());
        assertEquals(21, frames("smooth-transitions: false", line).size());
        assertEquals(11, frames("use-bezier-curves: true", "0,64,0,0,0", "5,64,0,0,0").size());

        // 1200 points 0.1 apart, x 0 to 119.9, with 2 frames a gap; no frame may leave [0, 120),
        // so the path must not overshoot the points.
        String[] minute = IntStream.range(0, 1200).mapToObj(i -> i / 10.0 + ",64,0,0,0").toArray(String[]::new);
        for (Location frame : frames("interpolation-points: 2", minute)) {
            assertTrue(frame.getX() >= 0 && frame.getX() < 120, "x " + frame.getX());
        }
    }

    @Test
    void easingSpacesInBetweenFramesAndYawTakesTheShortWay() throws Exception {
        List<Double> xs = new ArrayList<>();
        // With 4 frames a gap from x 0 to 16, the in-between frames sit 1/16, 1/2 and 15/16 of the
        // way, giving x 1, 8 and 15, so eased frames bunch near both ends.
        for (Location frame : frames("interpolation-points: 4", "0,64,0,0,0", "16,64,0,0,0")) {
            xs.add(frame.getX());
        }
        assertEquals(List.of(0.0, 1.0, 8.0, 15.0, 16.0), xs);

        for (String branch : List.of("use-bezier-curves: false", "use-bezier-curves: true")) {
            // Yaw goes 170, -170, 170, each 20 degrees apart across 180. The short way keeps every
            // frame within about 25.8 degrees of 180, where cos is below -0.9, while the long way
            // would pass 0. Two gaps times 10 plus 1 gives 21 frames linear, one more with Bezier.
            List<Location> frames = frames(branch + "\nuse-easing: false",
                    "0,64,0,170,0", "0,64,0,-170,0", "0,64,0,170,0");
            assertEquals(branch.endsWith("true") ? 22 : 21, frames.size());
            for (Location frame : frames) {
                assertTrue(Math.cos(Math.toRadians(frame.getYaw())) < -0.9, branch + " yaw " + frame.getYaw());
            }
        }
    }
}
