// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Item meta (every meta can carry damage, as in Paper) and the item byte format. */
public final class ItemMetas {

    private ItemMetas() {}

    /** Fresh meta of the kind the material takes. */
    public static ItemMeta create(Material type) {
        // Only materials named LEATHER_… or …POTION get their own meta here, and every other
        // material, air included, gets the plain one; Paper has many more kinds, such as skull and
        // book meta, and its item factory gives no meta for air.
        String name = type.name();
        if (name.startsWith("LEATHER_")) return new Leather();
        if (name.endsWith("POTION")) return new Potion();
        return new Meta();
    }

    /** The meta's values in the kind of meta the material takes. */
    public static ItemMeta convert(ItemMeta meta, Material type) {
        Meta target = (Meta) create(type);
        target.copyFrom((Meta) meta);
        return target;
    }

    public static boolean isEmpty(ItemMeta meta) { return meta.equals(((Meta) meta).blank()); }

    static class Meta implements Damageable {
        Component displayName;
        List<Component> lore;
        Integer customModelData;
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        Boolean glint;
        Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
        boolean unbreakable;
        int damage;
        Color color;
        DataContainer data = new DataContainer();

        Meta blank() { return new Meta(); }

        void copyFrom(Meta o) {
            displayName = o.displayName;
            lore = o.lore == null ? null : new ArrayList<>(o.lore);
            customModelData = o.customModelData;
            enchants = new LinkedHashMap<>(o.enchants);
            glint = o.glint;
            flags = o.flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(o.flags);
            unbreakable = o.unbreakable;
            damage = o.damage;
            color = o.color;
            data = o.data.copy();
        }

        @Override public boolean hasDisplayName() { return displayName != null; }
        @Override public Component displayName() { return displayName; }
        @Override public void displayName(Component displayName) { this.displayName = displayName; }
        @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
        @Override public boolean hasCustomModelData() { return customModelData != null; }

        @Override
        public int getCustomModelData() {
            if (customModelData == null) throw new IllegalStateException("No custom model data");
            return customModelData;
        }

        @Override public void setCustomModelData(Integer data) { customModelData = data; }
        @Override public boolean hasEnchant(Enchantment ench) { return enchants.containsKey(ench); }
        @Override public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }

