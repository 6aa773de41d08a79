/* Stand-in for the Bukkit API's Plugin: a plugin and the folder it keeps its files in. */
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    File getDataFolder();
}
