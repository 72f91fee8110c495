// Host stand-in for Paper's org.bukkit.plugin.Plugin: what the host calls on a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    void onEnable();

    void onDisable();
}
