// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.configuration.file;

import java.util.Collections;
import java.util.List;

public class YamlConfigurationOptions {

    private List<String> header = Collections.emptyList();

    public List<String> getHeader() { return header; }

    public YamlConfigurationOptions setHeader(List<String> value) {
        header = value == null ? Collections.emptyList() : Collections.unmodifiableList(new java.util.ArrayList<>(value));
        return this;
    }
}
