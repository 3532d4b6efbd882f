// Stand-in for the game's authlib interface com.mojang.authlib.minecraft.MinecraftSessionService: the
// older getTextures and the newer unpackTextures side by side.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Map;

public interface MinecraftSessionService {

    Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure);

    MinecraftProfileTextures unpackTextures(Property packedTextures);
}
