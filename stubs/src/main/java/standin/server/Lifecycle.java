// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import org.bukkit.plugin.Plugin;

/** One plug-in's lifecycle handlers; only the COMMANDS event exists here. */
final class Lifecycle implements LifecycleEventManager<Plugin> {

    @SuppressWarnings("rawtypes")
    private final List<LifecycleEventHandler> commandHandlers = new CopyOnWriteArrayList<>();

    @Override
    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<Plugin, ? extends E, ?> eventType,
                                                                LifecycleEventHandler<? super E> eventHandler) {
        // Any event type other than COMMANDS throws here, whereas Paper also accepts its other
        // lifecycle event types.
        if (eventType != LifecycleEvents.COMMANDS) {
            throw new UnsupportedOperationException("The stand-in server only fires " + LifecycleEvents.COMMANDS.name());
        }
        commandHandlers.add(eventHandler);
    }

    @SuppressWarnings("unchecked")
    void fireCommands(Commands registrar) {
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        for (LifecycleEventHandler<ReloadableRegistrarEvent<Commands>> handler : commandHandlers) handler.run(event);
    }
}
