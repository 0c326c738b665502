/*
 * Builds a snapshot of the online players of a Bukkit-style server, reaching every server and
 * plugin API through reflection by class name. snapshotPlayers checks that the agent belongs to
 * this server and rejects region-threaded servers. It then runs collectOnlinePlayers inline on the
 * primary thread, or hands it to the scheduler's callSyncMethod and waits briefly for the result.
 * For each player the collector records identity, address, location, first and last seen times and
 * play ticks, then adds optional LuckPerms group and prefix and a Vault balance. Any failure in
 * the main steps yields null rather than an exception, while the optional extras are dropped
 * silently.
 */
package ru.obrevo.panel.agent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class BukkitPlayerSnapshot {
    /**
     * Looks up the owner class and a public method with exactly these parameter types on every
     * call. A null target makes it a static call.
     */
    private static Object invokeMethod(String owner, Object target, String name, Class[] parameters, Object... arguments) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = Class.forName(owner).getMethod(name, parameters);
        return method.invoke(target, arguments);
    }

    private static Object invokeMethodNoArgs(String owner, Object target, String name) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return BukkitPlayerSnapshot.invokeMethod(owner, target, name, new Class[0]);
    }

    /**
     * Returns null when the agent is not owned by this server, on region-threaded servers, when
     * the scheduling plugin is absent, or on any error or timeout. Otherwise it returns a map
     * keyed by lowercase player name.
     */
    static Map snapshotPlayers(ServerInfo server) {
        if (!AgentHolder.isOwnedBy(server)) {
            return null;
        }
        Future future = null;
        try {
            try {
                // Skip region-threaded servers
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                return null;
            }
            catch (ClassNotFoundException classNotFoundException) {
                // Wrapping the collector as a Callable lets the same code run either inline or as
                // a scheduled sync task.
                Callable collector = BukkitPlayerSnapshot::collectOnlinePlayers;
                // On the primary thread the collector runs directly, because blocking here on a
                // task that only this thread can run would just wait out the timeout.
                if (Boolean.TRUE.equals(BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.Bukkit", null, "isPrimaryThread"))) {
                    return (Map)collector.call();
                }
                // callSyncMethod needs an owning Plugin, and the "CloudPanel" plugin fills that
                // role. Without it no snapshot is attempted.
                Object plugin = BukkitPlayerSnapshot.invokeMethod("org.bukkit.plugin.PluginManager", BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.Bukkit", null, "getPluginManager"), "getPlugin", new Class[]{String.class}, "CloudPanel");
                if (plugin == null) {
                    return null;
                }
                Object scheduler = BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.Bukkit", null, "getScheduler");
                future = (Future)BukkitPlayerSnapshot.invokeMethod("org.bukkit.scheduler.BukkitScheduler", scheduler, "callSyncMethod", new Class[]{Class.forName("org.bukkit.plugin.Plugin"), Callable.class}, plugin, collector);
                // Waits at most 1500 ms. A timeout lands in the catch below.
                return (Map)future.get(1500L, TimeUnit.MILLISECONDS);
            }
        }
        catch (Exception exception) {
            if (future != null) {
                // cancel(false) keeps a still-queued task from running later without interrupting
                // one that has already started.
                future.cancel(false);
            }
            return null;
        }
    }

    /**
     * Builds one LinkedHashMap per player, in the order getOnlinePlayers yields them. An exception
     * in a required call aborts the whole snapshot through the caller's catch.
     */
    private static Map collectOnlinePlayers() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object value = BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.Bukkit", null, "getOnlinePlayers");
        if (!(value instanceof Collection)) {
            return null;
        }
        Collection players = (Collection)value;
        // More than 5000 players returns null, which bounds the work done on the server thread.
        if (players.size() > 5000) {
            return null;
        }
        LinkedHashMap out = new LinkedHashMap();
        for (Object player : players) {
            LinkedHashMap map = new LinkedHashMap();
            String name = String.valueOf(BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.entity.Player", player, "getName"));
            UUID uuid = (UUID)BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.entity.Player", player, "getUniqueId");
            map.put("name", name);
            map.put("uuid", uuid.toString());
            map.put("online", Boolean.TRUE);
            Object addressValue = BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.entity.Player", player, "getAddress");
            // ip is recorded only when the socket address has a resolved InetAddress.
            if (addressValue instanceof InetSocketAddress address && address.getAddress() != null) {
                map.put("ip", address.getAddress().getHostAddress());
            }
            Object location = BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.entity.Player", player, "getLocation");
            Object world = BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.Location", location, "getWorld");
            if (world != null) {
                map.put("world", BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.World", world, "getName"));
            }
            // Builds getX, getY and getZ method names and stores their results under the keys x, y
            // and z.
            for (String axis : List.of("X", "Y", "Z")) {
                map.put(axis.toLowerCase(Locale.ROOT), BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.Location", location, "get" + axis));
            }
            map.put("locationSource", "bukkit");
            for (String suffix : List.of("FirstPlayed", "LastPlayed")) {
                Object time = BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.OfflinePlayer", player, "get" + suffix);
                // Non-numeric or non-positive timestamps are left out rather than rendered as the
                // epoch.
                if (!(time instanceof Number) || ((Number)time).longValue() <= 0L) continue;
                map.put(suffix.equals("FirstPlayed") ? "firstSeen" : "lastSeen", Instant.ofEpochMilli(((Number)time).longValue()).toString());
            }
            try {
                // Lookup failures are ignored, so servers lacking this enum constant or method
                // simply have no playTicks.
                Object statistic = Enum.valueOf((Class)Class.forName("org.bukkit.Statistic"), "PLAY_ONE_MINUTE");
                map.put("playTicks", BukkitPlayerSnapshot.invokeMethod("org.bukkit.entity.Player", player, "getStatistic", new Class[]{Class.forName("org.bukkit.Statistic")}, statistic));
            }
            catch (Exception exception) {}
            BukkitPlayerSnapshot.addLuckPermsData(map, uuid);
            BukkitPlayerSnapshot.addVaultBalance(map, player);
            // Names that differ only in case map to the same key, so the later player replaces the
            // earlier one.
            out.put(name.toLowerCase(Locale.ROOT), map);
        }
        return out;
    }

    private static Object getPlugin(String name) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return BukkitPlayerSnapshot.invokeMethod("org.bukkit.plugin.PluginManager", BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.Bukkit", null, "getPluginManager"), "getPlugin", new Class[]{String.class}, name);
    }

    /**
     * Resolves the owner through the given loader, so classes visible only to a plugin's class
     * loader can be found.
     */
    private static Object invokeWithLoader(ClassLoader loader, String owner, Object target, String name, Class[] parameters, Object... arguments) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = Class.forName(owner, true, loader).getMethod(name, parameters);
        return method.invoke(target, arguments);
    }

    /**
     * Walks provider, user manager, user, cached data and metadata, all through the LuckPerms
     * plugin's own class loader. It returns early when the plugin or a loaded user is absent, and
     * stores the prefix only when it is a String.
     */
    private static void addLuckPermsData(Map out, UUID uuid) {
        try {
            Object plugin = BukkitPlayerSnapshot.getPlugin("LuckPerms");
            if (plugin == null) {
                return;
            }
            ClassLoader loader = plugin.getClass().getClassLoader();
            Object luckPerms = BukkitPlayerSnapshot.invokeWithLoader(loader, "net.luckperms.api.LuckPermsProvider", null, "get", new Class[0]);
            Object userManager = BukkitPlayerSnapshot.invokeWithLoader(loader, "net.luckperms.api.LuckPerms", luckPerms, "getUserManager", new Class[0]);
            Object user = BukkitPlayerSnapshot.invokeWithLoader(loader, "net.luckperms.api.model.user.UserManager", userManager, "getUser", new Class[]{UUID.class}, uuid);
            if (user == null) {
                return;
            }
            out.put("group", BukkitPlayerSnapshot.invokeWithLoader(loader, "net.luckperms.api.model.user.User", user, "getPrimaryGroup", new Class[0]));
            Object cachedData = BukkitPlayerSnapshot.invokeWithLoader(loader, "net.luckperms.api.model.user.User", user, "getCachedData", new Class[0]);
            Object meta = BukkitPlayerSnapshot.invokeWithLoader(loader, "net.luckperms.api.cacheddata.CachedDataManager", cachedData, "getMetaData", new Class[0]);
            Object prefix = BukkitPlayerSnapshot.invokeWithLoader(loader, "net.luckperms.api.cacheddata.CachedMetaData", meta, "getPrefix", new Class[0]);
            if (prefix instanceof String) {
                out.put("prefix", prefix);
            }
        }
        catch (Exception exception) {
            // LuckPerms data is optional
        }
    }

    /**
     * Finds the Economy provider registered with the services manager and calls its
     * getBalance(OfflinePlayer) overload. NaN and infinite balances are skipped; for example 12.5
     * is stored as "12.5".
     */
    private static void addVaultBalance(Map out, Object player) {
        try {
            Object plugin = BukkitPlayerSnapshot.getPlugin("Vault");
            if (plugin == null) {
                return;
            }
            Class<?> economy = Class.forName("net.milkbowl.vault.economy.Economy", true, plugin.getClass().getClassLoader());
            Object services = BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.Bukkit", null, "getServicesManager");
            Object registration = BukkitPlayerSnapshot.invokeMethod("org.bukkit.plugin.ServicesManager", services, "getRegistration", new Class[]{Class.class}, economy);
            if (registration == null) {
                return;
            }
            Object service = BukkitPlayerSnapshot.invokeMethodNoArgs("org.bukkit.plugin.RegisteredServiceProvider", registration, "getProvider");
            Class<?> offline = Class.forName("org.bukkit.OfflinePlayer");
            Object balance = economy.getMethod("getBalance", offline).invoke(service, player);
            if (balance instanceof Number && Double.isFinite(((Number)balance).doubleValue())) {
                out.put("balance", balance.toString());
                out.put("balanceSource", "vault");
            }
        }
        catch (Exception exception) {
            // Vault balance is optional
        }
    }
}
