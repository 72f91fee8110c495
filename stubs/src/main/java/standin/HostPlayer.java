// Host stand-in for an online player of the Paper server: chat, titles, action bars and kicks are printed.
package standin;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;

final class HostPlayer extends HostSender implements Player {

    private final UUID uuid;
    private final InetSocketAddress address;

    HostPlayer(HostServer server, String name, UUID uuid, InetSocketAddress address) {
        super(server, name);
        this.uuid = uuid;
        this.address = address;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.isOnline(this);
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permits(this, permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[chat to " + getName() + "] " + message);
    }

    @Override
    public void showTitle(Title title) {
        server.print("[title to " + getName() + "] " + HostServer.plain(title.title()) + " / " + HostServer.plain(title.subtitle()));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[action bar to " + getName() + "] " + HostServer.plain(message));
    }

    @Override
    public void kick(Component message) {
        if (isOnline()) {
            server.print("[kick] " + getName() + ": " + HostServer.plain(message));
            // A kick here fires no PlayerKickEvent, only the quit, unlike Paper, which fires
            // PlayerKickEvent first and lets a listener cancel the kick.
            server.quit(this);
        }
    }
}
