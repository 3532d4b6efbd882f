// Stand-in for the newer authlib's textures object, com.mojang.authlib.minecraft.MinecraftProfileTextures:
// skin, cape, elytra and signature state with a public four-argument constructor.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTextures {

    public enum SignatureState {
        UNSIGNED
    }

    private final MinecraftProfileTexture skin;
    private final MinecraftProfileTexture cape;
    private final MinecraftProfileTexture elytra;
    private final SignatureState signatureState;

    public MinecraftProfileTextures(MinecraftProfileTexture skin, MinecraftProfileTexture cape,
                                    MinecraftProfileTexture elytra, SignatureState signatureState) {
        this.skin = skin;
        this.cape = cape;
        this.elytra = elytra;
        this.signatureState = signatureState;
    }

    public MinecraftProfileTexture skin() {
        return skin;
    }

    public MinecraftProfileTexture cape() {
        return cape;
    }

    public MinecraftProfileTexture elytra() {
        return elytra;
    }

    public SignatureState signatureState() {
        return signatureState;
    }
}
