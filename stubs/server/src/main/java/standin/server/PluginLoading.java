// A plain stand-in for a Minecraft server (the host), not rebuilt: how it loads plug-in jars.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads plugin.yml, orders the jars by depend/softdepend and constructs each main class in a class
 * loader of its own (parent: the server's), which also finds the classes of the other plug-ins.
 */
public final class PluginLoading {

    private final List<JarLoader> loaders = new CopyOnWriteArrayList<>();

    /**
     * Constructs the main class of the plug-in in {@code jar} the way the server does (data folder
     * {@code pluginsFolder/<name>}), without enabling it. Starts an idle stand-in server in this JVM
     * first when there is none.
     */
    public static JavaPlugin construct(Path jar, Path pluginsFolder) throws Exception {
        if (Bukkit.getServer() == null) {
            new StandInServer(pluginsFolder.toAbsolutePath().getParent());
        }
        return new PluginLoading().load(jar, describe(jar), pluginsFolder);
    }

    static PluginDescriptionFile describe(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry entry = file.getJarEntry("plugin.yml");
            if (entry == null) {
                // Bukkit reports a jar without plugin.yml through an InvalidDescriptionException,
                // while this stub throws a plain IOException.
                throw new IOException("Jar does not contain plugin.yml");
            }
            try (InputStream in = file.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    private JavaPlugin load(Path jar, PluginDescriptionFile description, Path pluginsFolder) throws Exception {
        JarLoader loader = new JarLoader(jar.toUri().toURL(), PluginLoading.class.getClassLoader(), loaders);
        loaders.add(loader);
        Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class);
        JavaPlugin.prepare(Bukkit.getServer(), description,
                pluginsFolder.resolve(description.getName()).toFile(), jar.toFile(),
                Out.logger(description.getName()));
        return main.getDeclaredConstructor().newInstance();
    }

    /** Loads every plugins/*.jar, dependencies first; the ones that fail are logged and left out. */
    List<JavaPlugin> loadAll(Path pluginsFolder) throws IOException {
        Map<String, Path> jars = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(pluginsFolder)) {
            for (Path jar : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".jar")).sorted()::iterator) {
                try {
                    PluginDescriptionFile description = describe(jar);
                    // A later jar that uses the same plug-in name replaces the earlier one here
                    // without any message, whereas Bukkit logs the ambiguous name.
                    jars.put(description.getName(), jar);
                    descriptions.put(description.getName(), description);
                } catch (Exception error) {
                    Out.log("Could not load '" + jar + "'", error);
                }
            }
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        List<String> done = new ArrayList<>();
        while (!descriptions.isEmpty()) {
            boolean progress = false;
            for (Iterator<PluginDescriptionFile> it = descriptions.values().iterator(); it.hasNext(); ) {
                PluginDescriptionFile description = it.next();
                String missing = description.getDepend().stream()
                        .filter(name -> !jars.containsKey(name)).findFirst().orElse(null);
                if (missing != null) {
                    Out.log("Could not load '" + jars.get(description.getName()) + "': Unknown dependency " + missing);
                    it.remove();
                    progress = true;
                    continue;
                }
                // Only depend and softdepend set the load order here, and loadbefore entries in
                // plugin.yml are ignored, unlike Bukkit, which honours them.
                boolean ready = Stream.concat(description.getDepend().stream(), description.getSoftDepend().stream())
                        .allMatch(name -> done.contains(name) || !descriptions.containsKey(name)
                                || name.equals(description.getName()));
                if (!ready) {
                    continue;
                }
                it.remove();
                progress = true;
                done.add(description.getName());
                try {
                    Out.logger(description.getName()).info("Loading " + description.getName()
                            + " v" + description.getVersion());
                    loaded.add(load(jars.get(description.getName()), description, pluginsFolder));
                } catch (Throwable error) {
                    Out.log("Could not load '" + jars.get(description.getName()) + "'", error);
                }
            }
            if (!progress) {
                Out.log("Circular dependencies among " + descriptions.keySet() + "; loading them in file order.");
                done.addAll(descriptions.keySet());
            }
        }
        return loaded;
    }

    /** A plug-in's class loader: the server's classes first, then its own jar, then the other plug-ins'. */
    private static final class JarLoader extends URLClassLoader {

        private final List<JarLoader> all;

        JarLoader(URL jar, ClassLoader parent, List<JarLoader> all) {
            super(new URL[]{jar}, parent);
            this.all = all;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            try {
                return super.loadClass(name, resolve);
            } catch (ClassNotFoundException missing) {
                for (JarLoader other : all) {
                    Class<?> found = other == this ? null : other.own(name);
                    if (found != null) {
                        return found;
                    }
                }
                throw missing;
            }
        }

        private Class<?> own(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> found = findLoadedClass(name);
                if (found != null) {
                    return found;
                }
                try {
                    return findClass(name);
                } catch (ClassNotFoundException missing) {
                    return null;
                }
            }
        }
    }
}
