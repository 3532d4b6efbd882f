package de.valsatra.capes.mixin;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import de.valsatra.capes.mod.Umhaenge;

import java.util.Map;

import net.minecraft.class_1071;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Faengt die Texturenabfrage des Skin-Laders ab. Greift bereits der authlib-Haken
 * ({@link Umhaenge#authlibGreift}), bleibt dieser Haken stumm, damit der Umhang nicht doppelt gesetzt wird.
 */
@Mixin(value = class_1071.class, targets = "net.minecraft.class_1071$1", remap = false)
public abstract class SkinLaderMixin {

    @Redirect(
            method = "*",
            at = @At(
                    value = "INVOKE",
                    remap = false,
                    target = "Lcom/mojang/authlib/minecraft/MinecraftSessionService;getTextures"
                            + "(Lcom/mojang/authlib/GameProfile;Z)Ljava/util/Map;"),
            remap = false,
            require = 0)
    private Map valsatra$texturen(MinecraftSessionService dienst, GameProfile profil, boolean sicher) {
        // The original call always runs first, so the game gets its textures even when the cape
        // step fails.
        Map original = dienst.getTextures(profil, sicher);
        // This flag is only set once the authlib mixin has loaded; before that, both hooks could
        // apply.
        if (Umhaenge.authlibGreift) {
            return original; // der Authlib-Haken arbeitet schon - hier nichts mehr anfassen
        }
        Umhaenge.meldeAktiv("Skin-Lader");
        try {
            Object neu = Umhaenge.mitUmhang(original, profil);
            // A non-Map result would not fit the redirected signature, so the original is returned
            // instead.
            return neu instanceof Map ? (Map) neu : original;
        } catch (Throwable t) {
            return original;
        }
    }
}
