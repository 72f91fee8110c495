// Host stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: a section that is kept as text.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public abstract void loadFromString(String contents);

    public abstract String saveToString();
}
