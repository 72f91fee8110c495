// Host stand-in: a command sender of the console server (see HostServer); what it is shown is printed.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

abstract class HostSender implements CommandSender {

    protected final HostServer server;
    private final String name;

    HostSender(HostServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(HostServer.plain(message));
    }

    /** The server console: every message is printed as it is, and every permission is held. */
    static final class Console extends HostSender implements ConsoleCommandSender {

        Console(HostServer server) {
            super(server, "CONSOLE");
        }

        @Override
        public void sendMessage(String message) {
            server.print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
