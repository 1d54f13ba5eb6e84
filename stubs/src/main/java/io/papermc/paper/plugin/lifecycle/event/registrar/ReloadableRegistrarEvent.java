// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
}
