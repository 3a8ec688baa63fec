/*
 * Records a player's camera path tick by tick, saves it as a YAML list of coordinates, and replays
 * it for one player or all players in spectator mode, with per-player message languages. The
 * /cinematic command goes to onCommand, which passes it to handlers that share per-UUID maps of
 * tasks, samples and saved start places. A recording is a five-second countdown task followed by a
 * one-tick sampler. A playback loads a file, may smooth it with linear or piecewise Bezier
 * interpolation, and then teleports through the points on a timer. Finishing, stopping, quitting
 * and disabling each restore the stored start place and game mode and clear the player's entries.
 */
package js.jcinematic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plugin registers itself both as command executor and as event listener, so the maps below
 * are touched by command handlers, synchronous scheduler tasks and event handlers, all of which
 * Bukkit runs on the main server thread.
 */
public class JCinematic extends JavaPlugin implements Listener {

    /**
     * Samples gathered by the per-tick recorder. They stay after the recording ends so save can
     * write them, and are removed by a successful save, a stop, a quit or a disable.
     */
    private final Map<UUID, List<Location>> recordedLocations = new HashMap<>();
    /**
     * Recording length in ticks, seconds times 20; the recorder finishes once ticksRecorded
     * reaches it.
     */
    private final Map<UUID, Integer> recordingDurations = new HashMap<>();
    /**
     * Count of samples taken so far, read and incremented by the recorder on every tick.
     */
    private final Map<UUID, Integer> ticksRecorded = new HashMap<>();
    /**
     * Where a player stood before a recording or playback began; finishPlayback only restores
     * anything when this entry is present.
     */
    private final Map<UUID, Location> initialLocations = new HashMap<>();
    /**
     * Game mode to give back when playback ends, stored and removed together with the matching
     * initialLocations entry.
     */
    private final Map<UUID, GameMode> playerGameModes = new HashMap<>();
    /**
     * One running playback task per player; a key here blocks a second playback and marks the
     * player as watching.
     */
    private final Map<UUID, BukkitTask> cinematicTasks = new HashMap<>();
    /**
     * Holds the countdown task first and then the sampler that replaces it, so a key here means a
     * recording is in progress in either phase.
     */
    private final Map<UUID, BukkitTask> recordingTasks = new HashMap<>();
    /**
     * Viewers whose head turns are undone by onPlayerMove; filled only when lockCamera is set at
     * playback start.
     */
    private final Set<UUID> lockedPlayers = new HashSet<>();
    /**
     * For each viewer, the players hidden from them at playback start, so exactly those can be
     * shown again afterwards.
     */
    private final Map<UUID, Set<UUID>> hiddenPlayersMap = new HashMap<>();

