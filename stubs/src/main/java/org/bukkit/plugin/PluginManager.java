/* Stand-in for the Bukkit API's PluginManager: event handlers called in priority order, and plugins found by their folder. */
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private final List<Object[]> handlers = new ArrayList<>();
    private final File pluginsFolder;

    public PluginManager(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {listener, method});
            }
        }
        handlers.sort(Comparator.comparing(
                handler -> ((Method) handler[1]).getAnnotation(EventHandler.class).priority()));
    }

    /** Another plugin is installed when its folder plugins/NAME exists. */
    public Plugin getPlugin(String name) {
        File folder = new File(pluginsFolder, name);
        // Bukkit looks the name up among its loaded plugins. Here an existing folder alone counts,
        // and the plugin returned only reports that folder.
        return folder.isDirectory() ? () -> folder : null;
    }

    public void callEvent(Object event) {
        List<Object[]> registered;
        synchronized (this) {
            registered = new ArrayList<>(handlers);
        }
        for (Object[] handler : registered) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[0], event);
            } catch (IllegalAccessException | InvocationTargetException failure) {
                new IllegalStateException("Could not pass " + event.getClass().getSimpleName()
                        + " to " + method, failure).printStackTrace();
            }
        }
    }
}