        @Override
        public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
            if (!ignoreLevelRestriction && (level < 1 || level > ench.getMaxLevel())) return false;
            Integer old = enchants.put(ench, level);
            return old == null || old != level;
        }

        @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }
        @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
        @Override public boolean isUnbreakable() { return unbreakable; }
        @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
        // The stand-in never gives items attribute modifiers.
        @Override public boolean hasAttributeModifiers() { return false; }
        @Override public int getDamage() { return damage; }
        @Override public void setDamage(int damage) { this.damage = Math.max(0, damage); }
        @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

        @Override
        public Meta clone() {
            Meta copy = blank();
            copy.copyFrom(this);
            return copy;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Meta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                    && Objects.equals(lore, m.lore) && Objects.equals(customModelData, m.customModelData)
                    && enchants.equals(m.enchants) && Objects.equals(glint, m.glint) && flags.equals(m.flags)
                    && unbreakable == m.unbreakable && damage == m.damage && Objects.equals(color, m.color)
                    && data.equals(m.data);
        }

        @Override
        public int hashCode() { return Objects.hash(displayName, lore, customModelData, enchants, damage, color); }

        @Override
        public String toString() {
            return "meta{name=" + (displayName == null ? null : MiniMessage.miniMessage().serialize(displayName))
                    + ", enchants=" + enchants + ", damage=" + damage + "}";
        }
    }

    static final class Leather extends Meta implements LeatherArmorMeta {
        @Override public void setColor(Color color) { this.color = color; }
        @Override Meta blank() { return new Leather(); }
        @Override public Leather clone() { return (Leather) super.clone(); }
    }

    /**
     * Keeps only a color: Paper's potion meta also holds a base potion type and custom effects,
     * which have no field here and so are neither compared nor serialized.
     */
    static final class Potion extends Meta implements PotionMeta {
        @Override public void setColor(Color color) { this.color = color; }
        @Override Meta blank() { return new Potion(); }
        @Override public Potion clone() { return (Potion) super.clone(); }
    }

    // Item bytes: type, amount, then the meta's parts; texts as MiniMessage.

    public static byte[] serialize(ItemStack item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Writes its own layout of UTF strings, ints and flags in a fixed order, not Paper's
            // item bytes, which are compressed NBT with a data version, so bytes from one cannot
            // be read by the other.
            out.writeUTF(item.getType().name());
            out.writeInt(item.getAmount());
            Meta m = item.hasItemMeta() ? (Meta) item.getItemMeta() : null;
            out.writeBoolean(m != null);
            if (m != null) {
                MiniMessage mm = MiniMessage.miniMessage();
                out.writeBoolean(m.displayName != null);
                if (m.displayName != null) out.writeUTF(mm.serialize(m.displayName));
                out.writeInt(m.lore == null ? -1 : m.lore.size());
                if (m.lore != null) for (Component line : m.lore) out.writeUTF(mm.serialize(line));
                out.writeBoolean(m.customModelData != null);
                if (m.customModelData != null) out.writeInt(m.customModelData);
                out.writeInt(m.enchants.size());
                for (Map.Entry<Enchantment, Integer> e : m.enchants.entrySet()) {
                    out.writeUTF(e.getKey().getKey().asString());
                    out.writeInt(e.getValue());
                }
                out.writeByte(m.glint == null ? -1 : m.glint ? 1 : 0);
                out.writeInt(m.flags.size());
                for (ItemFlag flag : m.flags) out.writeUTF(flag.name());
                out.writeBoolean(m.unbreakable);
                out.writeInt(m.damage);
                out.writeBoolean(m.color != null);
                if (m.color != null) out.writeInt(m.color.asRGB());
                out.writeInt(m.data.values.size());
                for (Map.Entry<NamespacedKey, Object> e : m.data.values.entrySet()) {
                    out.writeUTF(e.getKey().asString());
                    Object v = e.getValue();
                    if (v instanceof String s) { out.writeByte('S'); out.writeUTF(s); }
                    else if (v instanceof Byte b) { out.writeByte('B'); out.writeByte(b); }
                    else if (v instanceof Integer i) { out.writeByte('I'); out.writeInt(i); }
                    else if (v instanceof Long l) { out.writeByte('L'); out.writeLong(l); }
                    else if (v instanceof Double d) { out.writeByte('D'); out.writeDouble(d); }
                    else throw new IllegalArgumentException("Cannot store " + v.getClass());
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ItemStack deserialize(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Material type = Material.valueOf(in.readUTF());
            ItemStack item = new ItemStack(type, in.readInt());
            if (!in.readBoolean()) return item;
            MiniMessage mm = MiniMessage.miniMessage();
            Meta m = (Meta) create(type);
            if (in.readBoolean()) m.displayName = mm.deserialize(in.readUTF());
            int lore = in.readInt();
            if (lore >= 0) {
                m.lore = new ArrayList<>();
                for (int i = 0; i < lore; i++) m.lore.add(mm.deserialize(in.readUTF()));
            }
            if (in.readBoolean()) m.customModelData = in.readInt();
            for (int i = in.readInt(); i > 0; i--) {
                Enchantment ench = Registry.ENCHANTMENT.get(NamespacedKey.fromString(in.readUTF()));
                int level = in.readInt();
                if (ench != null) m.enchants.put(ench, level);
            }
            byte glint = in.readByte();
            m.glint = glint < 0 ? null : glint == 1;
            for (int i = in.readInt(); i > 0; i--) m.flags.add(ItemFlag.valueOf(in.readUTF()));
            m.unbreakable = in.readBoolean();
            m.damage = in.readInt();
            if (in.readBoolean()) m.color = Color.fromRGB(in.readInt());
            for (int i = in.readInt(); i > 0; i--) {
                NamespacedKey key = NamespacedKey.fromString(in.readUTF());
                Object v = switch (in.readByte()) {
                    case 'S' -> in.readUTF();
                    case 'B' -> in.readByte();
                    case 'I' -> in.readInt();
                    case 'L' -> in.readLong();
                    case 'D' -> in.readDouble();
                    default -> throw new IOException("Bad data tag");
                };
                m.data.values.put(key, v);
            }
            item.setItemMeta(m);
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not an item: " + e.getMessage(), e);
        }
    }
}
