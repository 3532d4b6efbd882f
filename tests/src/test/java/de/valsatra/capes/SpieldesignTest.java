package de.valsatra.capes;

import static de.valsatra.capes.Spiel.spiel;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Agent 003 with a design folder restyles the game stand-in's screens and its GLFW window. */
class SpieldesignTest {

    @TempDir
    Path ordner;

    @Test
    void ab116LadebildschirmLogoTitelUndFenster() throws Exception {
        volleDesignMappe();
        String aus = mitDesign("1.16");
        // Both versions expect the same bar colour, since 4FD2FF is 79, 210, 255. The trailing
        // newline makes the first title line end right after the version, because the
        // Einzelspieler line would also contain that text.
        enthaelt(aus, "[Spiel] Hintergrund 0A0E1A", "[Spiel] Balkenfarbe 4FD2FF", "[Spiel] Logo 600x337 bei 0,0",
                "[Spiel] Ladebalken von 188 bis 412", "[Spiel] Logobild 320x180",
                "[Spiel] Titel-Logo ab 0: 155x64", "[Spiel] Titel-Logo ab 65: 155x64",
                "[Spiel] Fenstertitel: ValsaTra - Minecraft 1.16\n",
                "[Spiel] Fenstertitel: ValsaTra - Minecraft 1.16 - Einzelspieler",
                "[Spiel] Fenstersymbol: 16 x 16, 32 x 32");
    }

    @Test
    void bis115DunklerHintergrundUndBalkenfarbeAlsFloats() throws Exception {
        volleDesignMappe();
        String aus = mitDesign("1.15");
        // The older screen's white fill, -1 printed as FFFFFFFF, must come out as the dark
        // background with full alpha.
        enthaelt(aus, "[Spiel] Hintergrund 0A0E1A", "[Spiel] Fuellung FF0A0E1A", "[Spiel] Balkenfarbe 79, 210, 255",
                "[Spiel] Logobild 64x64");
    }

    @Test
    void ohneDesignDateienBleibenLogoUndSymbolDesSpiels() throws Exception {
        // An icon file one byte short of 16x16x4 and no logo files: the game's own blank 256x64
        // logo and 48x48 icon must stay, while the dark background is still expected.
        Files.write(ordner.resolve("icon_16.rgba"), new byte[16 * 16 * 4 - 1]);
        String aus = mitDesign("1.16");
        enthaelt(aus, "[Spiel] Logobild 256x64", "[Spiel] Fenstersymbol: 48 x 48", "[Spiel] Hintergrund 0A0E1A");
    }

    private void volleDesignMappe() throws IOException {
        // The two logos get different sizes, 320x180 and 64x64, so each test can tell which file
        // was read.
        ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_ARGB), "png", ordner.resolve("ladelogo.png").toFile());
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", ordner.resolve("ladelogo_alt.png").toFile());
        // Raw icons hold width times height times 4 bytes, one per RGBA channel.
        Files.write(ordner.resolve("icon_16.rgba"), new byte[16 * 16 * 4]);
        Files.write(ordner.resolve("icon_32.rgba"), new byte[32 * 32 * 4]);
    }

    private String mitDesign(String version) throws Exception {
        // capes=0 keeps the agent away from textures; the design folder follows after "|".
        return spiel(Collections.singletonList("-javaagent:" + System.getProperty("agent003") + "=capes=0|design=" + ordner),
                "--version", version);
    }

    /**
     * Reports each missing line together with the whole output.
     */
    private static void enthaelt(String aus, String... zeilen) {
        for (String zeile : zeilen) {
            assertTrue(aus.contains(zeile), zeile + " fehlt in:\n" + aus);
        }
    }
}
