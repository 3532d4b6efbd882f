package de.valsatra.capes.mixin;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;

import de.valsatra.capes.mod.Umhaenge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Setzt den Umhang in die Texturen ein, die der authlib-Sitzungsdienst liefert. Je nach Version gibt es
 * {@code unpackTextures} oder {@code getTextures}; der jeweils fehlende Haken bleibt mit
 * {@code require = 0} stumm.
 */
@Mixin(value = YggdrasilMinecraftSessionService.class, remap = false)
public abstract class SessionServiceMixin {

    static {
        // Set when the mixin class loads, so the skin loader redirect backs off before it would
        // add the cape a second time.
        Umhaenge.authlibGreift = true;
        Umhaenge.meldeAktiv("authlib");
    }

    /**
     * require = 0 keeps loading from failing on versions without unpackTextures.
     */
    @Inject(
            method = "unpackTextures",
            at = @At("RETURN"),
            cancellable = true,
            remap = false,
            require = 0)
    private void valsatra$neu(Property eigenschaft, CallbackInfoReturnable<Object> rueckgabe) {
        valsatra$ersetze(rueckgabe, eigenschaft);
    }

    /**
     * The full descriptor pins the two-argument overload that returns a Map.
     */
    @Inject(
            method = "getTextures(Lcom/mojang/authlib/GameProfile;Z)Ljava/util/Map;",
            at = @At("RETURN"),
            cancellable = true,
            remap = false,
            require = 0)
    private void valsatra$alt(GameProfile profil, boolean sicher, CallbackInfoReturnable<Object> rueckgabe) {
        valsatra$ersetze(rueckgabe, profil);
    }

    private static void valsatra$ersetze(CallbackInfoReturnable<Object> rueckgabe, Object profil) {
        // Fehler duerfen die Textur-Abfrage nicht stoeren. Im Zweifel bleibt alles beim Alten.
        try {
            Object original = rueckgabe.getReturnValue();
            Object neu = Umhaenge.mitUmhang(original, profil);
            // The return value is replaced only when a new object came back, leaving the original
            // untouched otherwise.
            if (neu != original) rueckgabe.setReturnValue(neu);
        } catch (Throwable t) {
            // unveraendert weiter
        }
    }
}
