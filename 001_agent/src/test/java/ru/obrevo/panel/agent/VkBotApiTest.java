/*
 * Exercises the agent's VK bot routes end to end. Each test registers a community key with
 * WebStandIn, saves the group id and key through /vk/settings, starts the bot through the router,
 * and then checks both what WebStandIn recorded and what /vk reports. A static counter gives every
 * test its own group number, and the user and chat ids derived from it, so tests do not share ids.
 * Broadcasts are posted and then polled through the job map until they leave the waiting and
 * running states. Tests that watch a server log start a StandInServer inside the test's own root,
 * and teardown clears the key to stop the bot.
 */
package ru.obrevo.panel.agent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.obrevo.panel.agent.PowerApiTest.await;

/** The VK community bot through ApiRouter, against the VK part of the web services stand-in. */
class VkBotApiTest {
    /**
     * Shared across tests. incrementAndGet yields 1001 for the first test, 1002 for the next, and
     * so on.
     */
    private static final AtomicInteger GROUPS = new AtomicInteger(1000);

    @TempDir
    Path root;
    private ApiClient api;
    private int group;
    private String key;

    @BeforeEach
    void setUp() throws Exception {
        group = GROUPS.incrementAndGet();
        key = "vk1.a.community-key-" + group + "-for-tests";
        // Registers this group and its key with WebStandIn, so the bot later accepts exactly this
        // key.
        WebStandIn.community(group, key);
        api = new ApiClient(root);
    }

    @AfterEach
    void tearDown() throws Exception {
        api.post("/vk/settings", Map.of("groupId", group, "key", "")); // stops the bot's threads
        api.close();
    }

    /**
     * A user id unique to this test's group: for group 1001, user(3) is 1001003.
     */
    private long user(int n) {
        return group * 1000L + n;
    }

    /**
     * A chat peer id above two billion: for group 1001 this is 2000001001.
     */
    private long chat() {
        return 2_000_000_000L + group;
    }

