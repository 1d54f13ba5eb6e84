// Stand-in for the LuckPerms plug-in: serves the part of net.luckperms.api that ShadowBasics calls.
package standin.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.LuckPermsEvent;
import net.luckperms.api.event.group.GroupDataRecalculateEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named "LuckPerms". Players belong to one group ("default" until given another);
 * a group has an optional weight, a prefix and a suffix. All in memory. The API objects are
 * proxies that answer only the methods listed here: any other call fails loudly instead of
 * pretending.
 */
public final class LuckPermsPlugin extends JavaPlugin {

    public static final String NAME = "LuckPerms";
    private static final String DEFAULT_GROUP = "default";

    private record GroupData(Integer weight, String prefix, String suffix) {
    }

    private record Subscriber(Class<?> type, Consumer<Object> handler) {
    }

    /**
     * This stub keeps one group per player and no permission nodes, while a LuckPerms user can
     * inherit several groups and hold its own nodes.
     */
    private final Map<UUID, String> primaryGroups = new ConcurrentHashMap<>();
    private final Map<String, GroupData> groups = new ConcurrentHashMap<>();
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private LuckPerms api;

    @Override
    public void onEnable() {
        groups.putIfAbsent(DEFAULT_GROUP, new GroupData(null, null, null));
        api = answer(LuckPerms.class, Map.of(
                "getUserManager()", args -> userManager(),
                "getGroupManager()", args -> groupManager(),
                "getEventBus()", args -> eventBus()));
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() {
        getServer().getServicesManager().unregisterAll(this);
        subscribers.clear();
    }

    /** Puts a player in a group, creating or updating the group when weight, prefix or suffix are given. */
    private void assign(UUID player, String group, Integer weight, String prefix, String suffix) {
        String name = group.toLowerCase(java.util.Locale.ROOT);
        GroupData old = groups.get(name);
        GroupData data = old == null ? new GroupData(weight, prefix, suffix)
                : new GroupData(weight != null ? weight : old.weight(),
                        prefix != null ? prefix : old.prefix(), suffix != null ? suffix : old.suffix());
        groups.put(name, data);
        // As LuckPerms does, a change is followed by the recalculation events that listeners watch.
        if (old != null && !old.equals(data)) {
            // Unlike LuckPerms, whose GroupDataRecalculateEvent carries the group and its data,
            // this event proxy serves no method, so calling getGroup() or getData() on it throws.
            // The user event below serves only getUser().
            fire(GroupDataRecalculateEvent.class, answer(GroupDataRecalculateEvent.class, Map.of()));
        }
        primaryGroups.put(player, name);
        fire(UserDataRecalculateEvent.class, answer(UserDataRecalculateEvent.class,
                Map.of("getUser()", args -> user(player))));
    }

    private void fire(Class<? extends LuckPermsEvent> type, LuckPermsEvent event) {
        for (Subscriber subscriber : subscribers) {
            if (subscriber.type().isAssignableFrom(type)) subscriber.handler().accept(event);
        }
    }

    /**
     * The console line {@code lp <player> group <group> [weight] [prefix] [suffix]} or
     * {@code lp <player> info}; {@code args} are the words after "lp". Quotes keep spaces
     * together, and {@code ""} is an empty prefix or suffix. Returns the text to print.
     */
    public static String console(String[] args) {
        String usage = "Usage: lp <player> group <group> [weight] [prefix] [suffix] | lp <player> info";
        Plugin plugin = Bukkit.getPluginManager().getPlugin(NAME);
        if (!(plugin instanceof LuckPermsPlugin self) || !plugin.isEnabled()) return NAME + " is not enabled";
        List<String> words = words(String.join(" ", args));
        if (words.size() < 2) return usage;
        OfflinePlayer player = Bukkit.getPlayerExact(words.get(0));
        if (player == null) player = Bukkit.getOfflinePlayerIfCached(words.get(0));
        if (player == null) return "Unknown player " + words.get(0);
        UUID id = player.getUniqueId();
        if (words.get(1).equalsIgnoreCase("group") && words.size() >= 3) {
            Integer weight = null;
            if (words.size() >= 4) {
                try {
                    weight = Integer.parseInt(words.get(3));
                } catch (NumberFormatException e) {
                    return "Not a weight: " + words.get(3);
                }
            }
            self.assign(id, words.get(2), weight, words.size() >= 5 ? words.get(4) : null,
                    words.size() >= 6 ? words.get(5) : null);
        } else if (!words.get(1).equalsIgnoreCase("info")) {
            return usage;
        }
        String group = self.groupOf(id);
        GroupData data = self.groups.get(group);
        return player.getName() + ": group " + group + ", weight "
                + (data.weight() == null ? "none" : data.weight())
                + ", prefix \"" + nonNull(data.prefix()) + "\", suffix \"" + nonNull(data.suffix()) + "\"";
    }

    private String groupOf(UUID player) {
        return primaryGroups.getOrDefault(player, DEFAULT_GROUP);
    }

    // --- the API objects ---

    @SuppressWarnings("unchecked")
    private EventBus eventBus() {
        return answer(EventBus.class, Map.of("subscribe(Class,Consumer)", args -> {
            subscribers.add(new Subscriber((Class<?>) args[0], (Consumer<Object>) args[1]));
            // LuckPerms hands back a subscription whose close() stops the handler. This one serves
            // no method, so close() throws, and the handler stays subscribed until the plug-in is
            // disabled.
            return answer(EventSubscription.class, Map.of());
        }));
    }

    private UserManager userManager() {
        return answer(UserManager.class, Map.of("getUser(UUID)", args -> user((UUID) args[0])));
    }

    private GroupManager groupManager() {
        return answer(GroupManager.class, Map.of("getGroup(String)", args -> group((String) args[0])));
    }

    private User user(UUID player) {
        // LuckPerms keeps every player that has joined; here any id is a player in "default".
        return answer(User.class, Map.of(
                "getUniqueId()", args -> player,
                "getPrimaryGroup()", args -> groupOf(player),
                "getCachedData()", args -> answer(CachedDataManager.class, Map.of(
                        "getMetaData()", none -> meta(player)))));
    }

    private CachedMetaData meta(UUID player) {
        return answer(CachedMetaData.class, Map.of(
                "getPrefix()", args -> groupData(player).prefix(),
                "getSuffix()", args -> groupData(player).suffix()));
    }

    private GroupData groupData(UUID player) {
        // Here the prefix and suffix come only from the player's one group. LuckPerms instead
        // picks the highest-priority prefix or suffix among the user's own meta and all inherited
        // meta.
        return groups.getOrDefault(groupOf(player), new GroupData(null, null, null));
    }

    private Group group(String name) {
        String key = name.toLowerCase(java.util.Locale.ROOT);
        GroupData data = groups.get(key);
        if (data == null) return null;
        return answer(Group.class, Map.of(
                "getWeight()", args -> data.weight() == null ? OptionalInt.empty() : OptionalInt.of(data.weight())));
    }

    /** A proxy of {@code type} that runs the given method (by name and parameter types) and nothing else. */
    private static <T> T answer(Class<T> type, Map<String, Function<Object[], Object>> methods) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    if (method.getParameterCount() == 0) return type.getSimpleName() + " (LuckPerms stand-in)";
                    break;
                case "hashCode":
                    if (method.getParameterCount() == 0) return System.identityHashCode(proxy);
                    break;
                case "equals":
                    if (method.getParameterCount() == 1) return proxy == args[0];
                    break;
                default:
                    break;
            }
            Function<Object[], Object> body = methods.get(signature(method));
            if (body == null) {
                throw new UnsupportedOperationException("LuckPerms stand-in does not serve "
                        + type.getSimpleName() + "." + signature(method));
            }
            return body.apply(args == null ? new Object[0] : args);
        }));
    }

    private static String signature(Method method) {
        StringBuilder out = new StringBuilder(method.getName()).append('(');
        Class<?>[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) out.append(',');
            out.append(params[i].getSimpleName());
        }
        return out.append(')').toString();
    }

    /** Splits a line at spaces, keeping "quoted text" (possibly empty) as one word. */
    private static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean started = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                started = true;
            } else if (c == ' ' && !quoted) {
                if (started) out.add(word.toString());
                word.setLength(0);
                started = false;
            } else {
                word.append(c);
                started = true;
            }
        }
        if (started) out.add(word.toString());
        return out;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
