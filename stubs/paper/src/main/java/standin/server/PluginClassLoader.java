/*
 * Part of the plain stand-in server (not a real Paper server): the plugin's own class loader. Its
 * parent is the server's loader, but the plugin's own classes and resources are looked up in the
 * plugin jar/folder first (so a fresh start in the same JVM gets fresh plugin classes). Folia's
 * marker class io.papermc.paper.threadedregions.RegionizedServer is visible only in Folia mode.
 */
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

final class PluginClassLoader extends URLClassLoader {

    static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";
    private static final String[] SERVER_PACKAGES = {
            "java.", "javax.", "jdk.", "sun.", "org.bukkit.", "io.papermc.", "net.kyori.", "standin.",
            "com.google.", "org.yaml.", "org.jetbrains.annotations.", "org.jspecify."
    };

    static {
        registerAsParallelCapable();
    }

    private final boolean folia;

    PluginClassLoader(URL pluginLocation, ClassLoader parent, boolean folia) {
        super(new URL[] {pluginLocation}, parent);
        this.folia = folia;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!folia && name.equals(FOLIA_MARKER)) throw new ClassNotFoundException(name + " (not a Folia server)");
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !serverClass(name)) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException notInPlugin) {
                    // fall through to the server's loader
                }
            }
            if (c == null) c = getParent().loadClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        URL url = getResource(name);
        try {
            if (url == null) return null;
            var connection = url.openConnection();
            connection.setUseCaches(false);   // no stale jar entries after a restart in the same JVM
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean serverClass(String name) {
        for (String prefix : SERVER_PACKAGES) if (name.startsWith(prefix)) return true;
        return false;
    }
}
