// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit;

import standin.server.Registries;

/**
 * Paper's Sound also has enum-style name() and ordinal(); this one offers only getKey().
 */
public interface Sound extends Keyed {
    Sound BLOCK_CHEST_OPEN = Registries.sound("block.chest.open");
    Sound BLOCK_NOTE_BLOCK_BASS = Registries.sound("block.note_block.bass");
    Sound BLOCK_NOTE_BLOCK_HAT = Registries.sound("block.note_block.hat");
    Sound BLOCK_NOTE_BLOCK_PLING = Registries.sound("block.note_block.pling");
    Sound BLOCK_PORTAL_TRAVEL = Registries.sound("block.portal.travel");
    Sound ENTITY_ENDERMAN_TELEPORT = Registries.sound("entity.enderman.teleport");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = Registries.sound("entity.experience_orb.pickup");
    Sound ENTITY_ITEM_PICKUP = Registries.sound("entity.item.pickup");
    Sound ENTITY_PLAYER_LEVELUP = Registries.sound("entity.player.levelup");
    Sound ENTITY_VILLAGER_NO = Registries.sound("entity.villager.no");
    Sound ENTITY_VILLAGER_YES = Registries.sound("entity.villager.yes");
    Sound UI_BUTTON_CLICK = Registries.sound("ui.button.click");
    Sound UI_TOAST_CHALLENGE_COMPLETE = Registries.sound("ui.toast.challenge_complete");
}
