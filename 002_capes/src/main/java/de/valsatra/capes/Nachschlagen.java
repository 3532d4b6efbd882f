/*
 * Adds a cape texture to a player's textures for a BiFunction caller that passes the textures and
 * either a game profile or a texture property. apply derives a 32-character lowercase hex player
 * id, resolves a cape URL through a per-id cache, and either copies a texture map with a CAPE
 * entry or rebuilds a texture object through its four-argument constructor. A lookup on a thread
 * named like the render thread never waits: it starts one background fetch per id and returns the
 * previous cache entry. Any failure leaves the incoming textures unchanged.
 */
package de.valsatra.capes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ValsaTra Umhang-Logik: fragt fuer einen Spieler die Umhang-Schnittstelle ab und setzt den gefundenen
 * Umhang in dessen Texturen ein. Die Antworten werden eine Weile zwischengespeichert.
 */
public final class Nachschlagen implements BiFunction<Object, Object, Object> {

    /**
     * The constructor strips one trailing slash so that hole can append "/capes?uuids=" without
     * producing a double slash.
     */
    public static final String STANDARD_BASIS = "https://umhang-dienst.example/wp-json/valsatra/v1";

    /** Gueltigkeit eines Eintrags mit Umhang-URL. */
    private static final long GEFUNDEN_MS = 5 * 60 * 1000L;
    /** Gueltigkeit eines Eintrags ohne Umhang. */
    private static final long KEINER_MS = 2 * 60 * 1000L;

