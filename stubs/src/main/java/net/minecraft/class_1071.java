// Stand-in for the game's skin loader, net.minecraft.class_1071: it asks the session service for a
// player's textures through its anonymous loader class_1071$1.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.util.Map;
import java.util.function.Function;

public class class_1071 {

    private final Function<GameProfile, Map<MinecraftProfileTexture.Type, MinecraftProfileTexture>> lader;

    public class_1071(final MinecraftSessionService dienst) {
        this.lader = new Function<GameProfile, Map<MinecraftProfileTexture.Type, MinecraftProfileTexture>>() {
            @Override
            public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> apply(GameProfile profil) {
                return dienst.getTextures(profil, false);
            }
        };
    }

    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> texturen(GameProfile profil) {
        return lader.apply(profil);
    }
}
