package de.valsatra.capes.mod;

import de.valsatra.capes.Nachschlagen;

/**
 * Einstieg fuer die Mixins der Umhang-Mod: Abruf und Zwischenspeicher liegen in {@link Nachschlagen}.
 * Ist der Java-Agent aktiv, bleibt die Mod untaetig.
 */
public final class Umhaenge {

    private static final Nachschlagen DIENST = new Nachschlagen(System.getProperty("valsatra.capes.basis", Nachschlagen.STANDARD_BASIS));

    /** Greift der Authlib-Haken bereits, muss der Skin-Lader-Haken stumm bleiben. */
    public static volatile boolean authlibGreift;

    private static volatile boolean gemeldet;

    private Umhaenge() {
    }

    /** Genau einmal im Log, damit man sieht, ob die Mod geladen ist. Bei aktivem Agent bleibt es still. */
    public static void meldeAktiv(String quelle) {
        // The check and the write are not atomic, so two threads may each print once.
        if (!gemeldet && !agentAktiv()) {
            gemeldet = true;
            System.out.println("[ValsaTra] Umhang-Mod aktiv (" + quelle + ")");
        }
    }

    public static boolean agentAktiv() {
        // Only the presence of the property counts, not its value.
        return System.getProperties().containsKey("valsatra.capes.hook");
    }

    /** @param wert die Texturen (Map oder Textur-Objekt) @param profil das Profil oder die Textur-Property */
    public static Object mitUmhang(Object wert, Object profil) {
        // With the agent present the mod passes textures through unchanged so the cape is not
        // inserted twice.
        if (agentAktiv()) {
            return wert;
        }
        return DIENST.apply(wert, profil);
    }
}
