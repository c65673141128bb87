// Stand-in for the Paper server API: loaded plug-ins and event dispatch to @EventHandler methods by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Registration(Listener listener, Method method, EventHandler handler) {
    }

    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Registration> registrations = new ArrayList<>();

    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The plugin is ignored and only public methods are found, whereas Bukkit refuses a disabled
     * plugin and also takes non-public handlers.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                registrations.add(new Registration(listener, method, handler));
            }
        }
    }

    /** Runs the handlers of this event, LOWEST priority first and MONITOR last. */
    public <T extends Event> T callEvent(T event) {
        List<Registration> ordered = new ArrayList<>(registrations);
        ordered.sort(Comparator.comparing(r -> r.handler().priority()));
        for (Registration r : ordered) {
            if (!r.method().getParameterTypes()[0].isInstance(event)
                    || (r.handler().ignoreCancelled() && event.isCancelled())) {
                continue;
            }
            try {
                r.method().invoke(r.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A failing handler stops dispatch here, whereas Bukkit logs it and goes on.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + r.method(), e.getCause() != null ? e.getCause() : e);
            }
        }
        return event;
    }
}
