// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public interface LifecycleEventManager<O> {
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<O, ? extends E, ?> eventType,
                                                         LifecycleEventHandler<? super E> eventHandler);
}
