// A plain stand-in for a Minecraft server (the host), not rebuilt: its start.
package standin.server;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * {@code java -jar server.jar <server folder>}: loads and enables {@code <folder>/plugins/*.jar}, runs
 * console lines from standard input until {@code stop} or the end of input, then disables the plug-ins.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Files.createDirectories(folder.resolve("plugins"));
        StandInServer server = new StandInServer(folder);
        server.start();
        new Console(server).run();
        server.stop();
        System.out.flush();
        System.exit(0);
    }
}
