// Stand-in for the game's authlib class com.mojang.authlib.GameProfile: only what this project calls.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {

    private final UUID id;

    public GameProfile(UUID id, String name) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