    private Map<String, Object> vk() throws Exception {
        return api.get("/vk").map();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> job() throws Exception {
        // The job map is nested inside the broadcast block of /vk. The last test shows it is null
        // when no broadcast is planned.
        return (Map<String, Object>) ((Map<String, Object>) vk().get("broadcast")).get("job");
    }

    private boolean hasEvent(String text) throws Exception {
        // A substring search over the string form of the events list, so it matches part of a
        // line.
        return vk().get("events").toString().contains(text);
    }

    private void startBot() throws Exception {
        // The settings must be accepted with 200 before the bot is started explicitly through the
        // router.
        assertEquals(200, api.post("/vk/settings", Map.of("groupId", group, "key", key)).status());
        api.router.getVk().start();
    }

    /** Starts a broadcast and waits for it to end; its job map. */
    private Map<String, Object> broadcast(Map<String, Object> body) throws Exception {
        ApiClient.Reply reply = api.post("/vk/broadcast", body);
        // On failure, the reply body becomes the assertion message.
        assertEquals(200, reply.status(), String.valueOf(reply.json()));
        // Polls through PowerApiTest.await until the job state is neither waiting nor running,
        // whichever of done, failed or cancelled it reaches.
        await(() -> !List.of("waiting", "running").contains(job().get("state")), "the broadcast to end");
        return job();
    }

    @Test
    void settingsAreKeptOwnerOnlyAndTheStatusShowsTheBot() throws Exception {
        // The group id must be a number, so "club1" is refused. A key that is too short is refused
        // too.
        assertEquals(400, api.post("/vk/settings", Map.of("groupId", "club1", "key", key)).status());
        assertEquals(400, api.post("/vk/settings", Map.of("groupId", group, "key", "short key")).status());
        startBot();
        Path file = api.dataDir.resolve("vk-bot.json");
        // The saved settings file holding the key is readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        assertTrue(Files.readString(file).contains(key));

        Map<String, Object> status = vk();
        assertEquals((long) group, status.get("groupId"));
        assertEquals(true, status.get("hasKey"));
        assertEquals(true, status.get("running"));
        // The key is in the file but must never appear in the status JSON.
        assertFalse(Json.serialize(status).contains(key));
        assertTrue(hasEvent("Бот запущен: сообщество " + group));
        assertEquals(3L, ((Map<?, ?>) status.get("broadcast")).get("limit"));
        assertEquals(false, ((Map<?, ?>) ((Map<?, ?>) status.get("donations")).get("settings")).get("enabled"));
        assertEquals(List.of("ban", "mute", "warn", "kick", "jail"), ((Map<?, ?>) status.get("moderation")).get("actions"));
        // A second client on the same root finds the key saved on disk, so hasKey stays true.
        try (ApiClient again = new ApiClient(root)) {
            assertEquals(true, again.get("/vk").map().get("hasKey"));
        }
    }

    @Test
    void broadcastReachesEveryConversationWithTheStopLineAndKeepsItsLimits() throws Exception {
        // Each user first writes to the group, which makes them a conversation. WebStandIn then
        // refuses user(3) with code 901, giving 2 sent, 1 failed and 3 in total.
        for (int n = 1; n <= 3; n++) WebStandIn.write(group, user(n), user(n), "Привет");
        WebStandIn.refuse(group, user(3), 901);
        startBot();

        Map<String, Object> done = broadcast(Map.of("text", "Новый сезон в субботу!"));
        assertEquals("done", done.get("state"));
        assertEquals(List.of(2L, 1L, 0L, 3L), List.of(done.get("sent"), done.get("failed"), done.get("skipped"), done.get("total")));
        // With no stopLine given, the default opt-out line is appended after a blank line.
        assertEquals(List.of("Новый сезон в субботу!\n\nЧтобы не получать рассылку, напишите «стоп»."), WebStandIn.texts(user(1)));
        assertEquals(1, WebStandIn.texts(user(2)).size());

        String later = OffsetDateTime.now().plusHours(1).toString();
        // Scheduled one hour ahead, so the job stays waiting. A second broadcast while it waits is
        // refused with 400.
        assertEquals("waiting", ((Map<?, ?>) api.post("/vk/broadcast", Map.of("text", "Позже", "at", later)).map().get("job")).get("state"));
        ApiClient.Reply second = api.post("/vk/broadcast", Map.of("text", "Ещё одна"));
        assertEquals(400, second.status());
        assertTrue(second.map().get("message").toString().contains("уже запланирована"));
        assertEquals("cancelled", ((Map<?, ?>) api.post("/vk/broadcast/cancel", Map.of()).map().get("job")).get("state"));

        // Two more broadcasts after the cancel both complete. With the first one that makes three,
        // so the cancelled job did not count toward the limit of 3.
        for (int n = 2; n <= 3; n++) assertEquals("done", broadcast(Map.of("text", "Рассылка " + n, "stopLine", false)).get("state"));
        assertEquals(List.of("Рассылка 2", "Рассылка 3"), WebStandIn.texts(user(1)).subList(1, 3));
        // This fourth attempt exceeds the limit of 3 reported in the status.
        ApiClient.Reply fourth = api.post("/vk/broadcast", Map.of("text", "Четвёртая"));
        assertEquals(400, fourth.status());
        assertTrue(fourth.map().get("message").toString().startsWith("Не больше 3 рассылок"));
    }

    @Test
    void pictureIsUploadedAndSentAsTheAttachment() throws Exception {
        WebStandIn.write(group, user(1), user(1), "Привет");
        startBot();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 RGB image encoded as PNG gives a small valid picture to upload.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        ApiClient.Reply photo = api.post("/vk/broadcast/photo",
                Map.of("name", "poster.png", "b64", Base64.getEncoder().encodeToString(png.toByteArray())));
        assertEquals(200, photo.status(), String.valueOf(photo.json()));
        String attachment = (String) photo.map().get("attachment");
        // The returned attachment id has the form photo-<group>_<number>_<hex>.
        assertTrue(attachment.matches("photo-" + group + "_\\d+_[0-9a-f]+"), attachment);

        assertEquals("done", broadcast(Map.of("text", "Афиша", "attachment", attachment, "stopLine", false)).get("state"));
        assertEquals(attachment, WebStandIn.messages(user(1)).get(0).get("attachment"));
        ApiClient.Reply notPicture = api.post("/vk/broadcast/photo", Map.of("name", "notes.png",
                "b64", Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8))));
        // Bytes that are not a picture fail on upload, and the route answers 502.
        assertEquals(502, notPicture.status());
    }

    @Test
    void stopWordGetsTheReplyAndSkipsTheNextBroadcastUntilTheStartWord() throws Exception {
        long anna = user(1);
        long boris = user(2);
        WebStandIn.write(group, anna, anna, "Привет");
        WebStandIn.write(group, boris, boris, "Привет");
        startBot();
        // Custom stop and start words and replies. {start} and {stop} in the texts are filled with
        // the matching word.
        ApiClient.Reply saved = api.post("/vk/broadcast/settings", Map.of("stopWords", List.of("Хватит"),
                "startWords", List.of("Вернуть"), "stopReply", "Больше не пишем. Вернуться: {start}",
                "startReply", "Снова с вами!", "stopLine", "Отписка: {stop}"));
        assertEquals(200, saved.status(), String.valueOf(saved.json()));

        broadcast(Map.of("text", "Первая"));
        // {stop} in the stop line became the configured stop word.
        assertEquals(List.of("Первая\n\nОтписка: Хватит"), WebStandIn.texts(anna));
        // Lower case with a trailing "!" still counts as the stop word.
        WebStandIn.write(group, anna, anna, "хватит!");
        await(() -> WebStandIn.texts(anna).contains("Больше не пишем. Вернуться: Вернуть"), "the stop reply");
        assertEquals(1L, ((Map<?, ?>) vk().get("broadcast")).get("optedOut"));

        // With anna opted out, only boris is counted, so total is 1.
        assertEquals(1L, broadcast(Map.of("text", "Вторая")).get("total"));
        assertFalse(WebStandIn.texts(anna).stream().anyMatch(text -> text.startsWith("Вторая")));
        assertTrue(WebStandIn.texts(boris).stream().anyMatch(text -> text.startsWith("Вторая")));

        WebStandIn.write(group, anna, anna, "Вернуть");
        await(() -> WebStandIn.texts(anna).contains("Снова с вами!"), "the start reply");
        // After the start word, anna is back in the list and both users get the third broadcast.
        assertEquals(2L, broadcast(Map.of("text", "Третья")).get("sent"));
    }

    @Test
    void purchaseInAServerLogBringsThanksOncePerPurchase() throws Exception {
        // A server with RCON off, started inside this test's root, gives the bot a log to follow.
        // try-with-resources stops it at the end.
        try (StandInServer lobby = StandInServer.create(root, "lobby", false).start()) {
            WebStandIn.write(group, user(1), user(1), "Привет");
            WebStandIn.write(group, user(2), chat(), "Бот в беседе");
            startBot();
            ApiClient.Reply saved = api.post("/vk/donations", Map.of("enabled", true, "builtins", List.of("luckperms-reply"),
                    "custom", "", "peers", List.of(user(1), chat()), "template", "Спасибо, {nick}, за {item}!"));
            assertEquals(200, saved.status(), String.valueOf(saved.json()));
            await(() -> hasEvent("Слежу за журналом сервера lobby"), "the bot to follow the log");

            // The same line logged twice counts as one purchase, so three lines yield exactly two
            // thanks in each peer.
            lobby.console("standin:log [LuckPerms] Steve now inherits permissions from vip");
            lobby.console("standin:log [LuckPerms] Steve now inherits permissions from vip");
            lobby.console("standin:log [LuckPerms] Alex now inherits permissions from premium");
            await(() -> WebStandIn.texts(chat()).size() == 2, "thanks in the chat");
            List<String> thanks = List.of("Спасибо, Steve, за vip!", "Спасибо, Alex, за premium!");
            assertEquals(thanks, WebStandIn.texts(chat()));
            assertEquals(thanks, WebStandIn.texts(user(1)));
        }
    }

    @Test
    void moderatorsBanBringsTheNoticeToTheChosenChat() throws Exception {
        try (StandInServer lobby = StandInServer.create(root, "lobby", false).start()) {
            WebStandIn.write(group, user(1), chat(), "Бот в беседе модераторов");
            startBot();
            ApiClient.Reply saved = api.post("/vk/moderation", Map.of("actions", List.of("ban"),
                    "template", "[{server}] {moderator}: {action} {target}{duration}{reason}", "peers", List.of(chat())));
            assertEquals(200, saved.status(), String.valueOf(saved.json()));
            await(() -> hasEvent("Слежу за журналом сервера lobby"), "the bot to follow the log");

            // kick is not among the chosen actions, so only the ban produces a notice.
            lobby.console("standin:chat Steve /kick Griefer spam");
            lobby.console("standin:chat Steve /ban Griefer 7d griefing");
            await(() -> !WebStandIn.texts(chat()).isEmpty(), "the notice");
            // The ban's duration and reason are filled into {duration} and {reason} with their own
            // labels, and the kick leaves no trace.
            assertEquals(List.of("[lobby] Steve: бан Griefer, 7 дн., причина: griefing"), WebStandIn.texts(chat()));
        }
    }

    @Test
    void keyVkRefusesStopsTheBotWithAnEvent() throws Exception {
        // WebStandIn only knows this group's own key, so this other key is refused and the bot
        // stops itself.
        api.post("/vk/settings", Map.of("groupId", group, "key", "vk1.a.some-other-communitys-key"));
        api.router.getVk().start();
        await(() -> Boolean.FALSE.equals(vk().get("running")), "the bot to stop");
        assertTrue(hasEvent("ВК не принял ключ сообщества"));
    }

    @Test
    void floodControlStopsTheBroadcastAndTheBotUntilTheSettingsAreSaved() throws Exception {
        WebStandIn.write(group, user(1), user(1), "Привет");
        // user(1) is refused with code 9, which fails the broadcast and stops the bot.
        WebStandIn.refuse(group, user(1), 9);
        startBot();
        assertEquals("failed", broadcast(Map.of("text", "Новости")).get("state"));
        assertEquals(false, vk().get("running"));
        assertTrue(hasEvent("защиту от флуда (ошибка 9)"));

        // Saving the settings again and starting the bot brings it back.
        startBot();
        assertEquals(true, vk().get("running"));
    }

    @Test
    void requestsAreCheckedBeforeAnythingChanges() throws Exception {
        // Requests that are valid once a key exists, used to show they are refused before that.
        Map<String, Object> donations = Map.of("enabled", true, "builtins", List.of("luckperms-command"), "custom", "",
                "peers", List.of(user(1)), "template", "Спасибо, {nick}!");
        Map<String, Object> notices = Map.of("actions", List.of("ban"), "template", "{action} {target}", "peers", List.of(chat()));
        assertEquals(400, api.post("/vk/broadcast", Map.of("text", "Привет")).status()); // no key yet
        // Donation and moderation settings are refused while no key is saved.
        assertEquals(400, api.post("/vk/donations", donations).status());
        assertEquals(400, api.post("/vk/moderation", notices).status());

        startBot();
        assertEquals(200, api.post("/vk/donations", donations).status());
        assertEquals(400, api.post("/vk/donations", Map.of("enabled", true, "builtins", List.of(), "custom", "{nick} {item}",
                "peers", List.of(user(1)), "template", "Спасибо!")).status()); // a custom pattern needs words of the line
        // Moderation notices need at least one peer.
        assertEquals(400, api.post("/vk/moderation", Map.of("actions", List.of("ban"), "template", "{target}", "peers", List.of())).status());
        assertEquals(400, api.post("/vk/broadcast", Map.of("text", " ")).status());
        // 4001 characters is over the length allowed for a broadcast text.
        assertEquals(400, api.post("/vk/broadcast", Map.of("text", "x".repeat(4001))).status());
        // An attachment that does not match the photo form is refused.
        assertEquals(400, api.post("/vk/broadcast", Map.of("text", "Привет", "attachment", "doc1_2")).status());
        // A start time in the past is refused.
        assertEquals(400, api.post("/vk/broadcast", Map.of("text", "Привет", "at", "2020-01-01T00:00:00Z")).status());
        // The stop and start words clash once case and punctuation are ignored, so the settings
        // are refused.
        assertEquals(400, api.post("/vk/broadcast/settings", Map.of("stopWords", List.of("Да"), "startWords", List.of("да!"),
                "stopReply", "a", "startReply", "b", "stopLine", "c")).status());
        // Cancelling with no planned job is a 400.
        assertEquals(400, api.post("/vk/broadcast/cancel", Map.of()).status());
        Map<String, Object> status = vk();
        // The refused requests left the earlier accepted donation settings unchanged and created
        // no job.
        assertEquals(List.of("luckperms-command"), ((Map<?, ?>) ((Map<?, ?>) status.get("donations")).get("settings")).get("builtins"));
        assertEquals(null, ((Map<?, ?>) status.get("broadcast")).get("job"));
    }
}
