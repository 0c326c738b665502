package ru.obrevo.panel.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The shared types every job rests on: Json, PathGuard, AgentConfig. */
class CoreTypesTest {
    @TempDir
    Path temp;

    @Test
    void jsonKeepsTypesOrderNullsAndEscapesOnOneLine() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("z", 1L);
        value.put("a", null);
        value.put("text", "line\n\"quoted\"\\ \u0001 тест 😀");
        value.put("list", List.of(2.5, true, Map.of()));
        String text = Json.serialize(value);
        assertFalse(text.contains("\n"));
        Object back = Json.parse(text);
        assertEquals(value, back);
        assertEquals(List.of("z", "a", "text", "list"), List.copyOf(((Map<?, ?>) back).keySet()));
        assertEquals("😀", Json.parse("\"\\ud83d\\ude00\""));
        assertEquals(3.0, Json.parse("3.0"));
        assertEquals(12345678901L, Json.parse("12345678901"));
    }

    @Test
    void malformedJsonIsIllegalArgument() {
        for (String bad : List.of("", "{", "{\"a\":}", "[1,]", "\"\\x\"", "01", "{} x", "tru", "\"a\nb\"")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
        char[] deep = new char[100_000];
        Arrays.fill(deep, '[');
        assertThrows(IllegalArgumentException.class, () -> Json.parse(new String(deep)));
    }

    @Test
    void pathGuardKeepsClientPathsInsideTheRootAndAwayFromAgentData() throws Exception {
        Path root = Files.createDirectories(temp.resolve("root")).toRealPath();
        PathGuard guard = new PathGuard(root, Files.createDirectories(root.resolve(".cloud-panel")));
        assertEquals(root, guard.resolveRelative(""));
        Path file = guard.resolveRelative("lobby/plugins/a.jar");
        assertEquals("lobby/plugins/a.jar", guard.relativize(file));
        assertEquals(file, guard.resolveRelative(guard.relativize(file)));
        for (String escape : List.of("../x", "lobby/../../x", "/etc/passwd", ".cloud-panel/agent.properties")) {
            ApiException e = assertThrows(ApiException.class, () -> guard.resolveRelative(escape), escape);
            assertEquals(403, e.status);
        }
        assertThrows(ApiException.class, () -> guard.checkInside(temp));
        assertFalse(guard.isAllowed(root.resolve(".cloud-panel/keystore.p12")));
        assertTrue(guard.isAllowed(root.resolve("lobby")));
    }

    @Test
    void agentConfigKeepsItsSecretsAndMergesPatches() throws Exception {
        AgentConfig first = AgentConfig.load(temp, null);
        assertEquals(8443, first.getPort());
        assertFalse(first.getToken().contains(":"));
        assertTrue(first.getKeystorePassword().length() >= 6);
        assertNotEquals(first.getToken(), first.getKeystorePassword());

        Properties patch = new Properties();
        patch.setProperty("watch.enabled", "true");
        AgentConfig.save(temp, patch);
        AgentConfig second = AgentConfig.load(temp, "9000");
        assertEquals(first.getToken(), second.getToken());
        assertEquals(9000, second.getPort());
        assertEquals("true", AgentConfig.load(temp).getProperty("watch.enabled"));
        assertThrows(IllegalArgumentException.class, () -> AgentConfig.load(temp, "70000"));
    }
}
