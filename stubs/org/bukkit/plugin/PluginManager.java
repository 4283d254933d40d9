/* Stand-in for Bukkit's PluginManager, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<Listener, Plugin>();

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    public void unregisterAll(Plugin plugin) {
        listeners.values().removeIf(owner -> owner == plugin);
    }

    /**
     * Calls each registered listener's @EventHandler methods whose parameter takes the event. A
     * handler that throws is logged, as a server does, and the others still run.
     */
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Plugin> entry : new ArrayList<Map.Entry<Listener, Plugin>>(listeners.entrySet())) {
            for (Method method : entry.getKey().getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getKey(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        entry.getValue().getLogger().log(Level.SEVERE, "Could not pass "
                                + event.getClass().getSimpleName() + " to " + method, e);
                    }
                }
            }
        }
    }
}
