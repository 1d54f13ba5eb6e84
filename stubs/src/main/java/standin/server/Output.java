// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Hands every line the server shows to one sink: messages, titles, action bars and the log. */
final class Output {

    private final Consumer<String> sink;

    Output(Consumer<String> sink) {
        this.sink = sink;
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** One sink line per text line, each as {@code [tag] line}. */
    void line(String tag, String text) {
        synchronized (this) {
            for (String part : text.split("\n", -1)) sink.accept("[" + tag + "] " + part);
        }
    }
}
