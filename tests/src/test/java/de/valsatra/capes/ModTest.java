package de.valsatra.capes;

import static de.valsatra.capes.Spiel.MIT;
import static de.valsatra.capes.Spiel.OHNE;
import static de.valsatra.capes.Spiel.UMHANG;
import static de.valsatra.capes.Spiel.umhang;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.valsatra.dienst.Dienst;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The built mod jar through the Fabric host stand-in, which applies its mixins. */
class ModTest {

    @TempDir
    Path ordner;

    private Dienst dienst;

    @BeforeEach
    void starteDienst() throws Exception {
        dienst = Spiel.dienst(ordner);
    }

    @AfterEach
    void stoppeDienst() {
        dienst.stop();
    }

    @Test
    void authlibMixinSetztDenUmhang() throws Exception {
        String aus = mitMod(new ArrayList<>(), false, MIT, OHNE);
        assertEquals(1, anzahl(aus, "[ValsaTra] Umhang-Mod aktiv (authlib)"), aus);
        assertEquals("Umhang " + UMHANG, umhang(aus, MIT, "getTextures"), aus);
        assertEquals("Umhang " + UMHANG, umhang(aus, MIT, "unpackTextures"), aus);
        assertEquals("kein Umhang", umhang(aus, OHNE, "getTextures"), aus);
        assertEquals("kein Umhang", umhang(aus, OHNE, "unpackTextures"), aus);
    }

    @Test
    void skinLaderSetztDenUmhangWennAuthlibAusserReichweiteIst() throws Exception {
        // With the flag, only the getTextures path may show the cape; the test expects
        // unpackTextures to stay without one and no authlib activation line.
        String aus = mitMod(new ArrayList<>(), true, MIT);
        assertTrue(aus.contains("[ValsaTra] Umhang-Mod aktiv (Skin-Lader)"), aus);
        assertFalse(aus.contains("Umhang-Mod aktiv (authlib)"), aus);
        assertEquals("Umhang " + UMHANG, umhang(aus, MIT, "getTextures"), aus);
        assertEquals("kein Umhang", umhang(aus, MIT, "unpackTextures"), aus);
    }

    @Test
    void modBleibtUntaetigNebenDemAgenten() throws Exception {
        List<String> optionen = new ArrayList<>();
        optionen.add("-javaagent:" + System.getProperty("agent001") + "=" + dienst.basis() + Dienst.PFAD);
        String aus = mitMod(optionen, false, MIT);
        assertFalse(aus.contains("Umhang-Mod aktiv"), aus);
        // With agent 001 attached, the mod prints no activation line and the cape is inserted
        // exactly once, yet both paths show it.
        assertEquals(1, anzahl(aus, "[ValsaTra] Umhang fuer " + MIT + " eingesetzt"), aus);
        assertEquals("Umhang " + UMHANG, umhang(aus, MIT, "getTextures"), aus);
        assertEquals("Umhang " + UMHANG, umhang(aus, MIT, "unpackTextures"), aus);
    }

    /** The game through the host, with the mod jar and the service address the mod reads. */
    private String mitMod(List<String> optionen, boolean authlibAussen, String... ids) throws Exception {
        // Adds to the caller's list, so callers must pass a mutable list; a list from
        // Arrays.asList or Collections.singletonList would throw UnsupportedOperationException
        // here.
        optionen.add("-Dvalsatra.capes.basis=" + dienst.basis() + Dienst.PFAD);
        List<String> wirt = new ArrayList<>();
        // Host flags go before the mod jar path, and player ids after it.
        if (authlibAussen) {
            wirt.add("--authlib-aussen");
        }
        wirt.add(System.getProperty("mod"));
        wirt.addAll(Arrays.asList(ids));
        return Spiel.starte(optionen, "net.fabricmc.loader.Wirt", wirt.toArray(new String[0]));
    }

    private static int anzahl(String text, String zeile) {
        // Pattern.quote keeps "[" and "(" in the line literal, and limit -1 keeps trailing empty
        // parts: "a X b X" split on "X" gives three parts and a count of 2, where the default
        // limit would drop the last part and give 1.
        return text.split(Pattern.quote(zeile), -1).length - 1;
    }
}
