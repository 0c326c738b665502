package ru.obrevo.panel.agent;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

/** Mass broadcast to community conversations. */
final class VkBroadcastService {

    /** How long after finishing a broadcast that sent something keeps the service busy (3 days). */
    private static final long FINISHED_WINDOW_MS = 3 * 24 * 60 * 60 * 1000L;
    /** At most three broadcasts per 24 hours. */
    private static final int DAILY_LIMIT = 3;
    /** Accepted attachment: a VK photo token. */
    private static final Pattern photo = Pattern.compile("photo-?\\d{1,12}_\\d{1,12}(_[A-Za-z0-9]{1,64})?");
    /**
     * Anything other than lower-case a-z and а-я is removed, including ё, which lies outside the
     * а-я range.
     */
    private static final Pattern nonword = Pattern.compile("[^a-zа-я]");

    private final EventLog bot;
    private final VkApi vkApi;
    private final java.util.function.LongSupplier clock;
    private final Path stateFile;
    private final Path recipientsFile;
    private final Path optOutFile;
    /** Last ten broadcasts, newest first. */
    private final Deque<Job> history = new ArrayDeque<>();
    /** People who answered with a stop word: not written to again. */
    private final Set<Long> optedOutPeers = new LinkedHashSet<>();
    private Job currentJob;
    /** Opt-out words and auto-replies. */
    private BroadcastSettings settings = BroadcastSettings.defaults();
    /** Cached recipient list of the job {@link #recipientsJobId}. */
    private List<Long> recipients;
    private String recipientsJobId;

    /**
     * Normalize to compare a stop-word and an incoming message: only the Latin and Cyrillic
     * lower-case letters are kept.
     */
    private static String normalizeWord(String word) {
        if (word == null)
            return "";
        // A null message normalizes to the empty string, which matchKeyword treats as no keyword.
        return nonword.matcher(ModerationParser.normalize(word)).replaceAll("");
    }

    /**
     * Parses the settings; a word may be either a stop-word or a return-word, not both.
     */
    private static BroadcastSettings parseSettings(java.util.Map<String, Object> body) {
        List<String> stopWords = parseWords(body.get("stopWords"), "отписки");
        List<String> startWords = parseWords(body.get("startWords"), "возврата");
        Set<String> seen = new LinkedHashSet<>();
        for (String word : startWords)
            seen.add(normalizeWord(word));
        // The comparison uses the normalized form, so words differing only in case or punctuation
        // also conflict.
        for (String word : stopWords)
            if (seen.contains(normalizeWord(word)))
                throw ApiException.badRequest("Слово «" + word
                        + "» не может быть и для отписки, и для возврата.");
        String stopReply = parseReply(body.get("stopReply"), "Напишите ответ на отписку.", 1000,
                "Ответ слишком длинный: до 1000 знаков.");
        String startReply = parseReply(body.get("startReply"), "Напишите ответ на возврат.", 1000,
                "Ответ слишком длинный: до 1000 знаков.");
        String stopLine = parseReply(body.get("stopLine"),
                "Напишите строку про отписку или выключите её галочкой при рассылке.", 200,
                "Строка про отписку слишком длинная: до 200 знаков.");
        return new BroadcastSettings(stopWords, startWords, stopReply, startReply, stopLine);
    }

