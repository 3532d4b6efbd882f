package de.valsatra.capes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.properties.Property;

import de.valsatra.dienst.Dienst;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NachschlagenTest {

    private static final UUID MIT = UUID.fromString("11111111-1111-1111-1111-111111111111");
    private static final UUID UNSICHER = UUID.fromString("33333333-3333-3333-3333-333333333333");
    private static final UUID GESTRICHELT = UUID.fromString("44444444-4444-4444-4444-444444444444");
    private static final String UMHANG = "https://cdn.example/umhang.png";

    @TempDir
    Path ordner;

    private Dienst dienst;
    private String basis;

    @BeforeEach
    void starteDienst() throws Exception {
        Path datei = ordner.resolve("umhaenge.txt");
        Files.write(datei, (hex(MIT) + " " + UMHANG + "\n"
                + hex(UNSICHER) + " http://cdn.example/umhang.png\n"
                + GESTRICHELT + " " + UMHANG + "\n").getBytes(StandardCharsets.UTF_8));
        dienst = new Dienst(0, datei);
        basis = dienst.basis() + Dienst.PFAD;
    }

    @AfterEach
    void stoppeDienst() {
        dienst.stop();
    }

    @Test
    void profilUndTexturPropertyTeilenEinenEintrag() throws Exception {
        Nachschlagen nachschlagen = new Nachschlagen(basis);
        Object karte = auf("Arbeiter", () -> nachschlagen.apply(skin(), new GameProfile(MIT, "a")));
        assertEquals(UMHANG, umhang(karte));
        // With the service gone, only the shared cache entry can still give the cape.
        dienst.stop();
        MinecraftProfileTextures texturen = new MinecraftProfileTextures(null, null, null, null);
        Object neu = auf("Arbeiter", () -> nachschlagen.apply(texturen, texturen(MIT.toString())));
        assertEquals(UMHANG, ((MinecraftProfileTextures) neu).cape().getUrl());
    }

    @Test
    void keinUmhangOhneHttpsOhneIdInDerAntwortUndOhne200() throws Exception {
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> karte = skin();
        Nachschlagen nachschlagen = new Nachschlagen(basis);
        assertSame(karte, auf("Arbeiter", () -> nachschlagen.apply(karte, new GameProfile(UNSICHER, "u"))));
        // The file writes this id with dashes, so the answer never names the id that was asked for.
        assertSame(karte, auf("Arbeiter", () -> nachschlagen.apply(karte, new GameProfile(GESTRICHELT, "g"))));
        Nachschlagen falscherPfad = new Nachschlagen(dienst.basis() + "/falsch");
        assertSame(karte, auf("Arbeiter", () -> falscherPfad.apply(karte, new GameProfile(MIT, "a"))));
    }

    @Test
    void aufDemRenderFadenZuerstKeinUmhangDannDerUmhang() throws Exception {
        Nachschlagen nachschlagen = new Nachschlagen(basis);
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> karte = skin();
        assertSame(karte, auf("Render thread", () -> nachschlagen.apply(karte, new GameProfile(MIT, "a"))));
        String gefunden = null;
        for (int i = 0; i < 50 && gefunden == null; i++) {
            Thread.sleep(100);
            gefunden = umhang(auf("Render thread", () -> nachschlagen.apply(karte, new GameProfile(MIT, "a"))));
        }
        assertEquals(UMHANG, gefunden);
    }

    private static Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> skin() {
        return new HashMap<>(Collections.singletonMap(MinecraftProfileTexture.Type.SKIN,
                new MinecraftProfileTexture("skin:x", null)));
    }

    @SuppressWarnings("unchecked")
    private static String umhang(Object karte) {
        MinecraftProfileTexture umhang = ((Map<MinecraftProfileTexture.Type, MinecraftProfileTexture>) karte)
                .get(MinecraftProfileTexture.Type.CAPE);
        return umhang == null ? null : umhang.getUrl();
    }

    private static Property texturen(String profilId) {
        String json = "{\"profileId\":\"" + profilId + "\",\"textures\":{}}";
        return new Property("textures", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(UUID id) {
        return id.toString().replace("-", "");
    }

    /** Nachschlagen treats the thread's name as the game does: only the render thread fetches in the background. */
    private static Object auf(String faden, Callable<Object> arbeit) throws Exception {
        FutureTask<Object> aufgabe = new FutureTask<>(arbeit);
        new Thread(aufgabe, faden).start();
        return aufgabe.get(10, TimeUnit.SECONDS);
    }
}
