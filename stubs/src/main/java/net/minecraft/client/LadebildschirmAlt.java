// Stand-in for the game's loading screen as in 1.14 and 1.15: white background, a fill over the whole
// screen, the bar colour as floats, and the logo read through its inner class. It prints what it would
// draw.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class LadebildschirmAlt {

    public void zeichne(int breite, int hoehe) throws IOException {
        String textur = "textures/gui/title/mojang.png";
        System.out.println("[Spiel] Ladebildschirm 1.14/1.15 (" + textur + ")");
        int hintergrund = 0xFFFFFF;
        System.out.println("[Spiel] Hintergrund " + String.format("%06X", hintergrund));
        fill(0, 0, breite, hoehe, -1);
        float rot = 226.0F;
        float gruen = 40.0F;
        float blau = 55.0F;
        System.out.println("[Spiel] Balkenfarbe " + (int) rot + ", " + (int) gruen + ", " + (int) blau);
        BufferedImage bild = new Logo().lade();
        System.out.println("[Spiel] Logobild " + bild.getWidth() + "x" + bild.getHeight());
    }

    static void fill(int links, int oben, int rechts, int unten, int farbe) {
        System.out.println("[Spiel] Fuellung " + String.format("%08X", farbe));
    }

    static class Logo {
        BufferedImage lade() throws IOException {
            try (InputStream strom = Bild.eigenes(256, 256)) {
                return Bild.lies(strom);
            }
        }
    }
}
