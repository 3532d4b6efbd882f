// Stand-in for the game's authlib class com.mojang.authlib.minecraft.MinecraftProfileTexture: only what
// this project calls.
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {

    public enum Type {
        SKIN, CAPE
    }

    private final String url;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
