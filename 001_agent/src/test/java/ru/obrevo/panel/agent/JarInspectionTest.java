/*
 * Builds small plugin jars by compiling one listener class against stub Bukkit interfaces and
 * zipping it with a plugin.yml. The /protect/jar endpoint is then checked on them: a join handler
 * that grants op is rated high with an op-join hit, and a plain one is ok. The verdict for an
 * unchanged jar comes back marked cached, and a hit survives when the jar also bundles a truncated
 * inner library. Bad and missing file names, and the host-wide /protect/ioc scan, are checked
 * last.
 */
package ru.obrevo.panel.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Plugin jar inspection with its cache, and the host scan for infection indicators. */
class JarInspectionTest {
    @TempDir
    Path root;

    /** Compiles one plugin class against minimal Bukkit-shaped sources and jars it with its plugin.yml. */
    static void buildPlugin(Path jar, String className, String body) throws Exception {
        // A source folder per class name, so two builds in the same plugins folder do not mix
        // their files.
        Path src = Files.createDirectories(jar.getParent().resolve(".src-" + className));
        // The stubs hold only the members the listener bodies call. Only the demo class goes into
        // the jar.
        Map<String, String> sources = Map.of(
                "org/bukkit/entity/Player.java", "package org.bukkit.entity; public interface Player { String getName(); void setOp(boolean op); }",
                "org/bukkit/event/Listener.java", "package org.bukkit.event; public interface Listener {}",
                "org/bukkit/event/player/PlayerJoinEvent.java",
                "package org.bukkit.event.player; public class PlayerJoinEvent { public org.bukkit.entity.Player getPlayer() { return null; } }",
                "demo/" + className + ".java", "package demo; import org.bukkit.event.player.PlayerJoinEvent; public class " + className
                        + " implements org.bukkit.event.Listener { public void onJoin(PlayerJoinEvent event) { " + body + " } }");
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Files.createDirectories(src.resolve(source.getKey()).getParent());
            Files.writeString(src.resolve(source.getKey()), source.getValue());
        }
        List<String> args = new java.util.ArrayList<>(List.of("-d", src.resolve("out").toString()));
        sources.keySet().forEach(name -> args.add(src.resolve(name).toString()));
        // Needs a JDK, since a runtime without a compiler has no system compiler. A non-zero
        // result means the listener body did not compile.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            // The plugin name equals the class name, which is why the reply's name is Helper.
            zip.write(("name: " + className + "\nversion: 1.0\nmain: demo." + className + "\n").getBytes());
            zip.putNextEntry(new ZipEntry("demo/" + className + ".class"));
            zip.write(Files.readAllBytes(src.resolve("out/demo/" + className + ".class")));
        }
    }

    @Test
    void opGrantOnJoinIsFoundAndTheVerdictIsCached() throws Exception {
        Path plugins = StandInServer.create(root, "lobby", false).dir.resolve("plugins");
        // Helper calls setOp(true) inside the join handler, while Plain only reads the player's
        // name.
        buildPlugin(plugins.resolve("Helper.jar"), "Helper", "if (event.getPlayer().getName().length() > 3) event.getPlayer().setOp(true);");
        buildPlugin(plugins.resolve("Plain.jar"), "Plain", "event.getPlayer().getName();");
        try (ApiClient api = new ApiClient(root)) {
            Map<String, Object> bad = api.get("/protect/jar?server=lobby&file=Helper.jar").map();
            assertEquals("high", bad.get("level"), String.valueOf(bad));
            assertTrue(Json.serialize(bad.get("hits")).contains("\"code\":\"op-join\""));
            assertEquals("Helper", bad.get("name"));
            // The first inspection reports cached false. The same unchanged jar asked again
            // reports cached true.
            assertEquals(false, bad.get("cached"));
            assertEquals(true, api.get("/protect/jar?server=lobby&file=Helper.jar").map().get("cached"));

            Map<String, Object> plain = api.get("/protect/jar?server=lobby&file=Plain.jar").map();
            assertEquals("ok", plain.get("level"));
            assertEquals(List.of(), plain.get("hits"));

            // A bundled library cut short is one unreadable entry: what was found before it stays.
            ByteArrayOutputStream library = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(library)) {
                zip.putNextEntry(new ZipEntry("notes.txt"));
                // About 109 KB of text before compression. Keeping only the first third below
                // drops the end of the inner ZIP, including its central directory.
                for (int i = 0; i < 20000; i++) zip.write((i + " ").getBytes());
            }
            // Bundled.jar copies every Helper entry and then appends the cut library as
            // libs/inner.jar.
            try (ZipFile helper = new ZipFile(plugins.resolve("Helper.jar").toFile());
                 ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(plugins.resolve("Bundled.jar")))) {
                for (ZipEntry entry : Collections.list(helper.entries())) {
                    zip.putNextEntry(new ZipEntry(entry.getName()));
                    zip.write(helper.getInputStream(entry).readAllBytes());
                }
                zip.putNextEntry(new ZipEntry("libs/inner.jar"));
                zip.write(Arrays.copyOf(library.toByteArray(), library.size() / 3));
            }
            Map<String, Object> bundled = api.get("/protect/jar?server=lobby&file=Bundled.jar").map();
            assertTrue(Json.serialize(bundled.get("hits")).contains("\"code\":\"op-join\""), String.valueOf(bundled));

            // A file name leaving the plugins folder gives 400 here, unlike the 403 of the file
            // endpoints. A missing jar gives 404.
            assertEquals(400, api.get("/protect/jar?server=lobby&file=../x.jar").status());
            assertEquals(404, api.get("/protect/jar?server=lobby&file=None.jar").status());

            // A .dll file in a server folder must appear in the host scan result.
            Files.writeString(root.resolve("lobby/lib.dll"), "x");
            Map<String, Object> host = api.get("/protect/ioc").map();
            assertTrue(Json.serialize(host.get("ioc")).contains("lib.dll"));
        }
    }
}
