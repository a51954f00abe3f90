/* Stand-in for authlib's PropertyMap: properties by name. */
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyMap {
    private final Map<String, List<Property>> properties = new ConcurrentHashMap<>();

    public Collection<Property> get(String name) {
        return this.properties.getOrDefault(name, List.of());
    }

    /**
     * Always true, keeping duplicates; authlib's set multimap refuses equal entries.
     */
    public boolean put(String name, Property property) {
        return this.properties.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
    }
}
