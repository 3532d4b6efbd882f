// Stand-in for the game's authlib class com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService:
// hands out each player's skin and nothing else, knowing nothing about capes.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YggdrasilMinecraftSessionService implements MinecraftSessionService {

    private static final Pattern SKIN = Pattern.compile("\"SKIN\"\\s*:\\s*\\{\\s*\"url\"\\s*:\\s*\"([^\"]*)\"");

    @Override
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile,
                                                                                  boolean requireSecure) {
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> texturen = new EnumMap<>(MinecraftProfileTexture.Type.class);
        texturen.put(MinecraftProfileTexture.Type.SKIN, new MinecraftProfileTexture(skin(profile.getId().toString()), null));
        return texturen;
    }

    @Override
    public MinecraftProfileTextures unpackTextures(Property packedTextures) {
        String json = new String(Base64.getDecoder().decode(packedTextures.getValue()), StandardCharsets.UTF_8);
        Matcher treffer = SKIN.matcher(json);
        MinecraftProfileTexture skin = treffer.find() ? new MinecraftProfileTexture(treffer.group(1), null) : null;
        return new MinecraftProfileTextures(skin, null, null, MinecraftProfileTextures.SignatureState.UNSIGNED);
    }

    /** The skin address the stand-in hands out; it is only printed, never fetched. */
    public static String skin(String id) {
        return "skin:" + id;
    }
}