    private static List<String> parseWords(Object value, String what) {
        if (!(value instanceof List<?> list))
            throw ApiException.badRequest("Не задан список слов для " + what + ".");
        List<String> words = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Object item : list) {
            if (!(item instanceof String str))
                throw ApiException.badRequest("Слово для " + what + " задано неверно.");
            str = str.strip();
            if (str.isEmpty())
                continue;
            if (str.length() > 30)
                throw ApiException.badRequest("Слово «" + str.substring(0, Math.min(40, str.length()))
                        + "» длиннее 30 знаков.");
            if (normalizeWord(str).isEmpty())
                throw ApiException.badRequest("В слове «" + str + "» нет букв — его не с чем сравнить.");
            // Duplicates are judged by normalized form, and the first spelling is kept.
            if (seen.add(normalizeWord(str)))
                words.add(str);
        }
        if (words.isEmpty())
            throw ApiException.badRequest("Впишите хотя бы одно слово для " + what + ".");
        if (words.size() > 20)
            throw ApiException.badRequest("Слов для " + what + " не больше 20.");
        return List.copyOf(words);
    }

    private static String parseReply(Object value, String missing, int limit, String tooLong) {
        if (!(value instanceof String str) || str.isBlank())
            throw ApiException.badRequest(missing);
        // The length is checked before stripping, so surrounding whitespace counts toward the
        // limit.
        if (str.length() > limit)
            throw ApiException.badRequest(tooLong);
        return str.strip();
    }

    VkBroadcastService(EventLog bot, Path panelDirectory, VkApi vkApi, java.util.function.LongSupplier clock) {
        this.bot = bot;
        this.vkApi = vkApi;
        this.clock = clock;
        this.stateFile = panelDirectory.resolve("vk-broadcast.json");
        this.recipientsFile = panelDirectory.resolve("vk-broadcast-peers.txt");
        this.optOutFile = panelDirectory.resolve("vk-optout.txt");
        loadState();
    }

    java.util.Map<String, Object> getStatus() {
        long now = clock.getAsLong();
        java.util.Map<String, Object> status = new LinkedHashMap<>();
        Job shown = currentJob != null ? currentJob : history.peekFirst();
        status.put("job", shown == null ? null : toMap(shown, false));
        List<java.util.Map<String, Object>> recent = new ArrayList<>();
        for (Job job : history)
            recent.add(toMap(job, true));
        status.put("history", recent);
        // Opt-out words and auto-replies.
        status.put("settings", settings.toMap());
        // Only the number of opted-out people, not the list.
        status.put("optedOut", optedOutPeers.size());
        // Broadcasts started in the last 24 hours against the limit.
        status.put("today", countJobsToday(now));
        status.put("limit", DAILY_LIMIT);
        status.put("sentToday", countSentToday(now));
        status.put("messageLimit", 10000);
        status.put("maxRecipients", 5000);
        return status;
    }

    void startBroadcast(java.util.Map<String, Object> body, long groupId, boolean hasGroupKey) {
        if (!hasGroupKey)
            throw ApiException.badRequest(
                    "У бота на сервере нет ключа сообщества. Сохраните настройки на вкладке «Бот сообщества».");
        if (groupId <= 0)
            throw ApiException.badRequest("Для рассылки нужен номер сообщества (groupId).");
        // Only one job may exist at a time, whether it is waiting or running.
        if (currentJob != null)
            throw ApiException.badRequest("waiting".equals(currentJob.status)
                    ? "Рассылка уже запланирована. Дождитесь её или отмените."
                    : "Рассылка уже идёт. Дождитесь конца или остановите её.");
        if (!(body.get("text") instanceof String text) || text.isBlank())
            throw ApiException.badRequest("Напишите текст рассылки.");
        if (text.length() > 4000)
            throw ApiException.badRequest("Текст рассылки слишком длинный: до 4000 знаков.");
        String attachment = null;
        if (body.get("attachment") != null) {
            if (!(body.get("attachment") instanceof String value))
                throw ApiException.badRequest("Картинка задана неверно.");
            value = value.strip();
            if (!value.isEmpty()) {
                // Only a VK photo token is accepted as the attachment.
                if (value.length() > 200 || !photo.matcher(value).matches())
                    throw ApiException.badRequest("Картинка задана неверно: загрузите её заново.");
                attachment = value;
            }
        }
        boolean stopLine = true;
        // A missing or null stopLine keeps the stop line on.
        if (body.containsKey("stopLine") && body.get("stopLine") != null) {
            if (!(body.get("stopLine") instanceof Boolean))
                throw ApiException.badRequest("Поле stopLine должно быть да/нет");
            stopLine = (Boolean) body.get("stopLine");
        }
        long now = clock.getAsLong();
        Long plannedAt = null;
        if (body.get("at") != null) {
            if (!(body.get("at") instanceof String))
                throw ApiException.badRequest("Не понял время рассылки.");
            plannedAt = parseTime((String) body.get("at"));
            if (plannedAt == null)
                throw ApiException.badRequest("Не понял время рассылки.");
            // A planned time up to one minute in the past is still accepted. 31536000000 ms is 365
            // days.
            if (plannedAt < now - 60000L)
                throw ApiException.badRequest("Время рассылки уже прошло. Выберите время впереди или отправьте сейчас.");
            if (plannedAt > now + 31536000000L)
                throw ApiException.badRequest("Запланировать рассылку можно не больше чем на год вперёд.");
        }
        // The daily limit is checked on creation and again when the broadcast starts.
        String quota = dailyLimitWarning(countJobsToday(now));
        if (quota != null)
            throw ApiException.badRequest(quota);
        // The job id is a random hex number.
        Job job = new Job();
        // The mask clears the sign bit, so the hex id never has a minus sign.
        job.jobId = Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
        job.text = text;
        job.attachment = attachment;
        job.stopLine = stopLine;
        job.plannedAt = plannedAt;
        job.status = "waiting";
        job.createdAt = now;
        currentJob = job;
        saveState();
        bot.log("broadcast", plannedAt == null
                ? "Рассылка создана, начинаю отправку"
                : "Рассылка запланирована на "
                        + formatTime(plannedAt).replace('T', ' ').substring(0, 16));
    }

    /** Cancels the current broadcast: the job is moved to history as cancelled. */
    void cancelBroadcast() {
        if (currentJob == null)
            throw ApiException.badRequest("Сейчас нет рассылки, которую можно остановить.");
        Job job = currentJob;
        // Only a job that has started sending has startedAt set.
        boolean begun = job.startedAt != null;
        setJobState(job, "cancelled", null);
        bot.log("broadcast", begun
                ? "Рассылка остановлена: отправлено " + job.sent + " из " + Math.max(job.total, 0)
                : "Рассылка отменена до начала");
    }

    /**
     * VK treats frequent broadcasts as spam and may close the community's messages, so no more
     * than three a day are allowed.
     */
    private static String dailyLimitWarning(int todayCount) {
        if (todayCount >= DAILY_LIMIT)
            return "Не больше " + DAILY_LIMIT + " рассылок за сутки: частые рассылки ВК считает спамом"
                    + " и может закрыть сообществу сообщения.";
        return null;
    }

    /** Jobs started within the last 24 hours. */
    private int countJobsToday(long now) {
        int count = 0;
        if (currentJob != null && isJobToday(currentJob, now))
            count++;
        for (Job job : history)
            if (isJobToday(job, now))
                count++;
        return count;
    }

    /** Messages sent by jobs started within the last 24 hours. */
    private int countSentToday(long now) {
        int sent = 0;
        if (currentJob != null && isJobToday(currentJob, now))
            sent += currentJob.sent;
        for (Job job : history)
            if (isJobToday(job, now))
                sent += job.sent;
        return sent;
    }

    /**
     * How many of {@code requested} may be sent: at most 5000 per broadcast and no more than what
     * is left of 10000 messages a day. 0 means the quota is spent.
     */
    private static int allowedRecipients(int requested, int sentToday) {
        // Example: 7000 requested with 8000 already sent today gives min(7000, min(5000, 2000)) =
        // 2000. With 10500 sent, the negative remainder is clamped to 0.
        return Math.max(0, Math.min(requested, Math.min(5000, 10000 - sentToday)));
    }

    /** Whether the job started within the last 24 hours. */
    private static boolean isJobToday(Job job, long now) {
        // The start of sending is counted, not the creation time, so a job still waiting is not
        // counted. A start time later than now, as after the clock moves back, is not counted
        // either.
        return job.startedAt != null && job.startedAt <= now && now - job.startedAt < 86400000L;
    }

    boolean hasJob() {
        return currentJob != null;
    }

    /**
     * Busy while a job exists or a broadcast that sent something finished less than three days ago.
     */
    boolean isBusy(long now) {
        if (currentJob != null)
            return true;
        for (Job job : history)
            if (job.sent > 0 && job.finishedAt != null && now - job.finishedAt < FINISHED_WINDOW_MS)
                return true;
        return false;
    }

    /** Saves the opt-out words and auto-replies. */
    void updateSettings(java.util.Map<String, Object> body) {
        settings = parseSettings(body);
        saveState();
        bot.log("info", "Слова отписки сохранены: " + String.join(", ", settings.stopWords())
                + "; возврата: " + String.join(", ", settings.startWords()));
    }

    /** Whether the text is a stop-word ("stop"), a return-word ("start") or neither (null). */
    String keywordReply(String text) {
        return matchKeyword(text, settings);
    }

    /**
     * Handles a stop/return word in an incoming message. Replies only when there is or was a
     * broadcast or someone has already opted out.
     */
    String handleMessage(long peerId, String text) {
        String kind = matchKeyword(text, settings);
        // Ordinary messages are left for other handlers, as null means no reply.
        if (kind == null)
            return null;
        // Nobody gets an auto-reply before the first broadcast unless someone has already opted
        // out.
        if (currentJob == null && history.isEmpty() && optedOutPeers.isEmpty())
            return null;
        if (kind.equals("stop")) {
            // The file is rewritten only when the peer is newly added. A repeated stop word still
            // gets the reply.
            if (optedOutPeers.add(peerId))
                saveOptOuts();
            return settings.render(settings.stopReply());
        }
        // A return word gets a reply only from someone who had opted out.
        if (!optedOutPeers.remove(peerId))
            return null;
        saveOptOuts();
        return settings.render(settings.startReply());
    }

    /**
     * The whole normalized message must equal a normalized word; a word inside a longer message
     * does not match.
     */
    private static String matchKeyword(String text, BroadcastSettings settings) {
        String message = normalizeWord(text);
        if (message.isEmpty())
            return null;
        for (String word : settings.stopWords())
            if (normalizeWord(word).equals(message))
                return "stop";
        for (String word : settings.startWords())
            if (normalizeWord(word).equals(message))
                return "start";
        return null;
    }

    /**
     * One step of the current broadcast: wait for the planned time, start it, collect the
     * recipients or send one message. Returns false when there is no job.
     */
    boolean processNextStep(int groupId, String groupToken) throws InterruptedException {
        Job job;
        // The lock is the bot object, shared with the bot's own code. VK calls and sleeps
        // happen outside it, so the state can change between the blocks.
        synchronized (bot) {
            job = currentJob;
        }
        if (job == null)
            return false;
        long now = clock.getAsLong();
        String note = null;
        synchronized (bot) {
            // The job was cancelled or replaced meanwhile. true still means there is work to check
            // on the next step.
            if (currentJob != job)
                return true;
            if ("waiting".equals(job.status)) {
                // Written as a difference so a planned time in the past or exactly now starts at
                // once.
                if (job.plannedAt != null && job.plannedAt - now > 0)
                    note = ""; // waiting for the planned time
                else {
                    // The daily limit may have been reached by other broadcasts since this one was
                    // planned.
                    String quota = dailyLimitWarning(countJobsToday(now));
                    if (quota != null) {
                        setJobState(job, "failed", quota);
                        bot.log("error", "Рассылка не началась: " + quota);
                        return true;
                    }
                    job.status = "running";
                    // startedAt marks the start of sending. It is the time the daily counts and
                    // cancelBroadcast use to tell a begun job from one that has not begun.
                    job.startedAt = now; // the moment sending started
                    job.total = -1; // -1 = recipients not collected yet
                    job.offset = 0;
                    saveState();
                    note = "Рассылка началась: собираю, кому можно написать";
                }
            }
        }
        if ("".equals(note)) {
            // The wait is capped at 5 s so a cancellation or a new plan is seen soon. Each call
            // sleeps one slice and returns.
            vkApi.getSleeper().sleep(Math.min(5000, job.plannedAt - now));
            return true;
        }
        if (note != null) {
            bot.log("broadcast", note);
            return true;
        }
        if (job.total < 0)
            collectRecipients(groupId, groupToken, job);
        else
            sendNext(groupId, groupToken, job);
        return true;
    }

    /**
     * Pages through all conversations and saves the users that may be written to
     * (can_write.allowed) to the recipients file.
     */
    private void collectRecipients(int groupId, String groupToken, Job job) throws InterruptedException {
        // A LinkedHashSet drops peers repeated across pages and keeps VK's order.
        Set<Long> chats = new LinkedHashSet<>();
        int offset = 0;
        ConversationPage page;
        do {
            synchronized (bot) {
                // Checked before every page so that a cancelled job stops paging.
                if (currentJob != job)
                    return;
            }
            Object response;
            try {
                response = vkApi.callWithRetry(groupToken, "messages.getConversations",
                        VkApi.mapOf("filter", "all", "count", 200, "offset", offset),
                        () -> bot.shouldStop(groupId), message -> bot.log("error", message));
            } catch (ReplyException error) {
                if (error.code == 5)
                    handleAuthError(groupId, job);
                else if (VkApi.isFloodControl(error.code))
                    bot.handleApiError(groupId, error.code);
                else
                    failJob(job, "Не получилось узнать, кому писать: " + error.formatMessage());
                return;
            }
            page = parseConversations(response);
            if (page == null) {
                failJob(job, "ВК прислал непонятный список бесед.");
                return;
            }
            chats.addAll(page.peerIds);
            offset += 200;
        } while (page.size != 0 && offset < page.total);
        String warning = null;
        int size;
        synchronized (bot) {
            // The job may have been cancelled while the pages were loading.
            if (currentJob != job)
                return;
            List<Long> peerIds = new ArrayList<>();
            for (long peerId : chats)
                if (!optedOutPeers.contains(peerId))
                    peerIds.add(peerId);
            // The limit counts only those who have not opted out.
            int sentToday = countSentToday(clock.getAsLong());
            int allowed = allowedRecipients(peerIds.size(), sentToday);
            // Fails only when there is someone to write to. An empty list ends below as done with
            // nothing sent.
            if (!peerIds.isEmpty() && allowed == 0) {
                String noticeMsg = "Суточный предел 10000 сообщений исчерпан: уже отправлено " + sentToday
                        + ". Попробуйте завтра.";
                setJobState(job, "failed", noticeMsg);
                bot.log("error", "Рассылка не началась: " + noticeMsg);
                return;
            }
            if (allowed < peerIds.size()) {
                warning = "Рассылка: нашёл " + peerIds.size() + " получателей, отправлю " + allowed
                        + (allowed == 5000 ? " — не больше 5000 за раз"
                                : " — остаток суточного предела");
                // Copied so the list kept in recipients does not depend on the larger list.
                peerIds = new ArrayList<>(peerIds.subList(0, allowed));
            }
            try {
                // The first line binds the file to the job id, and loadRecipients rejects a file
                // with another id.
                StringBuilder body = new StringBuilder("# ").append(job.jobId).append('\n');
                for (long peerId : peerIds)
                    body.append(peerId).append('\n');
                FileWriter.writeFile(recipientsFile, body.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException error) {
                setJobState(job, "failed",
                        "Не удалось сохранить список получателей: " + error.getMessage());
                bot.log("error", "Рассылка остановлена: не удалось сохранить список получателей");
                return;
            }
            recipients = peerIds;
            recipientsJobId = job.jobId;
            // From here total holds the recipient count, and offset holds the index of the
            // next recipient.
            job.total = peerIds.size();
            job.offset = 0;
            size = peerIds.size();
            if (size == 0)
                setJobState(job, "done", "Некому отправить: сообществу ещё никто не писал или все запретили сообщения.");
            else
                saveState();
        }
        if (warning != null)
            bot.log("info", warning);
        bot.log("broadcast", size == 0
                ? "Рассылка: некому отправить"
                : "Рассылка: получателей " + size);
    }

    /**
     * Sends the message to the next recipient. Error 10 is retried with a growing pause; a
     * permanent error ({@link #isPermanentError}) counts as failed but does not add to the run of
     * consecutive errors.
     */
    private void sendNext(int groupId, String groupToken, Job job) throws InterruptedException {
        long peerId;
        int offset;
        String message;
        synchronized (bot) {
            if (currentJob != job)
                return;
            List<Long> peers = loadRecipients(job);
            // A missing or mismatched recipient file sets the count back to -1, so the next step
            // collects the recipients again instead of sending.
            if (peers == null) {
                job.total = -1;
                saveState();
                return;
            }
            offset = job.offset;
            // The offset past the end of the list means every recipient has been handled.
            if (offset >= peers.size()) {
                completeJob(job);
                return;
            }
            peerId = peers.get(offset);
            // A peer who opted out after collection is skipped. It is counted in skipped, and the
            // offset moves on without a call to VK.
            if (optedOutPeers.contains(peerId)) {
                job.skipped++;
                job.offset = offset + 1;
                saveState();
                return;
            }
            message = buildMessage(job, settings);
        }
        Map<String, Object> params = VkApi.mapOf(
                "peer_id", peerId,
                "random_id", computeRandomId(job.jobId, offset),
                "message", message
        );
        if (job.attachment != null)
            params.put("attachment", job.attachment);
        boolean sent = false;
        String errorMsg = null;
        try {
            vkApi.callWithRetry(groupToken, "messages.send", params,
                    () -> bot.shouldStop(groupId), logMessage -> bot.log("error", logMessage));
            sent = true;
        } catch (ReplyException error) {
            if (error.code == 5) {
                handleAuthError(groupId, job);
                return;
            }
            if (VkApi.isFloodControl(error.code)) {
                bot.handleApiError(groupId, error.code);
                return;
            }
            long pause;
            if (error.code == 10 && (pause = nextRetryDelay(job)) > 0) {
                bot.log("error", "Рассылка: " + error.formatMessage()
                        + " Повторю через " + (pause / 1000) + " с.");
                vkApi.getSleeper().sleep(pause);
                return;
            }
            if (!isPermanentError(error.code))
                errorMsg = error.formatMessage();
        }
        String noticeMsg = null;
        String report = null;
        synchronized (bot) {
            // The counters grow even if the job was cancelled during the call, because that
            // message was already tried. Only the offset below depends on the job still being
            // current.
            if (sent)
                job.sent++;
            else
                job.failed++;
            // consecutiveErrors is the run of consecutive errors that are not permanent. A success or a
            // permanent error (errorMsg stays null) resets it to 0. attempts restarts for every
            // recipient once there is an outcome.
            job.consecutiveErrors = errorMsg == null ? 0 : job.consecutiveErrors + 1;
            job.attempts = 0;
            if (currentJob == job) {
                job.offset = offset + 1;
                if (job.consecutiveErrors >= 20) {
                    // 20 consecutive errors stop the broadcast.
                    noticeMsg = "ВК 20 раз подряд не принял сообщение: " + errorMsg;
                    setJobState(job, "failed", noticeMsg);
                } else if ((job.sent + job.failed) % 100 == 0)
                    report = "Рассылка: отправлено " + job.sent + " из " + job.total;
            }
            saveState();
        }
        if (noticeMsg != null)
            bot.log("error", "Рассылка остановлена: " + noticeMsg);
        if (report != null)
            bot.log("broadcast", report);
        vkApi.getSleeper().sleep(200);
    }

    private void completeJob(Job job) {
        // All sends failed only when there was at least one recipient and every one ended in
        // failed. With total 0 the job always counts as done.
        boolean allFailed = job.total > 0 && job.failed >= job.total;
        setJobState(job, allFailed ? "failed" : "done",
                allFailed ? "Все отправки завершились ошибкой." : null);
        bot.log(allFailed ? "error" : "broadcast", "Рассылка закончена: отправлено " + job.sent
                + " из " + job.total + (job.failed > 0 ? ", не дошло " + job.failed : "")
                + (job.skipped > 0 ? ", отписались по ходу " + job.skipped : ""));
    }

    /** Error codes that reject this one recipient for good. */
    private static boolean isPermanentError(int code) {
        return code == 7
                || code == 900
                || code == 901
                || code == 902;
    }

    /** Pause before the next retry: 30 s, doubled each time, at most 5 retries; 0 when spent. */
    private long nextRetryDelay(Job job) {
        synchronized (bot) {
            if (++job.attempts > 5)
                return 0;
            // Attempts 1 to 5 give pauses of 30, 60, 120, 240 and 480 s. The sixth call returns 0
            // and the error is then handled as an ordinary failure.
            return 30000L << (job.attempts - 1);
        }
    }

    /** Stops the current broadcast as failed with the given reason. */
    void abort(String error) {
        if (currentJob == null)
            return;
        Job job = currentJob;
        setJobState(job, "failed", error);
        bot.log("error", "Рассылка остановлена: отправлено " + job.sent
                + " из " + Math.max(job.total, 0) + ". " + error);
    }

    private void failJob(Job job, String error) {
        synchronized (bot) {
            if (currentJob != job)
                return;
            setJobState(job, "failed", error);
            bot.log("error", "Рассылка остановлена: " + error);
        }
    }

    /** VK rejected the community key: the job fails and the bot is stopped. */
    private void handleAuthError(int groupId, Job job) {
        synchronized (bot) {
            if (currentJob == job)
                setJobState(job, "failed",
                        "ВК не принял ключ сообщества: он неверный, удалён или сообщество его отозвало."
                                + " Создайте новый ключ в настройках сообщества и сохраните его в панели."
                                + " Бот остановлен.");
        }
        bot.handleBanned(groupId);
    }

    /**
     * Finishes the job with the given state: it goes to {@link #history} (at most ten, oldest
     * dropped), stops being the current job and its recipient file is deleted.
     */
    private void setJobState(Job job, String status, String error) {
        job.status = status;
        job.error = error;
        job.finishedAt = clock.getAsLong();
        if (currentJob == job)
            currentJob = null;
        // Every finished job goes to the front, so history stays newest first. A failure to delete
        // the recipient file is ignored, because the id header keeps a stale file from being used.
        history.addFirst(job);
        while (history.size() > 10)
            history.removeLast();
        recipients = null;
        recipientsJobId = null;
        try {
            Files.deleteIfExists(recipientsFile);
        } catch (IOException ignored) {
        }
        saveState();
    }

    private static String buildMessage(Job job, BroadcastSettings settings) {
        if (!job.stopLine)
            return job.text;
        return job.text.stripTrailing() + "\n\n" + settings.render(settings.stopLine());
    }

    /**
     * random_id for messages.send, derived from the job id and the offset so that it stays the
     * same between restarts; always in 1..2147483646.
     */
    private static int computeRandomId(String jobId, int offset) {
        // Example: if the hash works out to -5, floorMod gives 2147483641 and the id is
        // 2147483642. A value is never 0 or negative. The same job id and offset always give the
        // same random_id, so a message repeated after a restart carries the id it had before.
        return Math.floorMod(Objects.hash(jobId, offset) * 31 + offset, 2147483646) + 1;
    }

    /** Response of {@code messages.getConversations}. */
    @SuppressWarnings("unchecked")
    private static ConversationPage parseConversations(Object response) {
        if (!(response instanceof Map))
            return null;
        Object itemsObj = ((Map<String, Object>) response).get("items");
        if (!(itemsObj instanceof List<?>))
            return null;
        List<Object> items = (List<Object>) itemsObj;
        Object countObj = ((Map<String, Object>) response).get("count");
        // A missing or non-numeric count is taken as 0.
        int total = countObj instanceof Number number ? number.intValue() : 0;
        List<Long> peerIds = new ArrayList<>();
        for (Object item : items) {
            if (!(item instanceof Map))
                continue;
            Object convObj = ((Map<String, Object>) item).get("conversation");
            if (!(convObj instanceof Map))
                continue;
            Map<String, Object> convMap = (Map<String, Object>) convObj;
            Object peerObj = convMap.get("peer");
            if (!(peerObj instanceof Map))
                continue;
            Map<String, Object> peer = (Map<String, Object>) peerObj;
            if (!"user".equals(peer.get("type")))
                continue; // only users, not groups or chats
            Object idObj = peer.get("id");
            if (!(idObj instanceof Number number))
                continue;
            long id = number.longValue();
            // Only ids from 1 to 1999999999 are kept.
            if (id <= 0 || id >= 2000000000L)
                continue;
            Object canWriteObj = convMap.get("can_write");
            if (canWriteObj instanceof Map && Boolean.TRUE.equals(((Map<String, Object>) canWriteObj).get("allowed")))
                peerIds.add(id);
        }
        return new ConversationPage(total, items.size(), peerIds);
    }

    /**
     * Recipients of the job, from the cache or the recipients file. Null when the file is
     * missing, belongs to another job, is unreadable or has a different count.
     */
    private List<Long> loadRecipients(Job job) {
        // Once read, the list is cached until the job ends in setJobState.
        if (recipients != null && job.jobId.equals(recipientsJobId))
            return recipients;
        try {
            if (!Files.isRegularFile(recipientsFile))
                return null;
            List<String> lines = Files.readAllLines(recipientsFile, StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals("# " + job.jobId))
                return null;
            List<Long> list = new ArrayList<>();
            for (String line : lines.subList(1, lines.size()))
                if (!line.isBlank())
                    list.add(Long.parseLong(line.strip()));
            // A file whose number of ids differs from the saved count is treated as missing.
            if (list.size() != job.total)
                return null;
            recipients = list;
            recipientsJobId = job.jobId;
            return list;
        } catch (IOException | NumberFormatException error) {
            return null;
        }
    }

    /** Writes the current job, the history and the settings to the state file. */
    private void saveState() {
        java.util.Map<String, Object> state = new LinkedHashMap<>();
        state.put("current", currentJob == null ? null : toMap(currentJob, false));
        List<java.util.Map<String, Object>> recent = new ArrayList<>();
        for (Job job : history)
            recent.add(toMap(job, false));
        state.put("history", recent);
        state.put("settings", settings.toMap());
        try {
            FileWriter.writeFile(stateFile, Json.serialize(state).getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            bot.log("error", "Не удалось сохранить ход рассылки: " + error.getMessage());
        }
    }

    /** Writes the opted-out peers, one per line. */
    private void saveOptOuts() {
        StringBuilder body = new StringBuilder();
        for (long peerId : optedOutPeers)
            body.append(peerId).append('\n');
        try {
            FileWriter.writeFile(optOutFile, body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            bot.log("error", "Не удалось сохранить список отписавшихся: " + error.getMessage());
        }
    }

    /**
     * Restores the opt-outs and the saved state. Unreadable lines and files are skipped; the
     * current job is restored only while it is active.
     */
    private void loadState() {
        try {
            if (Files.isRegularFile(optOutFile))
                for (String line : Files.readAllLines(optOutFile, StandardCharsets.UTF_8))
                    try {
                        if (!line.isBlank())
                            optedOutPeers.add(Long.parseLong(line.strip()));
                    } catch (NumberFormatException ignored) {
                    }
        } catch (IOException ignored) {
        }
        try {
            if (!Files.isRegularFile(stateFile))
                return;
            java.util.Map<String, Object> state = JsonValues
                    .toJsonObject(Json.parse(Files.readString(stateFile, StandardCharsets.UTF_8)));
            if (state.get("settings") instanceof java.util.Map<?, ?> map) {
                try {
                    settings = parseSettings(JsonValues.toJsonObject(map));
                } catch (ApiException ignored) {
                    settings = BroadcastSettings.defaults(); // invalid settings fall back to the defaults
                }
            }
            if (state.get("history") instanceof List<?> listValue)
                for (Object entry : listValue) {
                    Job job = parseJob(entry);
                    // At most ten history entries are kept, in their saved order.
                    if (job != null && history.size() < 10)
                        history.addLast(job);
                }
            Job job = parseJob(state.get("current"));
            if (job != null && job.isActive()) {
                currentJob = job;
            }
        } catch (RuntimeException | IOException error) {
            // Any error while reading keeps the opt-outs and whatever was already restored, but
            // drops the current job.
            currentJob = null;
        }
    }

    /** Job from its saved map; null when the id or the text is missing. */
    @SuppressWarnings("unchecked")
    private static Job parseJob(Object value) {
        if (!(value instanceof java.util.Map<?, ?>))
            return null;
        java.util.Map<String, Object> map = (java.util.Map<String, Object>) value;
        if (!(map.get("id") instanceof String id) || !(map.get("text") instanceof String text))
            return null;
        Job job = new Job();
        job.jobId = id;
        job.text = text;
        job.attachment = map.get("attachment") instanceof String attachment ? attachment : null;
        // Only an explicit false turns the stop line off.
        job.stopLine = !Boolean.FALSE.equals(map.get("stopLine"));
        job.plannedAt = map.get("at") instanceof String string ? parseTime(string) : null;
        // A job saved without a state comes back as failed.
        job.status = map.get("state") instanceof String state ? state : "failed";
        job.sent = toIntOr(map.get("sent"), 0);
        job.failed = toIntOr(map.get("failed"), 0);
        job.skipped = toIntOr(map.get("skipped"), 0);
        // -1 = recipients not collected yet.
        job.total = toIntOr(map.get("total"), -1);
        job.offset = toIntOr(map.get("offset"), 0);
        job.createdAt = map.get("createdAt") instanceof String string ? parseTime(string) : null;
        job.startedAt = map.get("startedAt") instanceof String string ? parseTime(string) : null;
        job.finishedAt = map.get("finishedAt") instanceof String string ? parseTime(string) : null;
        job.error = map.get("error") instanceof String string ? string : null;
        return job;
    }

    /** The number as an exact int, or {@code fallback} when it is not a number or not an exact int. */
    private static int toIntOr(Object value, int fallback) {
        if (value instanceof Number number) {
            try {
                // Going through BigDecimal accepts 3.0 as 3, but 3.5 or 10000000000 fall back to
                // the default.
                return new BigDecimal(number.toString()).intValueExact();
            } catch (ArithmeticException ignored) {
            }
        }
        return fallback;
    }

    /** Map of the job; {@code brief} shortens the text and leaves out the details. */
    private static java.util.Map<String, Object> toMap(Job job, boolean brief) {
        java.util.Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", job.jobId);
        map.put("text", brief && job.text.length() > 120 ? job.text.substring(0, 120) + '…' : job.text);
        if (!brief) {
            map.put("attachment", job.attachment);
            map.put("stopLine", job.stopLine);
            map.put("at", job.plannedAt == null ? null : formatTime(job.plannedAt));
            map.put("offset", job.offset);
            map.put("createdAt", job.createdAt == null ? null : formatTime(job.createdAt));
        }
        map.put("state", job.status);
        map.put("sent", job.sent);
        map.put("failed", job.failed);
        map.put("skipped", job.skipped);
        map.put("total", job.total); // -1 = recipients not collected yet
        map.put("startedAt", job.startedAt == null ? null : formatTime(job.startedAt));
        map.put("finishedAt", job.finishedAt == null ? null : formatTime(job.finishedAt));
        map.put("error", job.error);
        return map;
    }

    /** ISO offset date-time in the system time zone, to the second. */
    static String formatTime(long millis) {
        // Nanoseconds are dropped so the saved and shown times are whole seconds.
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
                .withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Parses a date-time with an offset, an instant, or a local date-time in the system time
     * zone; null when none fits.
     */
    private static Long parseTime(String value) {
        value = value.strip();
        try {
            // The order matters: an offset form is tried first, then an instant ending in Z, then
            // a local time read in the system zone.
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /** Opt-out words and auto-replies; {stop} and {start} in a text stand for the first word of each list. */
    record BroadcastSettings(List<String> stopWords, List<String> startWords, String stopReply, String startReply,
            String stopLine) {
        static BroadcastSettings defaults() {
            return new BroadcastSettings(List.of("стоп", "stop", "отписаться"), List.of("старт", "start", "подписаться"),
                    "Вы отписались от рассылки. Чтобы снова её получать, напишите «{start}».",
                    "Вы снова получаете рассылку. Чтобы отписаться, напишите «{stop}».",
                    "Чтобы не получать рассылку, напишите «{stop}».");
        }

        java.util.Map<String, Object> toMap() {
            java.util.Map<String, Object> map = new LinkedHashMap<>();
            map.put("stopWords", stopWords);
            map.put("startWords", startWords);
            map.put("stopReply", stopReply);
            map.put("startReply", startReply);
            map.put("stopLine", stopLine);
            return map;
        }

        String render(String text) {
            return text.replace("{stop}", stopWords.get(0)).replace("{start}", startWords.get(0));
        }
    }

    /** One page of {@code messages.getConversations}: the total, the items on the page and the users to write to. */
    record ConversationPage(int total, int size, List<Long> peerIds) {
    }
}
