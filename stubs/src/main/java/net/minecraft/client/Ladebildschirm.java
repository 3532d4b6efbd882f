// Stand-in for the game's loading screen as from 1.16: packs its colours, lays out its logo, draws its
// progress bar and reads its logo through its inner class. It prints what it would draw.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * Only prints; the game draws the bar, so oben, unten and deckkraft go unused here.
 */
public class Ladebildschirm {

    public void zeichne(int breite, int hoehe, float deckkraft) throws IOException {
        String textur = "textures/gui/title/mojangstudios.png";
        System.out.println("[Spiel] Ladebildschirm ab 1.16 (" + textur + ")");
        System.out.println("[Spiel] Hintergrund " + hex(farbe(255, 239, 50, 61)));
        int alpha = Math.round(deckkraft * 255.0F);
        System.out.println("[Spiel] Balkenfarbe " + hex(farbe(alpha, 255, 255, 255)));
        double logoHoehe = Math.min(breite * 0.75, hoehe) * 0.25;
        double logoBreite = logoHoehe * 4.0;
        System.out.println("[Spiel] Logo " + (int) logoBreite + "x" + (int) logoHoehe + " bei "
                + (int) ((breite - logoBreite) / 2) + "," + (int) ((hoehe - logoHoehe) / 2));
        BufferedImage bild = new Logo().lade();
        System.out.println("[Spiel] Logobild " + bild.getWidth() + "x" + bild.getHeight());
        balken(breite / 6, hoehe - 40, breite - breite / 6, hoehe - 30, deckkraft);
    }

    void balken(int links, int oben, int rechts, int unten, float deckkraft) {
        System.out.println("[Spiel] Ladebalken von " + links + " bis " + rechts);
    }

    static int farbe(int alpha, int rot, int gruen, int blau) {
        return alpha << 24 | rot << 16 | gruen << 8 | blau;
    }

    static String hex(int farbe) {
        return String.format("%06X", farbe & 0xFFFFFF);
    }

    static class Logo {
        /**
         * A blank 256x64 image made in memory, where the game reads its logo texture.
         */
        BufferedImage lade() throws IOException {
            try (InputStream strom = Bild.eigenes(256, 64)) {
                return Bild.lies(strom);
            }
        }
    }
}
