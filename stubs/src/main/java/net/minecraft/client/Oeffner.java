// Stand-in for the game's link opener on Linux: hands each link to the desktop with "xdg-open". The
// stand-in's desktop prints the link instead of starting a program.
package net.minecraft.client;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class Oeffner {

    public void openUri(String link) {
        openUri(URI.create(link));
    }

    public void openUri(URI link) {
        String[] befehl = {"xdg-open", link.toString()};
        System.out.println("[Desktop] " + String.join(" ", befehl));
    }

    public void openUrl(URL link) {
        try {
            openUri(link.toURI());
        } catch (URISyntaxException e) {
            System.out.println("[Spiel] Link nicht lesbar: " + link);
        }
    }
}
