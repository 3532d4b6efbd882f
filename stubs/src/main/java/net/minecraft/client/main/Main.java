// Stand-in for the game's main class (the host program): it opens the window, shows the loading and
// title screens, asks authlib for the players' textures frame after frame on its render thread and
// opens the links it is given. It prints what it shows; nothing in it knows about capes.
//
// java -cp <stubs jar> net.minecraft.client.main.Main [--version 1.16|1.15] [--open <link>]... <id>...
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;

import net.minecraft.class_1071;
import net.minecraft.client.Fenster;
import net.minecraft.client.Ladebildschirm;
import net.minecraft.client.LadebildschirmAlt;
import net.minecraft.client.Oeffner;
import net.minecraft.client.Titelbildschirm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Main {

    static final int BREITE = 600;
    static final int HOEHE = 338;
    static final int BILDER = 20;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Thread.currentThread().setName("Render thread");
        String version = "1.16";
        List<String> links = new ArrayList<>();
        List<UUID> spieler = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--version")) {
                version = args[++i];
            } else if (args[i].equals("--open")) {
                links.add(args[++i]);
            } else {
                spieler.add(id(args[i]));
            }
        }
        String titel = "Minecraft " + version;
        long fenster = Fenster.oeffne(BREITE, HOEHE, titel);
        if (version.compareTo("1.16") >= 0) {
            new Ladebildschirm().zeichne(BREITE, HOEHE, 1.0F);
        } else {
            new LadebildschirmAlt().zeichne(BREITE, HOEHE);
        }
        new Titelbildschirm().zeichne(BREITE);
        Fenster.titel(fenster, titel + " - Einzelspieler");
        for (String link : links) {
            new Oeffner().openUri(link);
        }

        MinecraftSessionService dienst = new YggdrasilMinecraftSessionService();
        class_1071 skinLader = new class_1071(dienst);
        Map<String, String> gezeigt = new HashMap<>();
        for (int bild = 0; bild < BILDER; bild++) {
            for (UUID id : spieler) {
                GameProfile profil = new GameProfile(id, "Spieler");
                MinecraftProfileTexture alt = skinLader.texturen(profil).get(MinecraftProfileTexture.Type.CAPE);
                zeige(gezeigt, id + " getTextures", alt);
                MinecraftProfileTextures neu = dienst.unpackTextures(texturen(id));
                zeige(gezeigt, id + " unpackTextures", neu.cape());
            }
            Thread.sleep(100);
        }
        Fenster.schliesse(fenster);
    }

    /** Prints a player's cape whenever what the game would show changes. */
    private static void zeige(Map<String, String> gezeigt, String wo, MinecraftProfileTexture umhang) {
        String text = umhang == null ? "kein Umhang" : "Umhang " + umhang.getUrl();
        if (!text.equals(gezeigt.put(wo, text))) {
            System.out.println("[Spiel] " + wo + ": " + text);
        }
    }

    /** The textures property as the game gets it: Base64 JSON holding the profile id and the skin. */
    private static Property texturen(UUID id) {
        String hex = id.toString().replace("-", "");
        String json = "{\"profileId\":\"" + hex + "\",\"profileName\":\"Spieler\",\"textures\":{\"SKIN\":{\"url\":\""
                + YggdrasilMinecraftSessionService.skin(id.toString()) + "\"}}}";
        return new Property("textures", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static UUID id(String text) {
        String hex = text.replace("-", "");
        return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16));
    }
}
