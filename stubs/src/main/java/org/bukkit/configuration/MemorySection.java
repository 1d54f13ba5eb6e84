// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory: keys in insertion order, '.' as the path separator. */
public class MemorySection implements ConfigurationSection {

    /** A value with the comments written above it and on its line. */
    private static final class Entry {
        Object data;
        List<String> comments = Collections.emptyList();
        List<String> inlineComments = Collections.emptyList();

        Entry(Object data) {
            this.data = data;
        }
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;

    /**
     * Any subclass may build a root section here, while Bukkit throws IllegalStateException unless
     * the root is a Configuration.
     */
    protected MemorySection() {
        this.parent = null;
        this.name = "";
    }

    /**
     * This constructor takes a null parent or name without complaint, where Bukkit rejects either
     * with an IllegalArgumentException.
     */
    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public String getCurrentPath() {
        if (parent == null) return "";
        String up = parent.getCurrentPath();
        return up.isEmpty() ? name : up + "." + name;
    }

    /** Drops every key; used when a file is loaded again. */

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        collectKeys(out, "", deep);
        return out;
    }

    private void collectKeys(Set<String> out, String prefix, boolean deep) {
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            String path = prefix + e.getKey();
            out.add(path);
            if (deep && e.getValue().data instanceof MemorySection child) child.collectKeys(out, path + ".", true);
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collectValues(out, "", deep);
        return out;
    }

    private void collectValues(Map<String, Object> out, String prefix, boolean deep) {
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            String path = prefix + e.getKey();
            out.put(path, e.getValue().data);
            if (deep && e.getValue().data instanceof MemorySection child) child.collectValues(out, path + ".", true);
        }
    }

    /** The entry at a path, or null when a part of the path is missing. */
    private Entry entry(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Entry head = map.get(path.substring(0, dot));
        if (head == null || !(head.data instanceof MemorySection child)) return null;
        return child.entry(path.substring(dot + 1));
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        Entry e = entry(path);
        return e == null || e.data == null ? def : e.data;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Entry e = map.get(head);
            MemorySection child;
            if (e != null && e.data instanceof MemorySection s) {
                child = s;
            } else {
                if (value == null) return;
                child = (MemorySection) createSection(head);
            }
            child.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
            return;
        }
        Entry e = map.get(path);
        if (e == null) map.put(path, new Entry(value));
        else e.data = value;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = getConfigurationSection(head);
            if (child == null) child = createSection(head);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        set(path, section);
        return section;
    }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    @Override
    public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override
    public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override
    public double getDouble(String path) { return getDouble(path, 0); }

    @Override
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public long getLong(String path) { return getLong(path, 0); }

    @Override
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    @Override
    public List<?> getList(String path) { return getList(path, null); }

    @Override
    public List<?> getList(String path, List<?> def) { return get(path) instanceof List<?> l ? l : def; }

    @Override
    public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (!(get(path) instanceof List<?> list)) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public List<String> getComments(String path) {
        // A null line stands for a blank line, as in Paper.
        Entry e = entry(path);
        return e == null ? Collections.emptyList() : e.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry e = entry(path);
        return e == null ? Collections.emptyList() : e.inlineComments;
    }

    @Override
    public void setComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.comments = comments == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(comments));
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.inlineComments = comments == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(comments));
    }

    @Override
    public String toString() {
        // This leaves out the root class name that Bukkit's version adds after the path.
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']";
    }
}
