// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;

/**
 * What connected clients (and the console) do, each as the real server would see it: events
 * fire on the thread Paper fires them on, and each call returns once the server is done.
 */
public final class Clients {

    /** What a server-list ping shows. */
    public record Ping(List<String> motd, int online, int max, boolean hidePlayers, List<String> listed,
                       String version, boolean icon) {
    }

    private final StandinServer server;
    private final Map<UUID, PermissionAttachment> grants = new HashMap<>();

    Clients(StandinServer server) {
        this.server = server;
    }

    /** The id an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // Joins, chat and pings wait for async listeners, which may hand work to the main thread.
    private void notOnMain() {
        if (server.scheduler.isMainThread()) throw new IllegalStateException("Client actions are called from outside the main thread");
    }

    StandinPlayer online(String name) {
        StandinPlayer p = server.player(name);
        if (p == null || !p.online) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /**
     * A client connects: AsyncPlayerPreLoginEvent on an async thread (a refusal kicks with its
     * message and returns null), then PlayerJoinEvent on the main thread.
     */
    public StandinPlayer join(String name, String ip) {
        notOnMain();
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        InetAddress address;
        try {
            address = InetAddress.getByName(ip == null ? "127.0.0.1" : ip);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + ip, e);
        }
        StandinPlayer before = server.player(name);
        UUID id = before != null ? before.getUniqueId() : offlineId(name);
        AsyncPlayerPreLoginEvent pre = server.scheduler.callAsync(() -> {
            AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address, id);
            server.pluginManager.callEvent(event);
            return event;
        });
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            server.output.line("kick " + name, Output.plain(pre.kickMessage()));
            return null;
        }
        return server.callOnMain(() -> {
            StandinPlayer player = server.player(name);
            if (player == null) {
                // One who left before this start played here before and comes back where it left.
                Location left = server.leftAt(id);
                player = new StandinPlayer(server, name, id, left != null ? left : server.defaultSpawn());
                player.playedBefore = left != null;
            } else {
                player.playedBefore = true;
                if (server.getWorld(player.getWorld().getName()) != player.getWorld()) player.moveTo(server.defaultSpawn());
            }
            player.address = new InetSocketAddress(address, 50000 + (name.hashCode() & 0x1FFF));
            player.online = true;
            player.valid = true;
            server.remember(player);
            ((StandinWorld) player.getWorld()).addEntity(player);
            PlayerJoinEvent event = new PlayerJoinEvent(player,
                    Component.text(name + " joined the game", NamedTextColor.YELLOW));
            server.pluginManager.callEvent(event);
            if (event.joinMessage() != null) server.broadcast(event.joinMessage());
            return player;
        });
    }

    /** The client leaves. */
    public void quit(String name) {
        server.callOnMain(() -> {
            server.disconnect(online(name));
            return null;
        });
    }

    /**
     * The player chats: AsyncChatEvent on an async thread; unless cancelled, each viewer gets the
     * message as the event's renderer draws it for them.
     */
    public void chat(String name, String text) {
        notOnMain();
        StandinPlayer player = online(name);
        server.scheduler.callAsync(() -> {
            Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
            viewers.add(server.getConsoleSender());
            Component message = Component.text(text);
            ChatRenderer plain = (source, displayName, msg, viewer) ->
                    Component.text("<").append(displayName).append(Component.text("> ")).append(msg);
            AsyncChatEvent event = new AsyncChatEvent(true, player, viewers, plain, message);
            server.pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                for (Audience viewer : event.viewers()) {
                    viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
                }
            }
            return null;
        });
    }

    /** The player types a command line: PlayerCommandPreprocessEvent first, then the command. */
    public boolean command(String name, String line) {
        return server.callOnMain(() -> {
            StandinPlayer player = online(name);
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player,
                    line.startsWith("/") ? line : "/" + line);
            server.pluginManager.callEvent(event);
            if (event.isCancelled()) return false;
            return server.commandMap.dispatch(player, event.getMessage());
        });
    }

    /** The console runs a command line. */
    public boolean console(String line) {
        return server.callOnMain(() -> server.commandMap.dispatch(server.getConsoleSender(), line));
    }

    /**
     * The player clicks the text in the newest chat line showing it: a run-command click runs its
     * command as typed. False when no such clickable text was received.
     */
    public boolean clickChat(String name, String text) {
        List<Component> lines = online(name).lines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            ClickEvent click = clickOn(lines.get(i), text, null);
            if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) return command(name, click.value());
        }
        return false;
    }

    /** The click action on the first text node holding the text (inherited from its parents). */
    private static ClickEvent clickOn(Component component, String text, ClickEvent inherited) {
        ClickEvent click = component.clickEvent() != null ? component.clickEvent() : inherited;
        if (component instanceof TextComponent node && node.content().contains(text)) return click;
        for (Component child : component.children()) {
            ClickEvent found = clickOn(child, text, click);
            if (found != null) return found;
        }
        return null;
    }

    /** The suggestions the player sees for a partly typed line. */
    public List<String> tab(String name, String partialLine) {
        return server.callOnMain(() -> server.commandMap.complete(online(name), partialLine));
    }

    public void op(String name, boolean op) {
        server.callOnMain(() -> {
            StandinPlayer p = server.player(name);
            if (p == null) throw new IllegalArgumentException("Unknown player " + name);
            p.setOp(op);
            return null;
        });
    }

    /** Grants (or denies) one permission node, as a permissions plug-in would. */
    public void permission(String name, String node, boolean value) {
        server.callOnMain(() -> {
            StandinPlayer p = server.player(name);
            if (p == null) throw new IllegalArgumentException("Unknown player " + name);
            grants.computeIfAbsent(p.getUniqueId(), k -> p.addAttachment(null)).setPermission(node, value);
            return null;
        });
    }

    /**
     * A click on a raw slot of the open window: InventoryClickEvent, then (unless cancelled) the
     * item moves as the game moves it. False when the click was cancelled.
     */
    public boolean click(String name, int rawSlot, ClickType click) {
        return server.callOnMain(() -> {
            StandinPlayer player = online(name);
            InventoryView view = player.getOpenInventory();
            InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
            server.pluginManager.callEvent(event);
            if (event.isCancelled()) return false;
            Inventory inventory = view.getInventory(rawSlot);
            if (inventory == null || player.getOpenInventory() != view) return true;
            moveItems(player, view, inventory, view.convertSlot(rawSlot), click);
            return true;
        });
    }

    private static void moveItems(StandinPlayer player, InventoryView view, Inventory inventory, int slot, ClickType click) {
        ItemStack current = inventory.getItem(slot);
        ItemStack cursor = player.cursor;
        if (click.isShiftClick()) {
            if (current == null) return;
            Inventory other = inventory == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            Map<Integer, ItemStack> left = other.addItem(current);
            inventory.setItem(slot, left.isEmpty() ? null : left.get(0));
        } else if (click == ClickType.LEFT) {
            if (cursor == null) {
                player.cursor = current;
                inventory.setItem(slot, null);
            } else if (current == null) {
                inventory.setItem(slot, cursor);
                player.cursor = null;
            } else if (current.isSimilar(cursor)) {
                int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
                current.setAmount(current.getAmount() + moved);
                cursor.setAmount(cursor.getAmount() - moved);
                if (cursor.getAmount() <= 0) player.cursor = null;
            } else {
                inventory.setItem(slot, cursor);
                player.cursor = current;
            }
        } else if (click == ClickType.RIGHT) {
            if (cursor == null && current != null) {
                ItemStack half = current.clone();
                half.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() - half.getAmount());
                if (current.getAmount() <= 0) inventory.setItem(slot, null);
                player.cursor = half;
            } else if (cursor != null && (current == null
                    || current.isSimilar(cursor) && current.getAmount() < current.getMaxStackSize())) {
                if (current == null) {
                    ItemStack one = cursor.clone();
                    one.setAmount(1);
                    inventory.setItem(slot, one);
                } else {
                    current.setAmount(current.getAmount() + 1);
                }
                cursor.setAmount(cursor.getAmount() - 1);
                if (cursor.getAmount() <= 0) player.cursor = null;
            }
        }
    }

    /** The player closes the open window (InventoryCloseEvent). */
    public void close(String name) {
        server.callOnMain(() -> {
            online(name).closeInventory();
            return null;
        });
    }

    /**
     * The player walks to a spot: PlayerMoveEvent (a cancelled move leaves the player where it
     * was). Returns where the player ends up. Another world is reached by teleport.
     */
    public Location move(String name, double x, double y, double z, String worldName) {
        return server.callOnMain(() -> {
            StandinPlayer player = online(name);
            Location from = player.getLocation();
            World world = worldName == null ? from.getWorld() : server.getWorld(worldName);
            if (world == null) throw new IllegalArgumentException("No world " + worldName);
            Location to = new Location(world, x, y, z, from.getYaw(), from.getPitch());
            if (world != from.getWorld()) {
                player.teleport(to, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.UNKNOWN);
                return player.getLocation();
            }
            PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
            int teleports = player.teleports;
            server.pluginManager.callEvent(event);
            // A teleport during the event wins over the move, as on Paper.
            if (!event.isCancelled() && event.getTo() != null && player.teleports == teleports) player.moveTo(event.getTo());
            return player.getLocation();
        });
    }

    private Block block(StandinPlayer player, int x, int y, int z) { return player.getWorld().getBlockAt(x, y, z); }

    /**
     * The player places a block of the material (from the main hand when it holds one, used up
     * outside creative): BlockPlaceEvent; a cancelled place is undone. True when it stays.
     */
    public boolean place(String name, Material material, int x, int y, int z) {
        return server.callOnMain(() -> {
            StandinPlayer player = online(name);
            StandinWorld world = (StandinWorld) player.getWorld();
            StandinWorld.Cell before = world.peekCell(x, y, z);
            ItemStack hand = player.getInventory().getItemInMainHand();
            ItemStack used = hand.getType() == material ? hand : new ItemStack(material);
            world.setType(x, y, z, material);
            Block block = block(player, x, y, z);
            BlockPlaceEvent event = new BlockPlaceEvent(block, used, player);
            server.pluginManager.callEvent(event);
            if (event.isCancelled()) {
                world.setCell(x, y, z, before);
                return false;
            }
            if (used == hand && player.getGameMode() != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
            return true;
        });
    }

    /** The player breaks a block: BlockBreakEvent; outside creative the block drops as an item. */
    public boolean breakBlock(String name, int x, int y, int z) {
        return server.callOnMain(() -> {
            StandinPlayer player = online(name);
            Block block = block(player, x, y, z);
            Material type = block.getType();
            if (type.isAir()) return false;
            BlockBreakEvent event = new BlockBreakEvent(block, player);
            server.pluginManager.callEvent(event);
            if (event.isCancelled()) return false;
            block.setType(Material.AIR);
            if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE && type.isItem()) {
                block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
            }
            return true;
        });
    }

    /**
     * The player writes the front of a sign (one is placed there first when the block is not a
     * sign): SignChangeEvent; unless cancelled the lines, as the listeners left them, are kept.
     */
    public boolean sign(String name, int x, int y, int z, String[] lines) {
        return server.callOnMain(() -> {
            StandinPlayer player = online(name);
            StandinWorld world = (StandinWorld) player.getWorld();
            if (!StandinBlock.isSign(world.typeAt(x, y, z))) world.setType(x, y, z, Material.OAK_SIGN);
            List<Component> written = new ArrayList<>();
            for (int i = 0; i < 4; i++) written.add(Component.text(i < lines.length ? lines[i] : ""));
            SignChangeEvent event = new SignChangeEvent(block(player, x, y, z), player, written, Side.FRONT);
            server.pluginManager.callEvent(event);
            if (event.isCancelled()) return false;
            StandinWorld.Cell cell = world.cellAt(x, y, z);
            for (int i = 0; i < 4; i++) cell.front[i] = written.get(i) == null ? Component.empty() : written.get(i);
            return true;
        });
    }

    /** A right-click on a block with the main hand: PlayerInteractEvent. False when cancelled. */
    public boolean interact(String name, int x, int y, int z) { return interact(name, x, y, z, Action.RIGHT_CLICK_BLOCK); }

    /** A left or right click on a block with the main hand: PlayerInteractEvent. False when cancelled. */
    public boolean interact(String name, int x, int y, int z, Action click) {
        return server.callOnMain(() -> {
            StandinPlayer player = online(name);
            ItemStack hand = player.getInventory().getItemInMainHand();
            PlayerInteractEvent event = new PlayerInteractEvent(player, click,
                    hand.getType().isAir() ? null : hand, block(player, x, y, z), EquipmentSlot.HAND);
            server.pluginManager.callEvent(event);
            return !event.isCancelled();
        });
    }

    private Entity entity(StandinPlayer player, String id) {
        for (Entity e : player.getWorld().getEntities()) {
            if (String.valueOf(e.getEntityId()).equals(id) || e.getUniqueId().toString().equals(id)) return e;
        }
        throw new IllegalArgumentException("No entity " + id + " in " + player.getWorld().getName());
    }

    /** A right-click on an entity (by entity id or UUID): PlayerInteractEntityEvent. */
    public boolean interactEntity(String name, String entityId) {
        return server.callOnMain(() -> {
            StandinPlayer player = online(name);
            PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity(player, entityId), EquipmentSlot.HAND);
            server.pluginManager.callEvent(event);
            return !event.isCancelled();
        });
    }

    /**
     * The player takes damage: EntityDamageEvent; survival and adventure players that are not
     * invulnerable lose the health, and die at zero.
     */
    public boolean damage(String name, double amount) {
        return server.callOnMain(() -> {
            StandinPlayer player = online(name);
            if (player.isDead()) return false;
            EntityDamageEvent event = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.CUSTOM, amount);
            server.pluginManager.callEvent(event);
            GameMode mode = player.getGameMode();
            if (event.isCancelled() || player.isInvulnerable() || mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
                return false;
            }
            double left = Math.max(0, player.getHealth() - event.getFinalDamage());
            player.health = left;
            if (left <= 0) server.kill(player);
            return true;
        });
    }

    /** The player dies (PlayerDeathEvent). */
    public void die(String name) { die(name, null); }

    /** The player dies (PlayerDeathEvent), killed by the named online player when one is given. */
    public void die(String name, String killer) {
        server.callOnMain(() -> {
            StandinPlayer player = online(name);
            player.killer = killer == null ? null : online(killer);
            if (!player.isDead()) server.kill(player);
            return null;
        });
    }

    /** A dead player respawns at the world spawn: PlayerRespawnEvent decides where. */
    public Location respawn(String name) {
        return server.callOnMain(() -> {
            StandinPlayer player = online(name);
            if (!player.isDead()) return player.getLocation();
            World world = player.getWorld();
            PlayerRespawnEvent event = new PlayerRespawnEvent(player, world.getSpawnLocation(), false, false);
            server.pluginManager.callEvent(event);
            Location to = event.getRespawnLocation();
            StandinWorld from = (StandinWorld) player.getWorld();
            if (to.getWorld() != from) {
                from.removeEntity(player);
                player.moveTo(to);
                ((StandinWorld) to.getWorld()).addEntity(player);
            } else {
                player.moveTo(to);
            }
            player.health = player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
            player.setFoodLevel(20);
            player.setSaturation(5f);
            player.setFireTicks(0);
            return player.getLocation();
        });
    }

    /** Puts the item in the player's main hand. */
    public void hand(String name, Material material, int amount) {
        server.callOnMain(() -> {
            online(name).getInventory().setItemInMainHand(new ItemStack(material, amount));
            return null;
        });
    }

    /** A server-list ping: PaperServerListPingEvent on an async thread; null when cancelled. */
    public Ping ping() {
        notOnMain();
        return server.scheduler.callAsync(() -> {
            List<Player> online = new ArrayList<>(server.getOnlinePlayers());
            PaperServerListPingEvent event = new PaperServerListPingEvent(InetAddress.getLoopbackAddress(),
                    Component.text("A Minecraft Server"), online.size(), server.getMaxPlayers());
            for (Player p : online) event.getListedPlayers().add(new PaperServerListPingEvent.ListedPlayerInfo(p.getName(), p.getUniqueId()));
            server.pluginManager.callEvent(event);
            if (event.isCancelled()) return null;
            List<String> listed = new ArrayList<>();
            for (PaperServerListPingEvent.ListedPlayerInfo info : event.getListedPlayers()) listed.add(info.name());
            return new Ping(List.of(Output.plain(event.motd()).split("\n", -1)), event.getNumPlayers(),
                    event.getMaxPlayers(), event.shouldHidePlayers(), listed, event.getVersion(), event.getServerIcon() != null);
        });
    }

    /** Runs n ticks at once. */
    public void tick(int n) { server.runTicks(n); }
}
