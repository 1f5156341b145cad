// A plain stand-in for a Minecraft server (the host), not rebuilt: its plug-in manager and event bus.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** The loaded plug-ins, in load order, and their {@link EventHandler} methods. */
final class Plugins implements PluginManager {

    private final StandInServer server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    Plugins(StandInServer server) {
        this.server = server;
    }

    void add(JavaPlugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    /** Registers the plug-in's commands, then enables it; a failing plug-in is disabled again. */
    void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        server.register(plugin);
        try {
            // Unlike Bukkit, no PluginEnableEvent is fired when the plug-in is enabled.
            plugin.setEnabled(true);
        } catch (Throwable error) {
            Out.log("Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", error);
            disablePlugin(plugin);
        }
    }

    /** Disables every plug-in, the last loaded first. */
    void disableAll() {
        for (int index = plugins.size() - 1; index >= 0; index--) {
            disablePlugin(plugins.get(index));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        // Bukkit fires a PluginDisableEvent while disabling a plug-in, but this stub fires none.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable error) {
            Out.log("Error occurred while disabling " + plugin.getName(), error);
        }
        server.getScheduler().cancel(plugin);
        synchronized (handlers) {
            handlers.removeIf(handler -> handler.plugin == plugin);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws an IllegalPluginAccessException here, while this stub throws an
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            synchronized (handlers) {
                handlers.add(new Handler(plugin, listener, method, info));
            }
        }
    }

    /** Hands the event to each handler of its type, by priority, skipping cancelled ones where asked. */
    void callEvent(Event event) {
        // A handler matches any event that is an instance of its parameter type, whereas Bukkit
        // dispatches through the HandlerList of the event's class. Bukkit also rejects a
        // synchronous event fired off the main thread, and this stub makes no such check.
        List<Handler> matching = new ArrayList<>();
        synchronized (handlers) {
            for (Handler handler : handlers) {
                if (handler.method.getParameterTypes()[0].isInstance(event)) {
                    matching.add(handler);
                }
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.info.priority()));
        for (Handler handler : matching) {
            if (!handler.plugin.isEnabled() || handler.info.ignoreCancelled()
                    && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException error) {
                Out.log("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin.getName() + " v" + handler.plugin.getDescription().getVersion(),
                        error.getCause());
            } catch (IllegalAccessException error) {
                Out.log("Could not call " + handler.method, error);
            }
        }
    }
}
