// Stand-in for the game's title screen: draws the title logo in two parts and prints the size drawn.
package net.minecraft.client;

public class Titelbildschirm {

    public void zeichne(int breite) {
        String textur = "textures/gui/title/minecraft.png";
        int x = breite / 2 - 137;
        blit(textur, x, 30, 0, 0, 155, 44);
        blit(textur, x + 155, 30, 0, 45, 155, 44);
    }

    static void blit(String textur, int x, int y, int u, int v, int breite, int hoehe) {
        System.out.println("[Spiel] Titel-Logo ab " + v + ": " + breite + "x" + hoehe);
    }
}