    private GameMode endGameMode;
    /**
     * Ticks between two playback teleports, passed unchanged as the timer period.
     */
    private int cinematicSpeed;
    private boolean showActionBar;
    private String actionBarFormat;
    private boolean hideOtherPlayers;
    private boolean lockCamera;
    private boolean smoothTransitions;
    /**
     * Steps per gap between two recorded points; a value of 1 or less turns interpolation off.
     */
    private int interpolationPoints;
    private boolean useBezierCurves;
    private boolean useEasing;
    private String defaultLanguage;
    /**
     * Keyed by language code, the file name without ".yml"; emptied and refilled by reloadPlugin.
     */
    private Map<String, LanguageFile> languages = new HashMap<>();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);

        // saveDefaultConfig writes the bundled config.yml only when none exists, so loadConfig
        // then reads the server's own file.
        saveDefaultConfig();
        loadConfig();

        // Languages load after the config because loadLanguages checks the configured default
        // language against the files it finds.
        loadLanguages();

        setupCommands();

        logStartup();
    }

    private void loadConfig() {
        // Re-reading from disk first lets reloadPlugin pick up edits made while the server runs.
        reloadConfig();
        FileConfiguration config = getConfig();

        config.addDefault("end-game-mode", "SURVIVAL");
        config.addDefault("cinematic-speed", 3);
        config.addDefault("show-action-bar", true);
        config.addDefault("action-bar-format", "§ePregreso: §a%progress%%");
        config.addDefault("hide-other-players", true);
        config.addDefault("lock-camera", true);
        config.addDefault("smooth-transitions", true);
        config.addDefault("interpolation-points", 10);
        config.addDefault("use-bezier-curves", true);
        config.addDefault("use-easing", true);

        config.addDefault("default-language", "en");

        // copyDefaults(true) followed by saveConfig writes any missing key into config.yml with
        // its default value, while keys already set keep their values.
        config.options().copyDefaults(true);
        saveConfig();

        // The name is upper-cased before GameMode.valueOf, so "survival" also matches; a name that
        // is no game mode makes valueOf throw IllegalArgumentException, and the settings after
        // this line are then not read.
        endGameMode = GameMode.valueOf(config.getString("end-game-mode", "SURVIVAL").toUpperCase());
        cinematicSpeed = config.getInt("cinematic-speed", 3);
        showActionBar = config.getBoolean("show-action-bar", true);
        actionBarFormat = config.getString("action-bar-format", "§ePregreso: §a%progress%%");
        hideOtherPlayers = config.getBoolean("hide-other-players", true);
        lockCamera = config.getBoolean("lock-camera", true);
        smoothTransitions = config.getBoolean("smooth-transitions", true);
        interpolationPoints = config.getInt("interpolation-points", 10);
        useBezierCurves = config.getBoolean("use-bezier-curves", true);
        useEasing = config.getBoolean("use-easing", true);
        defaultLanguage = config.getString("default-language", "en");

        // Both folders are created up front so saving a cinematic and creating language files have
        // a parent directory to write into.
        File cinematicDir = new File(getDataFolder(), "cinematics");
        if (!cinematicDir.exists()) {
            cinematicDir.mkdirs();
        }

        File langDir = new File(getDataFolder(), "languages");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }
    }

    /**
     * Only settings and language files are reread. A running playback keeps the timer period it
     * started with, while flags read inside the tasks, such as showActionBar, take effect on their
     * next run.
     */
    public void reloadPlugin() {
        loadConfig();
        // Clearing first drops codes whose files were deleted since the last load.
        languages.clear();
        loadLanguages();
    }

    private void loadLanguages() {
        // Each of these five files is written only when missing, so edited texts survive reloads;
        // any further .yml file placed in the folder is picked up by the scan below as an extra
        // language.
        createDefaultLanguageFile("en");
        createDefaultLanguageFile("es");
        createDefaultLanguageFile("ru");
        createDefaultLanguageFile("ja");
        createDefaultLanguageFile("fr");

        File langDir = new File(getDataFolder(), "languages");
        if (langDir.exists() && langDir.isDirectory()) {
            for (File file : langDir.listFiles()) {
                if (file.isFile() && file.getName().endsWith(".yml")) {
                    // The code is the file name without its extension, e.g. de.yml gives de, which
                    // is what /cinematic lang and default-language have to match.
                    String langCode = file.getName().replace(".yml", "");
                    languages.put(langCode, new LanguageFile(this, langCode));
                }
            }
        }

        // The fallback to en changes only the value in memory; config.yml keeps the configured
        // setting.
        if (!languages.containsKey(defaultLanguage)) {
            getLogger().warning("Default language " + defaultLanguage + " not found. Using English instead.");
            defaultLanguage = "en";

            // Recreates and registers en when the scan above did not find it, so getMessage has
            // the fallback language in the map.
            if (!languages.containsKey("en")) {
                createDefaultLanguageFile("en");
                languages.put("en", new LanguageFile(this, "en"));
            }
        }
    }

    /**
     * Does nothing when the file exists. Otherwise it creates the file empty, loads it as YAML,
     * sets the built-in texts for the given code and saves it, so the keys land in the file.
     */
    private void createDefaultLanguageFile(String langCode) {
        File langFile = new File(getDataFolder(), "languages/" + langCode + ".yml");

        if (!langFile.exists()) {
            try {
                langFile.createNewFile();
                YamlConfiguration config = YamlConfiguration.loadConfiguration(langFile);

                if (langCode.equals("en")) {
                    // Each language stores its own prefix, which getMessage puts in front of every
                    // message it returns.
                    config.set("prefix", "§6[JCinematic] §r");

                    // Texts use § colour codes. Placeholders such as %name%, %error%, %progress%
                    // and %languages% are filled in by callers with String.replace, and in
                    // "%progress%%" the trailing % stays as a literal percent sign.
                    config.set("recording.started", "Recording started!");
                    config.set("recording.finished", "Recording finished!");
                    config.set("recording.save_prompt", "Use §6/cinematic save <name> §rto save the cinematic.");
                    config.set("recording.already_recording", "You are already recording a cinematic.");
                    config.set("recording.duration_invalid", "Duration must be greater than 0 seconds.");
                    config.set("recording.countdown", "Preparing recording...");

                    config.set("save.no_recording", "There is no recorded cinematic to save.");
                    config.set("save.exists", "A cinematic with that name already exists.");
                    config.set("save.success", "Cinematic saved as: §e%name%");
                    config.set("save.error", "Error saving cinematic: %error%");

                    config.set("play.not_found", "Cinematic not found: §e%name%");
                    config.set("play.already_playing", "You are already watching a cinematic.");
                    config.set("play.started", "Playing cinematic: §e%name%");
                    config.set("play.finished", "Cinematic finished.");
                    config.set("play.progress", "Progress: §a%progress%%");

                    config.set("stop.none_active", "There is no active cinematic to stop.");
                    config.set("stop.stopped", "Cinematic stopped.");
                    config.set("stop.recording_stopped", "Recording stopped.");
                    config.set("stop.all_stopped", "All cinematics have been stopped.");

                    config.set("reload.success", "Configuration reloaded successfully!");
                    config.set("reload.no_permission", "You don't have permission to reload the plugin.");

                    config.set("error.player_only", "This command can only be used by players.");
                    config.set("error.no_permission", "You don't have permission to use this command.");
                    config.set("error.no_permission_all", "You don't have permission to play cinematics for all players.");
                    config.set("error.no_permission_stop_all", "You don't have permission to stop cinematics for other players.");
                    config.set("error.general", "An error occurred: %error%");

                    config.set("help.title", "=== Cinematic Commands ===");
                    config.set("help.rec", "§e/cinematic rec <duration> §7- Start recording a cinematic");
                    config.set("help.save", "§e/cinematic save <name> §7- Save the recorded cinematic");
                    config.set("help.play", "§e/cinematic play <name> [all] §7- Play a cinematic");
                    config.set("help.stop", "§e/cinematic stop [all] §7- Stop the current cinematic");
                    config.set("help.lang", "§e/cinematic lang <language> §7- Change your language");
                    config.set("help.reload", "§e/cinematic reload §7- Reload the plugin configuration");
                    config.set("help.footer", "===========================");

                    config.set("lang.changed", "Language changed to English.");
                    config.set("lang.not_found", "Language not found. Available languages: %languages%");
                } else if (langCode.equals("es")) {
                    config.set("prefix", "§6[JCinematic] §r");

                    config.set("recording.started", "¡Grabación iniciada!");
                    config.set("recording.finished", "¡Grabación finalizada!");
                    config.set("recording.save_prompt", "Usa §6/cinematic save <nombre> §epara guardar la cinemática.");
                    config.set("recording.already_recording", "Ya estás grabando una cinemática.");
                    config.set("recording.duration_invalid", "La duración debe ser mayor a 0 segundos.");
                    config.set("recording.countdown", "Preparando grabación...");

                    config.set("save.no_recording", "No hay ninguna cinemática grabada para guardar.");
                    config.set("save.exists", "Ya existe una cinemática con ese nombre.");
                    config.set("save.success", "Cinemática guardada como: §e%name%");
                    config.set("save.error", "Error al guardar la cinemática: %error%");

                    config.set("play.not_found", "No se encontró la cinemática: §e%name%");
                    config.set("play.already_playing", "Ya estás viendo una cinemática.");
                    config.set("play.started", "Reproduciendo cinemática: §e%name%");
                    config.set("play.finished", "Cinemática finalizada.");
                    config.set("play.progress", "Progreso: §a%progress%%");

                    config.set("stop.none_active", "No hay ninguna cinemática activa para detener.");
                    config.set("stop.stopped", "Cinemática detenida.");
                    config.set("stop.recording_stopped", "Grabación detenida.");
                    config.set("stop.all_stopped", "Todas las cinemáticas han sido detenidas.");

                    config.set("reload.success", "¡Configuración recargada con éxito!");
                    config.set("reload.no_permission", "No tienes permiso para recargar el plugin.");

                    config.set("error.player_only", "Este comando solo puede ser usado por jugadores.");
                    config.set("error.no_permission", "No tienes permiso para usar este comando.");
                    config.set("error.no_permission_all", "No tienes permiso para reproducir cinemáticas para todos.");
                    config.set("error.no_permission_stop_all", "No tienes permiso para detener cinemáticas de otros jugadores.");
                    config.set("error.general", "Ocurrió un error: %error%");

                    config.set("help.title", "=== Comandos de Cinemáticas ===");
                    config.set("help.rec", "§e/cinematic rec <duración> §7- Inicia la grabación de una cinemática");
                    config.set("help.save", "§e/cinematic save <nombre> §7- Guarda la cinemática grabada");
                    config.set("help.play", "§e/cinematic play <nombre> [todos] §7- Reproduce una cinemática");
                    config.set("help.stop", "§e/cinematic stop [todos] §7- Detiene la cinemática actual");
                    config.set("help.lang", "§e/cinematic lang <idioma> §7- Cambia tu idioma");
                    config.set("help.reload", "§e/cinematic reload §7- Recarga la configuración del plugin");
                    config.set("help.footer", "===========================");

                    config.set("lang.changed", "Idioma cambiado a Español.");
                    config.set("lang.not_found", "Idioma no encontrado. Idiomas disponibles: %languages%");
                } else if (langCode.equals("ru")) {
                    config.set("prefix", "§6[JCinematic] §r");

                    config.set("recording.started", "Запись начата!");
                    config.set("recording.finished", "Запись завершена!");
                    config.set("recording.save_prompt", "Используйте §6/cinematic save <имя> §rчтобы сохранить кинематику.");
                    config.set("recording.already_recording", "Вы уже записываете кинематику.");
                    config.set("recording.duration_invalid", "Продолжительность должна быть больше 0 секунд.");
                    config.set("recording.countdown", "Подготовка к записи...");

                    config.set("save.no_recording", "Нет записанной кинематики для сохранения.");
                    config.set("save.exists", "Кинематика с таким именем уже существует.");
                    config.set("save.success", "Кинематика сохранена как: §e%name%");
                    config.set("save.error", "Ошибка при сохранении кинематики: %error%");

                    config.set("play.not_found", "Кинематика не найдена: §e%name%");
                    config.set("play.already_playing", "Вы уже просматриваете кинематику.");
                    config.set("play.started", "Воспроизведение кинематики: §e%name%");
                    config.set("play.finished", "Кинематика завершена.");
                    config.set("play.progress", "Прогресс: §a%progress%%");

                    config.set("stop.none_active", "Нет активной кинематики для остановки.");
                    config.set("stop.stopped", "Кинематика остановлена.");
                    config.set("stop.recording_stopped", "Запись остановлена.");
                    config.set("stop.all_stopped", "Все кинематики были остановлены.");

                    config.set("reload.success", "Конфигурация успешно перезагружена!");
                    config.set("reload.no_permission", "У вас нет разрешения на перезагрузку плагина.");

                    config.set("error.player_only", "Эта команда может использоваться только игроками.");
                    config.set("error.no_permission", "У вас нет разрешения на использование этой команды.");
                    config.set("error.no_permission_all", "У вас нет разрешения на воспроизведение кинематики для всех игроков.");
                    config.set("error.no_permission_stop_all", "У вас нет разрешения на остановку кинематики для других игроков.");
                    config.set("error.general", "Произошла ошибка: %error%");

                    config.set("help.title", "=== Команды кинематики ===");
                    config.set("help.rec", "§e/cinematic rec <продолжительность> §7- Начать запись кинематики");
                    config.set("help.save", "§e/cinematic save <имя> §7- Сохранить записанную кинематику");
                    config.set("help.play", "§e/cinematic play <имя> [все] §7- Воспроизвести кинематику");
                    config.set("help.stop", "§e/cinematic stop [все] §7- Остановить текущую кинематику");
                    config.set("help.lang", "§e/cinematic lang <язык> §7- Изменить ваш язык");
                    config.set("help.reload", "§e/cinematic reload §7- Перезагрузить конфигурацию плагина");
                    config.set("help.footer", "===========================");

                    config.set("lang.changed", "Язык изменен на Русский.");
                    config.set("lang.not_found", "Язык не найден. Доступные языки: %languages%");
                } else if (langCode.equals("ja")) {
                    config.set("prefix", "§6[JCinematic] §r");

                    config.set("recording.started", "録画開始！");
                    config.set("recording.finished", "録画完了！");
                    config.set("recording.save_prompt", "§6/cinematic save <名前> §rを使用して映像を保存してください。");
                    config.set("recording.already_recording", "すでに映像を録画中です。");
                    config.set("recording.duration_invalid", "録画時間は0秒より大きくなければなりません。");
                    config.set("recording.countdown", "録画準備中...");

                    config.set("save.no_recording", "保存する録画された映像がありません。");
                    config.set("save.exists", "その名前の映像はすでに存在します。");
                    config.set("save.success", "映像を保存しました: §e%name%");
                    config.set("save.error", "映像の保存中にエラーが発生しました: %error%");

                    config.set("play.not_found", "映像が見つかりません: §e%name%");
                    config.set("play.already_playing", "すでに映像を視聴中です。");
                    config.set("play.started", "映像再生中: §e%name%");
                    config.set("play.finished", "映像再生完了。");
                    config.set("play.progress", "進行状況: §a%progress%%");

                    config.set("stop.none_active", "停止する映像がありません。");
                    config.set("stop.stopped", "映像を停止しました。");
                    config.set("stop.recording_stopped", "録画を停止しました。");
                    config.set("stop.all_stopped", "すべての映像が停止されました。");

                    config.set("reload.success", "設定を正常に再読み込みしました！");
                    config.set("reload.no_permission", "プラグインを再読み込みする権限がありません。");

                    config.set("error.player_only", "このコマンドはプレイヤーのみが使用できます。");
                    config.set("error.no_permission", "このコマンドを使用する権限がありません。");
                    config.set("error.no_permission_all", "すべてのプレイヤーに映像を再生する権限がありません。");
                    config.set("error.no_permission_stop_all", "他のプレイヤーの映像を停止する権限がありません。");
                    config.set("error.general", "エラーが発生しました: %error%");

                    config.set("help.title", "=== シネマティックコマンド ===");
                    config.set("help.rec", "§e/cinematic rec <時間> §7- 映像の録画を開始");
                    config.set("help.save", "§e/cinematic save <名前> §7- 録画した映像を保存");
                    config.set("help.play", "§e/cinematic play <名前> [all] §7- 映像を再生");
                    config.set("help.stop", "§e/cinematic stop [all] §7- 現在の映像を停止");
                    config.set("help.lang", "§e/cinematic lang <言語> §7- 言語を変更");
                    config.set("help.reload", "§e/cinematic reload §7- プラグイン設定を再読み込み");
                    config.set("help.footer", "===========================");

                    config.set("lang.changed", "言語が日本語に変更されました。");
                    config.set("lang.not_found", "言語が見つかりません。利用可能な言語: %languages%");
                } else if (langCode.equals("fr")) {
                    config.set("prefix", "§6[JCinematic] §r");

                    config.set("recording.started", "Enregistrement démarré !");
                    config.set("recording.finished", "Enregistrement terminé !");
                    config.set("recording.save_prompt", "Utilisez §6/cinematic save <nom> §rpour sauvegarder la cinématique.");
                    config.set("recording.already_recording", "Vous enregistrez déjà une cinématique.");
                    config.set("recording.duration_invalid", "La durée doit être supérieure à 0 secondes.");
                    config.set("recording.countdown", "Préparation de l'enregistrement...");

                    config.set("save.no_recording", "Il n'y a pas de cinématique enregistrée à sauvegarder.");
                    config.set("save.exists", "Une cinématique avec ce nom existe déjà.");
                    config.set("save.success", "Cinématique sauvegardée sous: §e%name%");
                    config.set("save.error", "Erreur lors de la sauvegarde de la cinématique: %error%");

                    config.set("play.not_found", "Cinématique non trouvée: §e%name%");
                    config.set("play.already_playing", "Vous regardez déjà une cinématique.");
                    config.set("play.started", "Lecture de la cinématique: §e%name%");
                    config.set("play.finished", "Cinématique terminée.");
                    config.set("play.progress", "Progression: §a%progress%%");

                    config.set("stop.none_active", "Il n'y a pas de cinématique active à arrêter.");
                    config.set("stop.stopped", "Cinématique arrêtée.");
                    config.set("stop.recording_stopped", "Enregistrement arrêté.");
                    config.set("stop.all_stopped", "Toutes les cinématiques ont été arrêtées.");

                    config.set("reload.success", "Configuration rechargée avec succès !");
                    config.set("reload.no_permission", "Vous n'avez pas la permission de recharger le plugin.");

                    config.set("error.player_only", "Cette commande ne peut être utilisée que par des joueurs.");
                    config.set("error.no_permission", "Vous n'avez pas la permission d'utiliser cette commande.");
                    config.set("error.no_permission_all", "Vous n'avez pas la permission de jouer des cinématiques pour tous les joueurs.");
                    config.set("error.no_permission_stop_all", "Vous n'avez pas la permission d'arrêter les cinématiques des autres joueurs.");
                    config.set("error.general", "Une erreur s'est produite: %error%");

                    config.set("help.title", "=== Commandes Cinématiques ===");
                    config.set("help.rec", "§e/cinematic rec <durée> §7- Commencer l'enregistrement d'une cinématique");
                    config.set("help.save", "§e/cinematic save <nom> §7- Sauvegarder la cinématique enregistrée");
                    config.set("help.play", "§e/cinematic play <nom> [tous] §7- Jouer une cinématique");
                    config.set("help.stop", "§e/cinematic stop [tous] §7- Arrêter la cinématique actuelle");
                    config.set("help.lang", "§e/cinematic lang <langue> §7- Changer votre langue");
                    config.set("help.reload", "§e/cinematic reload §7- Recharger la configuration du plugin");
                    config.set("help.footer", "===========================");

                    config.set("lang.changed", "Langue changée en Français.");
                    config.set("lang.not_found", "Langue non trouvée. Langues disponibles: %languages%");
                }

                config.save(langFile);
            } catch (IOException e) {
                getLogger().severe("Could not create language file: " + langCode);
                e.printStackTrace();
            }
        }
    }

    private void setupCommands() {
        // getCommand finds only commands declared in the plugin's plugin.yml.
        getCommand("cinematic").setExecutor(this);
    }

    /**
     * Writes a startup banner with the version taken from the plugin description.
     */
    private void logStartup() {
        getLogger().info("========================");
        getLogger().info("JCinematic Plugin Enabled!");
        getLogger().info("Author: ExampleAuthor");
        getLogger().info("Version: " + getDescription().getVersion());
        getLogger().info("========================");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Players get the help in their chosen language, while the console gets a fixed English
        // text listing only reload, the one subcommand it can run.
        if (args.length == 0) {
            if (sender instanceof Player) {
                sendHelpMessage((Player) sender);
            } else {
                sender.sendMessage("§6=== JCinematic Commands ===");
                sender.sendMessage("§e/cinematic reload §7- Reload the plugin configuration");
                sender.sendMessage("§6===========================");
            }
            return true;
        }

        // Reload is matched before the player check so the console can use it; players get texts
        // in their chosen language and the console fixed English ones.
        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("cinematic.reload")) {
                if (sender instanceof Player) {
                    sender.sendMessage(getMessage("reload.no_permission", (Player) sender));
                } else {
                    sender.sendMessage("§cYou don't have permission to reload the plugin.");
                }
                return true;
            }

            reloadPlugin();

            if (sender instanceof Player) {
                sender.sendMessage(getMessage("reload.success", (Player) sender));
            } else {
                sender.sendMessage("§aConfiguration reloaded successfully!");
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            // Passing a null player makes getMessage answer in the default language, since the
            // console has no saved preference.
            sender.sendMessage(getMessage("error.player_only", null));
            return true;
        }

        Player player = (Player) sender;

        try {
            // Subcommands match in any case. Every subcommand except lang checks its own
            // permission node before its handler runs, and an unknown subcommand shows the help.
            switch (args[0].toLowerCase()) {
                case "rec":
                    if (!player.hasPermission("cinematic.rec")) {
                        player.sendMessage(getMessage("error.no_permission", player));
                        return true;
                    }
                    handleRecording(player, args);
                    return true;

                case "save":
                    if (!player.hasPermission("cinematic.save")) {
                        player.sendMessage(getMessage("error.no_permission", player));
                        return true;
                    }
                    handleSaving(player, args);
                    return true;

                case "play":
                    if (!player.hasPermission("cinematic.play")) {
                        player.sendMessage(getMessage("error.no_permission", player));
                        return true;
                    }
                    handlePlayback(player, args);
                    return true;

                case "stop":
                    if (!player.hasPermission("cinematic.stop")) {
                        player.sendMessage(getMessage("error.no_permission", player));
                        return true;
                    }
                    handleStop(player, args);
                    return true;

                // lang has no permission check, so any player may choose their message language.
                case "lang":
                    handleLanguageChange(player, args);
                    return true;

                default:
                    sendHelpMessage(player);
                    return true;
            }
        } catch (Exception e) {
            player.sendMessage(getMessage("error.general", player).replace("%error%", e.getMessage()));
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Stores the choice in playerdata.yml under players.<uuid>.language, the same path getMessage
     * reads for each message.
     */
    private void handleLanguageChange(Player player, String[] args) {
        // Without a code, or with an unknown one in the branch below, the player gets the list of
        // loaded codes; their order follows HashMap iteration and is not fixed.
        if (args.length < 2) {
            StringBuilder availableLangs = new StringBuilder();
            for (String lang : languages.keySet()) {
                availableLangs.append(lang).append(", ");
            }
            // Drops the trailing ", " left by the loop, e.g. "en, es, " becomes "en, es"; with no
            // languages the builder stays empty and the length check skips the cut.
            if (availableLangs.length() > 2) {
                availableLangs.setLength(availableLangs.length() - 2);
            }

            player.sendMessage(getMessage("lang.not_found", player)
                .replace("%languages%", availableLangs.toString()));
            return;
        }

        // The code is lower-cased, so /cinematic lang ES finds the es entry.
        String langCode = args[1].toLowerCase();
        if (languages.containsKey(langCode)) {
            File playerDataFile = new File(getDataFolder(), "playerdata.yml");
            // Loading the whole file, setting one key and saving it back keeps the other players'
            // entries.
            YamlConfiguration playerData = YamlConfiguration.loadConfiguration(playerDataFile);

            playerData.set("players." + player.getUniqueId() + ".language", langCode);

            try {
                playerData.save(playerDataFile);

                // The confirmation is fetched after the save, so it already comes in the newly
                // chosen language.
                player.sendMessage(getMessage("lang.changed", player));
            } catch (IOException e) {
                // On a failed save the player gets no message; only the console warning is
                // written.
                getLogger().warning("Could not save player language preference: " + e.getMessage());
            }
        } else {
            StringBuilder availableLangs = new StringBuilder();
            for (String lang : languages.keySet()) {
                availableLangs.append(lang).append(", ");
            }
            if (availableLangs.length() > 2) {
                availableLangs.setLength(availableLangs.length() - 2);
            }

            player.sendMessage(getMessage("lang.not_found", player)
                .replace("%languages%", availableLangs.toString()));
        }
    }

    private void handleRecording(Player player, String[] args) {
        UUID playerUUID = player.getUniqueId();

        // A key in recordingTasks covers the countdown as well, so a second rec during the
        // five-second countdown is refused.
        if (recordingTasks.containsKey(playerUUID)) {
            player.sendMessage(getMessage("recording.already_recording", player));
            return;
        }

        if (args.length < 2) {
            player.sendMessage("§cUso: /cinematic rec <duración>");
            return;
        }

        try {
            // Non-numbers and values of 0 or less get the same invalid-duration text; the value is
            // read as seconds.
            int duration = Integer.parseInt(args[1]);
            if (duration <= 0) {
                player.sendMessage(getMessage("recording.duration_invalid", player));
                return;
            }

            startRecording(player, duration);
        } catch (NumberFormatException e) {
            player.sendMessage(getMessage("recording.duration_invalid", player));
        }
    }

    private void startRecording(Player player, int duration) {
        UUID playerUUID = player.getUniqueId();

        // Samples and counter are reset before the countdown, so a new recording discards an
        // unsaved earlier one.
        recordedLocations.put(playerUUID, new ArrayList<>());
        // Seconds become ticks at 20 per second, e.g. a duration of 10 gives 200 samples.
        recordingDurations.put(playerUUID, duration * 20);
        ticksRecorded.put(playerUUID, 0);

        // A running playback keeps its own values; the recording's are dropped when it ends.
        initialLocations.putIfAbsent(playerUUID, player.getLocation());
        playerGameModes.putIfAbsent(playerUUID, player.getGameMode());

        // The countdown runs at once and then every 20 ticks: titles 5, 4, 3, 2, 1 appear on the
        // first five runs, and the sixth run, 100 ticks after the first, starts sampling.
        recordingTasks.put(playerUUID, new BukkitRunnable() {
            int countdown = 5;

            @Override
            public void run() {
                // The countdown task is kept in recordingTasks while it counts. It cancels itself
                // and starts the per-tick recorder, which takes its place in recordingTasks.
                if (countdown > 0) {
                    // The last three sendTitle arguments are fade-in, stay and fade-out ticks, 20
                    // in total, matching the one-second spacing of the countdown.
                    player.sendTitle("§e" + countdown, getMessage("recording.countdown", player), 5, 10, 5);
                    countdown--;
                } else {
                    cancel();
                    startLocationRecording(player);
                }
            }
        }.runTaskTimer(this, 0L, 20L));
    }

    /**
     * Samples the player's location once per tick; the task's first run comes without delay.
     */
    private void startLocationRecording(Player player) {
        UUID playerUUID = player.getUniqueId();

        BukkitTask recordingTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Both maps are read by UUID on each run; stop, quit and disable cancel this task
                // before or while removing them.
                int currentTicks = ticksRecorded.get(playerUUID);
                int maxTicks = recordingDurations.get(playerUUID);

                if (currentTicks < maxTicks) {
                    // Each sample is stored as its own copy of the location at that tick.
                    recordedLocations.get(playerUUID).add(player.getLocation().clone());
                    ticksRecorded.put(playerUUID, currentTicks + 1);

                    // Progress uses the count before the increment, so with 200 ticks the bar
                    // shows 0, 10, ... 90 and never 100; the text comes from play.progress, the
                    // key playback also uses.
                    if (showActionBar && currentTicks % 20 == 0) {
                        int progress = (int) ((double) currentTicks / maxTicks * 100);

                        String message = getMessage("play.progress", player)
                                .replace("%progress%", String.valueOf(progress));

                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
                    }
                } else {
                    // Once maxTicks samples are taken the next run finishes, e.g. 200 samples are
                    // taken on runs 1 to 200 and run 201 ends the recording.
                    finishRecording(player);
                    cancel();
                }
            }
        }.runTaskTimer(this, 0L, 1L);

        // Replaces the countdown entry for this UUID with the sampler, keeping one recording task
        // per player in the map.
        recordingTasks.put(playerUUID, recordingTask);
        player.sendMessage(getMessage("recording.started", player));
    }

    private void finishRecording(Player player) {
        UUID playerUUID = player.getUniqueId();

        // Removing the task entry is what lets save accept the samples.
        recordingTasks.remove(playerUUID);
        // If a playback started during the recording, its start place and game mode are kept for
        // finishPlayback; otherwise the recording's copies are dropped, since recording itself
        // changes neither.
        if (!cinematicTasks.containsKey(playerUUID)) {
            initialLocations.remove(playerUUID);
            playerGameModes.remove(playerUUID);
        }

        player.sendMessage(getMessage("recording.finished", player));
        player.sendMessage(getMessage("recording.save_prompt", player));
    }

    private void handleSaving(Player player, String[] args) {
        UUID playerUUID = player.getUniqueId();

        // Saving is refused while the countdown or sampler is still running and when there are no
        // samples, so only a completed recording can be written.
        if (recordingTasks.containsKey(playerUUID) || !recordedLocations.containsKey(playerUUID)
                || recordedLocations.get(playerUUID).isEmpty()) {
            player.sendMessage(getMessage("save.no_recording", player));
            return;
        }

        if (args.length < 2) {
            player.sendMessage("§cUso: /cinematic save <nombre>");
            return;
        }

        // The name is lower-cased, as play also does, so both find the same file.
        String name = args[1].toLowerCase();
        File cinematicFile = getCinematicFile(name);

        // getCinematicFile gives null for a name whose path leaves the cinematics folder; the name
        // itself is then shown where the error text would go.
        if (cinematicFile == null) {
            player.sendMessage(getMessage("save.error", player).replace("%error%", name));
            return;
        }

        try {
            // An existing file is never overwritten; the player must pick another name.
            if (cinematicFile.exists()) {
                player.sendMessage(getMessage("save.exists", player));
                return;
            }

            YamlConfiguration config = new YamlConfiguration();
            config.set("name", name);
            config.set("creator", player.getName());
            // Creation time in milliseconds since the epoch; creator and created are written but
            // playback reads only locations.
            config.set("created", System.currentTimeMillis());

            List<String> locationStrings = new ArrayList<>();
            for (Location loc : recordedLocations.get(playerUUID)) {
                // Locale.ROOT keeps '.' as decimal separator so the comma-separated fields can be parsed back
                locationStrings.add(String.format(Locale.ROOT, "%s,%f,%f,%f,%f,%f",
                        loc.getWorld().getName(),
                        loc.getX(), loc.getY(), loc.getZ(),
                        loc.getYaw(), loc.getPitch()));
            }

            // Each sample is one line "world,x,y,z,yaw,pitch" with six decimals from %f, e.g.
            // "world,10.500000,64.000000,-3.250000,90.000000,15.000000".
            config.set("locations", locationStrings);
            config.save(cinematicFile);

            player.sendMessage(getMessage("save.success", player).replace("%name%", name));
            // Samples are dropped only after a successful save, so after an IOException the player
            // can retry with the same recording.
            recordedLocations.remove(playerUUID);

        } catch (IOException e) {
            player.sendMessage(getMessage("save.error", player).replace("%error%", e.getMessage()));
        }
    }

    private void handlePlayback(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§cUso: /cinematic play <nombre> [todos]");
            return;
        }

        String name = args[1].toLowerCase();
        boolean playForAll = args.length > 2 && (args[2].equalsIgnoreCase("todos") || args[2].equalsIgnoreCase("all"));

        if (playForAll) {
            if (!player.hasPermission("cinematic.play.all")) {
                player.sendMessage(getMessage("error.no_permission_all", player));
                return;
            }

            playCinematicForAll(name);
        } else {
            playCinematicForPlayer(player, name);
        }
    }

    /**
     * Each online player loads and interpolates the file separately, and anyone already watching
     * gets the already-playing message instead of a second playback.
     */
    private void playCinematicForAll(String name) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            playCinematicForPlayer(player, name);
        }
    }

    /**
     * Resolves name plus ".yml" inside the cinematics folder and compares canonical paths, so a
     * name like "../config" that resolves outside the folder gives null; an IOException while
     * resolving also gives null.
     */
    private File getCinematicFile(String name) {
        File cinematicDir = new File(getDataFolder(), "cinematics");
        File cinematicFile = new File(cinematicDir, name + ".yml");
        try {
            if (!cinematicFile.getCanonicalFile().toPath().startsWith(cinematicDir.getCanonicalFile().toPath())) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return cinematicFile;
    }

    private void playCinematicForPlayer(Player player, String name) {
        File cinematicFile = getCinematicFile(name);

        // The not-found text covers both a name rejected by getCinematicFile and a file that does
        // not exist.
        if (cinematicFile == null || !cinematicFile.exists()) {
            player.sendMessage(getMessage("play.not_found", player).replace("%name%", name));
            return;
        }

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(cinematicFile);
            List<String> locationStrings = config.getStringList("locations");

            List<Location> locations = new ArrayList<>();
            for (String locString : locationStrings) {
                // Fields are split in the order handleSaving writes them: world name, x, y, z,
                // yaw, pitch.
                String[] parts = locString.split(",");
                locations.add(new Location(
                        Bukkit.getWorld(parts[0]),
                        Double.parseDouble(parts[1]),
                        Double.parseDouble(parts[2]),
                        Double.parseDouble(parts[3]),
                        Float.parseFloat(parts[4]),
                        Float.parseFloat(parts[5])
                ));
            }

            // A single point is played as it is; two or more are smoothed when smooth-transitions
            // is on.
            if (smoothTransitions && locations.size() > 1) {
                locations = enhancedInterpolation(locations);
            }

            startPlayback(player, locations, name);

        } catch (Exception e) {
            player.sendMessage(getMessage("error.general", player).replace("%error%", e.getMessage()));
        }
    }

    /**
     * Uses piecewise Bezier when enabled and there are at least three points, otherwise straight
     * segments; with interpolationPoints of 1 or less the recorded points are returned unchanged.
     */
    private List<Location> enhancedInterpolation(List<Location> originalLocations) {
        if (interpolationPoints <= 1) {
            return originalLocations;
        }

        List<Location> interpolatedLocations = new ArrayList<>();

        if (useBezierCurves && originalLocations.size() >= 3) {
            return bezierInterpolation(originalLocations);
        } else {
            // Each gap gets its start point plus interpolationPoints - 1 in-between points, and
            // the last point is added once after the loop, giving (n - 1) * interpolationPoints +
            // 1 points; e.g. 3 points with 10 steps give 21.
            for (int i = 0; i < originalLocations.size() - 1; i++) {
                Location start = originalLocations.get(i);
                Location end = originalLocations.get(i + 1);

                interpolatedLocations.add(start);

                for (int j = 1; j < interpolationPoints; j++) {
                    // t runs 0.1, 0.2, ... 0.9 for 10 steps. Easing bunches points near both ends
                    // of each gap, e.g. 0.25 becomes 0.0625 and 0.75 becomes 0.9375, so playback
                    // slows near each recorded point.
                    double t = (double) j / interpolationPoints;

                    if (useEasing) {
                        t = easeInOutCubic(t);
                    }

                    double x = start.getX() + (end.getX() - start.getX()) * t;
                    double y = start.getY() + (end.getY() - start.getY()) * t;
                    double z = start.getZ() + (end.getZ() - start.getZ()) * t;

                    // x, y and z are blended directly, but angles go through lerpAngle so the view
                    // turns the short way round.
                    float yaw = lerpAngle(start.getYaw(), end.getYaw(), (float) t);
                    float pitch = lerpAngle(start.getPitch(), end.getPitch(), (float) t);

                    // In-between points take the start point's world.
                    interpolatedLocations.add(new Location(start.getWorld(), x, y, z, yaw, pitch));
                }
            }

            interpolatedLocations.add(originalLocations.get(originalLocations.size() - 1));

            return interpolatedLocations;
        }
    }

    /**
     * Samples the path at (points - 1) * interpolationPoints values of t, from 0 up to just below
     * 1, and then appends the last control point. Each run of up to four control points, sharing
     * its end point with the next run, is its own cubic curve, so the degree and the work per
     * sample stay small however long the recording is. Example: 21 recorded points with
     * interpolationPoints 10 give 200 samples, for 202 locations in all.
     */
    private List<Location> bezierInterpolation(List<Location> controlPoints) {
        List<Location> bezierPath = new ArrayList<>();

        // Sample i = 0 evaluates to this same position, so the path begins with two equal
        // locations and playback holds the first place for two steps.
        bezierPath.add(controlPoints.get(0));

        // t steps by 1 / totalPoints over the whole path rather than per gap, so easing here slows
        // only the start and end of the whole cinematic, not each recorded point.
        int totalPoints = (controlPoints.size() - 1) * interpolationPoints;

        for (int i = 0; i < totalPoints; i++) {
            double t = (double) i / totalPoints;

            if (useEasing) {
                t = easeInOutCubic(t);
            }

            // segment maps t to a position measured in gaps, e.g. 10 halfway through a 21-point
            // recording.
            double segment = t * (controlPoints.size() - 1);
            // The cast binds before the division, so first is the gap index rounded down to a
            // multiple of 3, making runs start at points 0, 3, 6 and so on; the cap at size - 2
            // keeps at least two points in a run. Example with 21 points and t 0.5: segment 10,
            // first 9, last 12, local t (10 - 9) / 3 = 1/3.
            int first = Math.min((int) segment / 3 * 3, controlPoints.size() - 2);
            // Near the end a run can be shorter: at segment 19.5 of 20, first is 18 and last 20, a
            // quadratic run with local t 1.5 / 2 = 0.75.
            int last = Math.min(first + 3, controlPoints.size() - 1);

            // subList excludes its end index, hence last + 1. A Bezier curve passes through its
            // first and last control points, so neighbouring runs meet at points 0, 3, 6 and so
            // on, while points inside a run only pull the path towards them.
            Location bezierPoint = calculateBezierPoint((segment - first) / (last - first),
                    controlPoints.subList(first, last + 1));
            bezierPath.add(bezierPoint);
        }

        // The last point is added explicitly because t stays below 1 inside the loop.
        bezierPath.add(controlPoints.get(controlPoints.size() - 1));

        return bezierPath;
    }

    /**
     * Evaluates one Bezier curve whose degree is the number of control points minus one, so every
     * output point weighs every point given. Position is the Bernstein-weighted sum of the
     * control points. Yaw and pitch are averaged as weighted unit vectors (sin, cos) and turned
     * back with atan2, so headings of 179 and -179 blend near 180 rather than near 0.
     */
    private Location calculateBezierPoint(double t, List<Location> controlPoints) {
        // n is the degree, 3 for a full run of four points.
        int n = controlPoints.size() - 1;

        double x = 0, y = 0, z = 0;
        float yaw = 0, pitch = 0;
        double yawSin = 0, yawCos = 0, pitchSin = 0, pitchCos = 0;

        for (int i = 0; i <= n; i++) {
            // The Bernstein weights for one t add up to 1, so x, y and z stay a weighted average
            // of the control points.
            double coefficient = bernstein(n, i, t);
            Location point = controlPoints.get(i);

            x += coefficient * point.getX();
            y += coefficient * point.getY();
            z += coefficient * point.getZ();

            double radYaw = Math.toRadians(point.getYaw());
            double radPitch = Math.toRadians(point.getPitch());

            yawSin += coefficient * Math.sin(radYaw);
            yawCos += coefficient * Math.cos(radYaw);
            pitchSin += coefficient * Math.sin(radPitch);
            pitchCos += coefficient * Math.cos(radPitch);
        }

        // atan2 returns radians between -π and π, so yaw and pitch come back between -180 and 180
        // degrees.
        yaw = (float) Math.toDegrees(Math.atan2(yawSin, yawCos));
        pitch = (float) Math.toDegrees(Math.atan2(pitchSin, pitchCos));

        // The result takes the first control point's world.
        return new Location(controlPoints.get(0).getWorld(), x, y, z, yaw, pitch);
    }

    /**
     * Weight of control point i at t for degree n, C(n, i) · t^i · (1 - t)^(n - i); Math.pow(0, 0)
     * is 1, so at t = 0 all weight goes to point 0. Example n 3, i 1, t 0.5: 3 × 0.5 × 0.25 =
     * 0.375.
     */
    private double bernstein(int n, int i, double t) {
        return binomialCoefficient(n, i) * Math.pow(t, i) * Math.pow(1 - t, n - i);
    }

    /**
     * Builds C(n, k) as a running product that stays a whole number after each division, e.g. n 3,
     * k 2: 1 × 2 / 1 = 2, then 2 × 3 / 2 = 3; a k outside 0..n gives 0.
     */
    private double binomialCoefficient(int n, int k) {
        if (k < 0 || k > n) return 0;
        if (k == 0 || k == n) return 1;

        double result = 1;
        for (int i = 1; i <= k; i++) {
            result *= (n - (k - i));
            result /= i;
        }

        return result;
    }

    /**
     * Cubic ease-in-out on 0..1: 4t³ below 0.5 and its mirror image above, mapping 0 to 0, 0.5 to
     * 0.5 and 1 to 1.
     */
    private double easeInOutCubic(double t) {
        return t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
    }

    /**
     * Brings both angles into -180..180, then takes the shortest signed difference, e.g. a 170 and
     * b -170 give delta -340, corrected to 20, so t 0.5 yields 180. The result is not wrapped
     * again, so t 0.75 yields 185.
     */
    private float lerpAngle(float a, float b, float t) {
        while (a < -180) a += 360;
        while (a > 180) a -= 360;
        while (b < -180) b += 360;
        while (b > 180) b -= 360;

        float delta = b - a;
        if (delta > 180) delta -= 360;
        if (delta < -180) delta += 360;

        return a + delta * t;
    }

    private void startPlayback(Player player, List<Location> locations, String name) {
        UUID playerUUID = player.getUniqueId();

        // Refuses a second playback for the same player; later values are stored with put,
        // replacing any start place and game mode a running recording saved.
        if (cinematicTasks.containsKey(playerUUID)) {
            player.sendMessage(getMessage("play.already_playing", player));
            return;
        }

        // A copy of the current location is stored as the place to return to.
        initialLocations.put(playerUUID, player.getLocation().clone());
        playerGameModes.put(playerUUID, player.getGameMode());

        // Spectator mode is set only after the game mode was stored, so the previous one can be
        // restored.
        player.setGameMode(GameMode.SPECTATOR);

        if (lockCamera) {
            lockedPlayers.add(playerUUID);
        }

        if (hideOtherPlayers) {
            hidePlayersFor(player);
        }

        // Runs immediately and then every cinematicSpeed ticks with one teleport per run; after
        // the last point one more run ends playback, so 21 points at speed 3 finish 63 ticks after
        // the first run.
        BukkitTask playbackTask = new BukkitRunnable() {
            private int index = 0;

            @Override
            public void run() {
                if (index < locations.size()) {
                    player.teleport(locations.get(index));

                    if (showActionBar) {
                        // Progress is index over size before the increment, e.g. 20 of 21 shows
                        // 95, so 100 is never shown.
                        int progress = (int) ((double) index / locations.size() * 100);
                        String message = getMessage("play.progress", player).replace("%progress%", String.valueOf(progress));

                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
                    }

                    index++;
                } else {
                    // finishPlayback removes the map entry and restores the player; cancel then
                    // stops the timer itself.
                    finishPlayback(player);
                    cancel();
                }
            }
        }.runTaskTimer(this, 0L, cinematicSpeed);

        cinematicTasks.put(playerUUID, playbackTask);
        player.sendMessage(getMessage("play.started", player).replace("%name%", name));
    }

    private void finishPlayback(Player player) {
        UUID playerUUID = player.getUniqueId();

        // Restoring, clearing the task entry, unlocking the camera and showing hidden players all
        // happen only when a start place is stored.
        if (initialLocations.containsKey(playerUUID)) {
            player.teleport(initialLocations.get(playerUUID));
            player.setGameMode(playerGameModes.get(playerUUID));

            initialLocations.remove(playerUUID);
            playerGameModes.remove(playerUUID);
            cinematicTasks.remove(playerUUID);
            lockedPlayers.remove(playerUUID);

            showPlayersFor(player);

            player.sendMessage(getMessage("play.finished", player));
        }
    }

    /**
     * Hides every other online player from the viewer and stores their UUIDs; the set holds only
     * those online at this moment.
     */
    private void hidePlayersFor(Player viewer) {
        UUID viewerUUID = viewer.getUniqueId();
        Set<UUID> hiddenPlayers = new HashSet<>();

        for (Player otherPlayer : Bukkit.getOnlinePlayers()) {
            if (!otherPlayer.equals(viewer)) {
                viewer.hidePlayer(this, otherPlayer);
                hiddenPlayers.add(otherPlayer.getUniqueId());
            }
        }

        hiddenPlayersMap.put(viewerUUID, hiddenPlayers);
    }

    /**
     * Shows only players from the stored set who are still online, then drops the set; without a
     * stored set, e.g. when hide-other-players is off, nothing happens.
     */
    private void showPlayersFor(Player viewer) {
        UUID viewerUUID = viewer.getUniqueId();

        if (hiddenPlayersMap.containsKey(viewerUUID)) {
            for (UUID hiddenUUID : hiddenPlayersMap.get(viewerUUID)) {
                Player hiddenPlayer = Bukkit.getPlayer(hiddenUUID);
                if (hiddenPlayer != null && hiddenPlayer.isOnline()) {
                    viewer.showPlayer(this, hiddenPlayer);
                }
            }

            hiddenPlayersMap.remove(viewerUUID);
        }
    }

    private void handleStop(Player player, String[] args) {
        if (args.length > 1 && (args[1].equalsIgnoreCase("todos") || args[1].equalsIgnoreCase("all"))) {
            if (!player.hasPermission("cinematic.stop.all")) {
                player.sendMessage(getMessage("error.no_permission_stop_all", player));
                return;
            }

            stopAllCinematics();
        } else {
            stopCinematicForPlayer(player);
        }
    }

    private void stopCinematicForPlayer(Player player) {
        UUID playerUUID = player.getUniqueId();

        // A playback takes priority: when one runs, a recording in progress is left alone;
        // otherwise a recording, countdown included, is cancelled and its samples dropped.
        if (cinematicTasks.containsKey(playerUUID)) {
            // The task is cancelled before its entry is removed so it makes no further teleports.
            cinematicTasks.get(playerUUID).cancel();
            cinematicTasks.remove(playerUUID);

            if (initialLocations.containsKey(playerUUID)) {
                player.teleport(initialLocations.get(playerUUID));
                player.setGameMode(playerGameModes.get(playerUUID));

                initialLocations.remove(playerUUID);
                playerGameModes.remove(playerUUID);
                lockedPlayers.remove(playerUUID);

                showPlayersFor(player);
            }

            player.sendMessage(getMessage("stop.stopped", player));
        } else if (recordingTasks.containsKey(playerUUID)) {
            recordingTasks.get(playerUUID).cancel();
            recordingTasks.remove(playerUUID);

            // Dropping the samples here means an interrupted recording cannot be saved.
            recordedLocations.remove(playerUUID);
            ticksRecorded.remove(playerUUID);
            recordingDurations.remove(playerUUID);
            initialLocations.remove(playerUUID);
            playerGameModes.remove(playerUUID);

            player.sendMessage(getMessage("stop.recording_stopped", player));
        } else {
            player.sendMessage(getMessage("stop.none_active", player));
        }
    }

    /**
     * Each online player gets their own result message, including none-active for those with
     * nothing running, followed by one broadcast in the default language.
     */
    private void stopAllCinematics() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            stopCinematicForPlayer(player);
        }

        Bukkit.broadcastMessage(getMessage("stop.all_stopped", null));
    }

    /**
     * Sends the eight help lines, each in the player's language.
     */
    private void sendHelpMessage(Player player) {
        player.sendMessage(getMessage("help.title", player));
        player.sendMessage(getMessage("help.rec", player));
        player.sendMessage(getMessage("help.save", player));
        player.sendMessage(getMessage("help.play", player));
        player.sendMessage(getMessage("help.stop", player));
        player.sendMessage(getMessage("help.lang", player));
        player.sendMessage(getMessage("help.reload", player));
        player.sendMessage(getMessage("help.footer", player));
    }

    /**
     * Uses the player's code from playerdata.yml, read from disk on each call; a null player, a
     * missing file or a missing entry gives the default, and a code with no loaded file also falls
     * back to the default. Returns prefix plus text.
     */
    private String getMessage(String key, Player player) {
        String langCode = defaultLanguage;

        if (player != null) {
            File playerDataFile = new File(getDataFolder(), "playerdata.yml");
            if (playerDataFile.exists()) {
                YamlConfiguration playerData = YamlConfiguration.loadConfiguration(playerDataFile);
                langCode = playerData.getString("players." + player.getUniqueId() + ".language", defaultLanguage);
            }
        }

        LanguageFile langFile = languages.get(langCode);
        if (langFile == null) {
            langFile = languages.get(defaultLanguage);
        }

        String prefix = langFile.getMessage("prefix");
        String message = langFile.getMessage(key);

        return prefix + message;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // Both the set entry and the current lockCamera setting are needed, so turning lock-camera
        // off and reloading frees viewers right away.
        if (lockedPlayers.contains(playerUUID) && lockCamera) {
            Location from = event.getFrom();
            Location to = event.getTo();

            // The destination can be null for this event, so it is checked before use.
            if (to != null && (from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch())) {
                to.setYaw(from.getYaw());
                to.setPitch(from.getPitch());
                event.setTo(to);
            }
        }
    }

    /**
     * Drops all state for the leaving player, after putting a viewer back at the start place in the
     * former game mode. Tasks are cancelled so they do not keep teleporting or sampling a player who
     * is gone.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        if (cinematicTasks.containsKey(playerUUID)) {
            cinematicTasks.get(playerUUID).cancel();
            cinematicTasks.remove(playerUUID);
            player.teleport(initialLocations.get(playerUUID));
            player.setGameMode(playerGameModes.get(playerUUID));
            initialLocations.remove(playerUUID);
            playerGameModes.remove(playerUUID);
            lockedPlayers.remove(playerUUID);
            // Only the stored set is dropped; no players are shown again to a viewer who is
            // leaving.
            hiddenPlayersMap.remove(playerUUID);
        }

        // For a player who was both watching and recording, the block above already removed the
        // start place and game mode, so those removals here find nothing.
        if (recordingTasks.containsKey(playerUUID)) {
            recordingTasks.get(playerUUID).cancel();
            recordingTasks.remove(playerUUID);
            recordedLocations.remove(playerUUID);
            ticksRecorded.remove(playerUUID);
            recordingDurations.remove(playerUUID);
            initialLocations.remove(playerUUID);
            playerGameModes.remove(playerUUID);
        }
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled first so none of them runs while players are being restored.
        for (BukkitTask task : cinematicTasks.values()) {
            task.cancel();
        }

        for (BukkitTask task : recordingTasks.values()) {
            task.cancel();
        }

        // Anyone with a stored start place is put back, including a player who was only recording:
        // they return to where the recording began and get the game mode they had then.
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerUUID = player.getUniqueId();

            if (initialLocations.containsKey(playerUUID)) {
                player.teleport(initialLocations.get(playerUUID));
                player.setGameMode(playerGameModes.get(playerUUID));

                showPlayersFor(player);
            }
        }

        // Every map is emptied, so unsaved recordings are lost with the disable.
        cinematicTasks.clear();
        recordingTasks.clear();
        recordedLocations.clear();
        initialLocations.clear();
        playerGameModes.clear();
        ticksRecorded.clear();
        recordingDurations.clear();
        lockedPlayers.clear();
        hiddenPlayersMap.clear();

        getLogger().info("JCinematic Plugin Disabled!");
    }
}
