/*
 * Runs planned restarts of servers whose type is "paper", with chat warnings beforehand. The
 * constructor loads the schedule from the config file, and updateSchedule validates a new one,
 * saves it and bumps a revision counter. Both run under this object's monitor. After start, a
 * daemon thread polls once a second. Each pass copies the schedule and revision under the same
 * monitor and recomputes the next run whenever the revision changes. Through tick, it sends each
 * warning once and restarts servers that are running when the time arrives. If start is never
 * called, the schedule is stored but never acted on.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

final class RestartScheduler {
    /**
     * Accepts only two-digit 00:00 to 23:59, so "05:30" passes while "5:30" and "24:00" fail, and
     * LocalTime.parse later always gets valid input.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("([01]\\d|2[0-3]):([0-5]\\d)");
    /**
     * The list index equals DayOfWeek ordinal, with Monday at 0, so DayOfWeek.of(index + 1) and
     * get(day.ordinal()) convert in both directions.
     */
    private static final List<String> DAY_NAMES = List.of("mon", "tue", "wed", "thu", "fri", "sat", "sun");
    /**
     * Extra warning marks in minutes, added only when smaller than the configured warning; see
     * warnTimes.
     */
    private static final int[] WARN_OFFSETS = {5, 1};

    private final Path configPath;
    private final ServerDiscovery servers;
    private final ServerController controller;
    private final FileLogger logger;

    /**
     * The schedule and revision are written only under this object's monitor, and runLoop reads
     * them inside a synchronized block.
     */
    private ScheduleConfig schedule;
    /**
     * Incremented on every saved update so runLoop notices a change even while it still holds a
     * computed next run.
     */
    private int revision;
    private Thread thread;

    RestartScheduler(Path configPath, ServerDiscovery servers, ServerController controller, FileLogger logger) {
        this.configPath = configPath;
        this.servers = servers;
        this.controller = controller;
        this.logger = logger;
        this.schedule = loadSchedule();
    }

    /**
     * Repeated calls do nothing once the thread exists; being a daemon, the thread does not keep
     * the JVM alive.
     */
    synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this::runLoop, "schedule");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Days come out Monday first whatever the set order, and nextRun is null when the schedule is
     * disabled or no day matches.
     */
    synchronized Map<String, Object> getStatus() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("enabled", schedule.enabled);
        result.put("time", schedule.time.toString());
        result.put("mode", schedule.daily ? "daily" : "weekly");
        List<String> days = new ArrayList<>();
        for (DayOfWeek day : DayOfWeek.values()) {
            if (schedule.days.contains(day)) {
                days.add(DAY_NAMES.get(day.ordinal()));
            }
        }
        result.put("days", days);
        result.put("warnMinutes", schedule.warnMinutes);
        LocalDateTime next = schedule.enabled ? schedule.nextRun(LocalDateTime.now()) : null;
        result.put("nextRun", next == null ? null
                : ZonedDateTime.of(next, ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        result.put("zone", ZoneId.systemDefault().getId());
        return result;
    }

    synchronized Map<String, Object> updateSchedule(Map<String, Object> body)
            throws IOException, InterruptedException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Validation comes first, so a bad body throws before anything is written to the config
        // file.
        ScheduleConfig next = parseSchedule(body);
        Properties values = new Properties();
        values.setProperty("schedule.enabled", String.valueOf(next.enabled));
        values.setProperty("schedule.time", next.time.toString());
        values.setProperty("schedule.days", next.daily ? "daily" : formatDays(next.days));
        values.setProperty("schedule.warn", String.valueOf(next.warnMinutes));
        // Saving precedes the in-memory swap, so if the save throws, the old schedule and revision
        // stay in effect.
        AgentConfig.save(configPath, values);
        schedule = next;
        // The new revision makes runLoop recompute the next run and forget warnings already sent.
        revision++;
        logger.appendLine("Расписание перезагрузки: "
                + (next.enabled
                ? "включено, " + next.time + ", "
                + (next.daily ? "каждый день" : formatDays(next.days))
                + ", предупреждение за " + next.warnMinutes + " мин"
                : "выключено"));
        return getStatus();
    }

    private static ScheduleConfig parseSchedule(Map<String, Object> body) {
        // Only a JSON boolean true enables the schedule; a missing value or the string "true"
        // gives false.
        boolean enabled = Boolean.TRUE.equals(body.get("enabled"));
        String time = JsonValues.requireString(body, "time", true).strip();
        if (!TIME_PATTERN.matcher(time).matches()) {
            throw ApiException.badRequest("Время нужно в виде ЧЧ:ММ, например 05:30");
        }
        boolean daily = switch (JsonValues.requireString(body, "mode", true)) {
            case "daily" -> true;
            case "weekly" -> false;
            default -> throw ApiException.badRequest("Неизвестный режим расписания");
        };
        // Stays empty in daily mode, where nextRun ignores days.
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        if (!daily) {
            Object rawDays = body.get("days");
            if (!(rawDays instanceof List<?> list)) {
                throw ApiException.badRequest("Не задано поле days");
            }
            for (Object item : list) {
                // Non-string entries and unknown names are rejected, and duplicate names collapse
                // in the EnumSet.
                int index = item instanceof String name ? DAY_NAMES.indexOf(name) : -1;
                if (index < 0) {
                    throw ApiException.badRequest("Неизвестный день недели");
                }
                days.add(DayOfWeek.of(index + 1));
            }
            if (days.isEmpty()) {
                throw ApiException.badRequest("Выберите хотя бы один день недели");
            }
        }
        Object warningValue = body.get("warnMinutes");
        // Needs an integral number from 0 to 60: 10.0 is accepted as 10, while 2.5 fails because
        // rint gives 2.0.
        if (!(warningValue instanceof Number warn)
                || warn.doubleValue() != Math.rint(warn.doubleValue())
                || warn.intValue() < 0
                || warn.intValue() > 60) {
            throw ApiException.badRequest("Предупреждение: целое число минут от 0 до 60");
        }
        return new ScheduleConfig(enabled, LocalTime.parse(time), daily, days, warn.intValue());
    }

    /**
     * Unlike parseSchedule, this skips unknown day names, falls back when no valid day remains,
     * and clamps the warning, so 90 becomes 60. Any exception, such as a non-numeric warning,
     * yields the disabled 05:00 daily fallback with a 10-minute warning.
     */
    private ScheduleConfig loadSchedule() {
        ScheduleConfig fallback = new ScheduleConfig(false, LocalTime.of(5, 0), true, EnumSet.noneOf(DayOfWeek.class), 10);
        try {
            Properties values = AgentConfig.load(configPath);
            // Without a saved time the file holds no schedule yet, so the fallback is used
            // silently.
            if (!values.containsKey("schedule.time")) {
                return fallback;
            }
            // The value is either "daily" or a comma list such as "mon,fri", the format
            // updateSchedule writes.
            String modeText = values.getProperty("schedule.days", "daily").strip();
            boolean daily = modeText.equals("daily");
            Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
            if (!daily) {
                for (String bit : modeText.split(",")) {
                    int index = DAY_NAMES.indexOf(bit.strip());
                    if (index >= 0) {
                        days.add(DayOfWeek.of(index + 1));
                    }
                }
                if (days.isEmpty()) {
                    return fallback;
                }
            }
            String time = values.getProperty("schedule.time").strip();
            if (!TIME_PATTERN.matcher(time).matches()) {
                return fallback;
            }
            int warn = Math.max(0, Math.min(60, Integer.parseInt(values.getProperty("schedule.warn", "10").strip())));
            return new ScheduleConfig(Boolean.parseBoolean(values.getProperty("schedule.enabled", "false").strip()),
                    LocalTime.parse(time), daily, days, warn);
        } catch (Exception exception) {
            logger.appendLine("Расписание перезагрузки не прочитано, оно выключено: " + exception.getMessage());
            return fallback;
        }
    }

    /**
     * Produces Monday-first order, so {FRIDAY, MONDAY} becomes "mon,fri".
     */
    private static String formatDays(Set<DayOfWeek> days) {
        List<String> names = new ArrayList<>();
        for (DayOfWeek day : DayOfWeek.values()) {
            if (days.contains(day)) {
                names.add(DAY_NAMES.get(day.ordinal()));
            }
        }
        return String.join(",", names);
    }

    private void runLoop() {
        LocalDateTime nextRun = null;
        // Starts below the initial revision of 0, so the first enabled pass always recomputes.
        int seenRevision = -1;
        Set<Integer> warned = new HashSet<>();
        while (true) {
            try {
                ScheduleConfig current;
                int currentRevision;
                synchronized (this) {
                    current = schedule;
                    currentRevision = revision;
                }
                LocalDateTime now = LocalDateTime.now();
                if (!current.enabled) {
                    // Dropping the next run means re-enabling recomputes it from the current time.
                    nextRun = null;
                } else {
                    if (nextRun == null || currentRevision != seenRevision) {
                        // Новое или изменённое расписание: пересчитываем время запуска и сбрасываем отметки предупреждений.
                        nextRun = current.nextRun(now);
                        warned.clear();
                    }
                    // Stays null for a weekly schedule with no matching day, and then no tick
                    // runs.
                    if (nextRun != null) {
                        nextRun = tick(current, nextRun, now, warned);
                    }
                }
                // Recorded even while disabled, so enabling through an update does not recompute
                // twice.
                seenRevision = currentRevision;
                Thread.sleep(1000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException exception) {
                // Other runtime failures are logged and the loop keeps running.
                logger.appendLine("Расписание перезагрузки: ошибка "
                        + exception.getClass().getSimpleName() + ": " + exception.getMessage());
            }
        }
    }

    /**
     * Returns the run time to keep. With nextRun at 05:00:00, a restart fires at 05:00:30, which
     * is 30 seconds late. At 05:02:00, 120 seconds late, the run is skipped and logged. Either way
     * the warnings are cleared and the next run is computed strictly after now, for example 05:00
     * the following day in daily mode.
     */
    private LocalDateTime tick(ScheduleConfig current, LocalDateTime nextRun, LocalDateTime now, Set<Integer> warned) {
        if (!now.isBefore(nextRun)) {
            if (Duration.between(nextRun, now).getSeconds() <= 45) {
                restartServers();
            } else {
                // Назначенное время прошло слишком давно: запуск пропускается.
                logger.appendLine("Плановая перезагрузка пропущена: время " + nextRun
                        + " прошло, а агент не работал");
            }
            warned.clear();
            return current.nextRun(now);
        }
        // With warnMinutes 10 and a run at 05:00, the marks are 10, 5 and 1. The 10-minute warning
        // can fire only from 04:50:00 to 04:50:45, and warned.add returning false stops a resend
        // within the same run.
        for (int minutes : warnTimes(current.warnMinutes)) {
            LocalDateTime warnAt = nextRun.minusMinutes(minutes);
            boolean mayWarn = !now.isBefore(warnAt) && Duration.between(warnAt, now).getSeconds() <= 45;
            if (mayWarn && warned.add(minutes)) {
                warnPlayers(minutes);
            }
        }
        return nextRun;
    }

    /**
     * For example, 10 gives {1, 5, 10}, 5 gives {1, 5}, 3 gives {1, 3}, 1 gives {1}, and 0 or less
     * gives no warnings.
     */
    private static TreeSet<Integer> warnTimes(int warnMinutes) {
        TreeSet<Integer> result = new TreeSet<>();
        if (warnMinutes <= 0) {
            return result;
        }
        result.add(warnMinutes);
        for (int offset : WARN_OFFSETS) {
            if (offset < warnMinutes) {
                result.add(offset);
            }
        }
        return result;
    }

    private List<ServerInfo> findPaperServers() {
        try {
            List<ServerInfo> result = new ArrayList<>();
            for (ServerInfo server : servers.discover()) {
                if (server.type().equals("paper")) {
                    result.add(server);
                }
            }
            return result;
        } catch (RuntimeException exception) {
            logger.appendLine("Расписание перезагрузки: не удалось прочитать список серверов: " + exception.getMessage());
            // A failed discovery yields an empty list, so that warning or restart round does
            // nothing instead of throwing.
            return List.of();
        }
    }

    private void warnPlayers(int minutes) {
        for (ServerInfo server : findPaperServers()) {
            // Warnings go only to online servers with a live console: the agent's own or RCON.
            if (!(server.rconEnabled() || ManagedConsole.isConsoleAvailable(server)) || !ServerDiscovery.isOnline(server)) {
                continue;
            }
            // The result's "ok" flag decides the log wording, and "output" is logged when sending
            // failed.
            Map<String, Object> response = servers.sendCommandWithTimeout(server.name(),
                    "say [Сервер] Перезагрузка через " + minutes + " мин", 5000);
            logger.appendLine("Расписание: предупреждение игрокам " + server.name() + " за " + minutes + " мин, "
                    + (Boolean.TRUE.equals(response.get("ok")) ? "отправлено" : "не отправлено: " + response.get("output")));
        }
    }

    private void restartServers() {
        for (ServerInfo server : findPaperServers()) {
            try {
                // Servers not reported as running are skipped rather than started.
                if (!Boolean.TRUE.equals(controller.getStatus(server.name()).get("running"))) {
                    logger.appendLine("Расписание: " + server.name() + " выключен, перезагрузка не нужна");
                    continue;
                }
                controller.applyAction(Map.of("server", server.name(), "action", "restart", "confirm", Boolean.TRUE));
                logger.appendLine("Расписание: плановая перезагрузка " + server.name() + " запущена");
            } catch (ApiException exception) {
                logger.appendLine("Расписание: перезагрузка " + server.name()
                        + " не вышла: " + exception.getMessage());
            }
        }
    }

    /** Расписание: включено ли, время, каждый день или по дням недели, предупреждение за N минут. */
    private record ScheduleConfig(boolean enabled, LocalTime time, boolean daily, Set<DayOfWeek> days,
                                  int warnMinutes) {
        /** Ближайший запуск строго позже now; null, если не выбран ни один день. */
        LocalDateTime nextRun(LocalDateTime now) {
            // Eight candidate days, today through the same weekday next week, so a weekly {MON}
            // schedule checked on Monday at 06:00 with time 05:00 finds next Monday at day 7. The
            // strict isAfter pushes a run that equals now forward.
            for (int day = 0; day <= 7; day++) {
                LocalDateTime candidate = now.toLocalDate().plusDays(day).atTime(time);
                if (candidate.isAfter(now) && (daily || days.contains(candidate.getDayOfWeek()))) {
                    return candidate;
                }
            }
            return null;
        }
    }
}