    /**
     * Captures the string value of a "url" key, allowing backslash escapes such as \/ inside it.
     */
    private static final Pattern URL_MUSTER =
            Pattern.compile("\"url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    /**
     * Accepts both dashed (36 characters) and undashed (32 characters) ids.
     */
    private static final Pattern ID_MUSTER =
            Pattern.compile("\"profileId\"\\s*:\\s*\"([0-9a-fA-F-]{32,36})\"");

    private final String basis;

    private static final class Eintrag {
        final String url; // null = kein Umhang bekannt
        final long zeit;

        Eintrag(String url) {
            this.url = url;
            this.zeit = System.currentTimeMillis();
        }

        boolean frisch() {
            // A found cape stays fresh for 300000 ms and a missing one for 120000 ms, so new capes
            // are noticed sooner.
            return System.currentTimeMillis() - zeit < (url != null ? GEFUNDEN_MS : KEINER_MS);
        }
    }

    /**
     * speicher is the cache, unterwegs holds ids with a running background fetch, and gemeldet
     * holds ids already logged once.
     */
    private final Map<String, Eintrag> speicher = new ConcurrentHashMap<>();
    private final Map<String, Boolean> unterwegs = new ConcurrentHashMap<>();
    private final Map<String, Boolean> gemeldet = new ConcurrentHashMap<>();

    public Nachschlagen(String basis) {
        this.basis = basis.endsWith("/") ? basis.substring(0, basis.length() - 1) : basis;
    }

    /** @param wert die Texturen (Map oder Textur-Objekt) @param profil das Spielerprofil oder die Textur-Property */
    @Override
    public Object apply(Object wert, Object profil) {
        try {
            String id = spielerId(profil);
            if (id == null) return wert;
            String url = umhangUrl(id);
            if (url == null) return wert;
            Object neu = mitUmhang(wert, url, profil);
            // putIfAbsent returns null only for the first insertion, so each id is logged at most
            // once per instance.
            if (neu != wert && gemeldet.putIfAbsent(id, Boolean.TRUE) == null) {
                System.out.println("[ValsaTra] Umhang fuer " + id + " eingesetzt");
            }
            return neu;
        } catch (Throwable t) {
            // Any error, including a reflection failure inside mitUmhang, returns the textures
            // untouched.
            return wert;
        }
    }

    /** Liest die Spieler-ID aus einem GameProfile oder aus dem Base64-Wert einer Textur-Property. */
    private static String spielerId(Object profil) throws Exception {
        if (profil == null) return null;
        String klasse = profil.getClass().getName();

        if (klasse.endsWith("GameProfile")) {
            Object id = rufe(profil, "getId", "id");
            return id instanceof UUID ? hex((UUID) id) : null;
        }
        if (klasse.endsWith("Property")) {
            Object wert = rufe(profil, "getValue", "value");
            if (!(wert instanceof String)) return null;
            String json = new String(
                    Base64.getDecoder().decode(((String) wert).trim()), StandardCharsets.UTF_8);
            Matcher eintrag = ID_MUSTER.matcher(json);
            if (!eintrag.find()) return null;
            // Normalises to the same form as hex, so both profile kinds share one cache key per
            // player.
            return eintrag.group(1).replace("-", "").toLowerCase();
        }
        return null;
    }

    private static String hex(UUID id) {
        return id.toString().replace("-", "").toLowerCase();
    }

    private static Object rufe(Object ziel, String... namen) throws Exception {
        for (String name : namen) {
            try {
                // Only public no-argument methods are found; a NoSuchMethodException moves on to
                // the next name, while other exceptions propagate.
                return ziel.getClass().getMethod(name).invoke(ziel);
            } catch (NoSuchMethodException naechsterName) {
                // naechsten Methodennamen versuchen
            }
        }
        return null;
    }

    /** Laeuft der Aufruf auf dem Render-Faden? Dort darf nicht auf die Antwort gewartet werden. */
    private static boolean aufDemMalFaden() {
        String name = Thread.currentThread().getName();
        // Exact name comparison; any other thread name is treated as safe to block on the network.
        return name.equals("Render thread") || name.equals("Client thread") || name.equals("main");
    }

    private String umhangUrl(String id) {
        Eintrag treffer = speicher.get(id);
        if (treffer != null && treffer.frisch()) return treffer.url;

        // Abseits des Render-Fadens direkt abfragen.
        if (!aufDemMalFaden()) return hole(id);

        // Auf dem Render-Faden im Hintergrund holen und bis dahin den alten Eintrag liefern.
        // Der naechste Abruf desselben Spielers trifft dann den neuen Eintrag.
        if (unterwegs.putIfAbsent(id, Boolean.TRUE) == null) {
            // putIfAbsent makes the check and the claim one atomic step, so concurrent render
            // calls for the same id start only one fetch.
            Thread t = new Thread(() -> {
                try {
                    hole(id);
                } finally {
                    // Removal in finally lets a later stale lookup start a new fetch even if hole
                    // threw.
                    unterwegs.remove(id);
                }
            }, "ValsaTra-Umhang");
            t.setDaemon(true);
            t.start();
        }
        // Without a previous entry the render thread gets null, and the first render of a player
        // shows no cape.
        return treffer != null ? treffer.url : null;
    }

    private String hole(String id) {
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(basis + "/capes?uuids=" + id).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(3000);
            c.setRequestProperty("User-Agent", "ValsaTra-Umhang/1.0");
            c.setRequestProperty("Accept", "application/json");
            // Non-200 responses are cached as "no cape", so they are retried only after KEINER_MS.
            if (c.getResponseCode() != 200) {
                speicher.put(id, new Eintrag(null));
                return null;
            }
            String json;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream roh = new ByteArrayOutputStream();
                byte[] puffer = new byte[4096];
                // Each pass reads first and then checks the size. Once 16 chunks of 4096 bytes
                // have filled 65536 bytes, the next chunk is read but discarded and the loop ends.
                for (int n; (n = in.read(puffer)) > 0 && roh.size() < 65_536; ) {
                    roh.write(puffer, 0, n);
                }
                json = new String(roh.toByteArray(), StandardCharsets.UTF_8);
            }
            String url = null;
            Matcher treffer = URL_MUSTER.matcher(json);
            // The quoted id must appear somewhere in the body. The first "url" match is taken even
            // if it belongs to another entry.
            if (json.contains("\"" + id + "\"") && treffer.find()) {
                // JSON escapes forward slashes as \/; no other escape is undone.
                url = treffer.group(1).replace("\\/", "/");
                if (!url.startsWith("https://")) url = null; // nur https-Adressen annehmen
            }
            // Ohne Umhang wird erst nach der kurzen Frist erneut nachgefragt.
            speicher.put(id, new Eintrag(url));
            return url;
        } catch (Throwable t) {
            speicher.put(id, new Eintrag(null)); // nach KEINER_MS wird neu gefragt
            return null;
        }
    }

    /** Baut eine MinecraftProfileTexture ueber den angegebenen Klassenlader. */
    private static Object textur(ClassLoader loader, String url) throws Exception {
        Class<?> art = Class.forName(
                "com.mojang.authlib.minecraft.MinecraftProfileTexture", false, loader);
        Constructor<?> neu = art.getConstructor(String.class, Map.class);
        // A null metadata map is passed to the constructor.
        return neu.newInstance(url, null);
    }

    /** @param wert Map oder Textur-Objekt */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object mitUmhang(Object wert, String url, Object profil) throws Exception {
        // Uses the profile's class loader so the authlib classes resolve in the same loader as the
        // caller's objects.
        ClassLoader loader = profil.getClass().getClassLoader();
        if (wert instanceof Map) {
            Class typklasse = Class.forName(
                    "com.mojang.authlib.minecraft.MinecraftProfileTexture$Type", false, loader);
            // A new HashMap is filled, so the returned map differs from wert and apply sees a
            // change.
            Map<Object, Object> neu = new HashMap<>((Map) wert);
            neu.put(Enum.valueOf(typklasse, "CAPE"), textur(loader, url));
            return neu;
        }
        if (wert == null) return null;
        // Textur-Objekt mit einem Konstruktor fuer Skin, Umhang, Elytra und Signatur.
        Class<?> art = wert.getClass();
        Object skin = art.getMethod("skin").invoke(wert);
        Object elytra = art.getMethod("elytra").invoke(wert);
        Object signatur = art.getMethod("signatureState").invoke(wert);
        // Takes the first public four-parameter constructor and assumes the order skin, cape,
        // elytra, signature state. If none exists, wert is returned and apply logs nothing.
        for (Constructor<?> c : art.getConstructors()) {
            if (c.getParameterCount() == 4) {
                return c.newInstance(skin, textur(loader, url), elytra, signatur);
            }
        }
        return wert;
    }
}
