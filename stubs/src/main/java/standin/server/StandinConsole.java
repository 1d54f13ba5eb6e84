// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

/** The server console: holds every permission; what it is sent is printed as {@code [console] text}. */
final class StandinConsole implements ConsoleCommandSender, PermissionsHolder {

    private final Output output;
    private final Permissions permissions = new Permissions(this);
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandinConsole(Output output) {
        this.output = output;
        permissions.setOp(true);
    }

    List<String> messages() { return messages; }

    @Override public String getName() { return "CONSOLE"; }

    @Override
    public void sendMessage(Component message) {
        String text = Output.plain(message);
        messages.add(text);
        output.line("console", text);
    }

    @Override public void sendMessage(Component message, ChatType.Bound boundChatType) { sendMessage(message); }

    @SuppressWarnings("deprecation")
    @Override
    public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }

    @Override public Permissions permissions() { return permissions; }

    // The console stays an operator.
    @Override public void setOp(boolean value) {}
}
