// Stand-in for the game's window: a real GLFW window (LWJGL) with the game's title and its own icon. It
// prints the title read back from GLFW and the icon sizes the X server holds for the window.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.glfw.GLFWNativeX11;
import org.lwjgl.system.MemoryUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Fenster {

    private static final Pattern SYMBOL = Pattern.compile("Icon \\((\\d+ x \\d+)\\)");

    private Fenster() {
    }

    /** Opens the window; 0 where there is no display. */
    public static long oeffne(int breite, int hoehe, String titel) {
        if (!GLFW.glfwInit()) {
            System.out.println("[Spiel] kein Fenster: keine Anzeige");
            return 0L;
        }
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        long fenster = GLFW.glfwCreateWindow(breite, hoehe, titel, 0L, 0L);
        System.out.println("[Spiel] Fenstertitel: " + GLFW.glfwGetWindowTitle(fenster));
        GLFWImage.Buffer bilder = GLFWImage.malloc(1);
        ByteBuffer pixel = MemoryUtil.memAlloc(48 * 48 * 4);
        bilder.get(0).set(48, 48, pixel);
        GLFW.glfwSetWindowIcon(fenster, bilder);
        GLFW.glfwPollEvents();
        System.out.println("[Spiel] Fenstersymbol: " + symbole(fenster));
        return fenster;
    }

    public static void titel(long fenster, String titel) {
        if (fenster != 0L) {
            GLFW.glfwSetWindowTitle(fenster, titel);
            System.out.println("[Spiel] Fenstertitel: " + GLFW.glfwGetWindowTitle(fenster));
        }
    }

    public static void schliesse(long fenster) {
        if (fenster != 0L) {
            GLFW.glfwDestroyWindow(fenster);
            GLFW.glfwTerminate();
        }
    }

    /** The icon sizes set on the window, as xprop reads them from the X server. */
    private static String symbole(long fenster) {
        StringBuilder groessen = new StringBuilder();
        try {
            Process xprop = new ProcessBuilder("xprop", "-id", Long.toString(GLFWNativeX11.glfwGetX11Window(fenster)),
                    "_NET_WM_ICON").redirectErrorStream(true).start();
            try (BufferedReader aus = new BufferedReader(new InputStreamReader(xprop.getInputStream()))) {
                for (String zeile; (zeile = aus.readLine()) != null; ) {
                    Matcher treffer = SYMBOL.matcher(zeile);
                    while (treffer.find()) {
                        groessen.append(groessen.length() > 0 ? ", " : "").append(treffer.group(1));
                    }
                }
            }
        } catch (Exception e) {
            return "nicht lesbar: " + e;
        }
        return groessen.toString();
    }
}
