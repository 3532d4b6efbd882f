// Stand-in for the game's image class: reads an image from a stream, and makes the game's own logos,
// which the stand-in game does not ship as files.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class Bild {

    private Bild() {
    }

    public static BufferedImage lies(InputStream strom) throws IOException {
        return ImageIO.read(strom);
    }

    static InputStream eigenes(int breite, int hoehe) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(breite, hoehe, BufferedImage.TYPE_INT_ARGB), "png", png);
        return new ByteArrayInputStream(png.toByteArray());
    }
}
