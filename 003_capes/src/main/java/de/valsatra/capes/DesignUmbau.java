/*
 * A class file transformer that adapts the loading screen, the loading logo, the title logo and
 * the GLFW window title and icon. It acts only on first class definitions and picks classes by a
 * raw byte search for texture path constants before parsing them with the tree API. Matching
 * instructions are replaced or new ones are inserted, and the class is written back; returning
 * null leaves a class unchanged. The loading screen class found first records its name in
 * ladeKlasse, and its inner classes loaded afterwards are patched using that name. Inserted code
 * fetches its replacement functions from the system properties that Design fills before this
 * transformer is registered.
 */
package de.valsatra.capes;

import de.valsatra.capes.asm.ClassReader;
import de.valsatra.capes.asm.ClassWriter;
import de.valsatra.capes.asm.Opcodes;
import de.valsatra.capes.asm.tree.AbstractInsnNode;
import de.valsatra.capes.asm.tree.ClassNode;
import de.valsatra.capes.asm.tree.InsnList;
import de.valsatra.capes.asm.tree.InsnNode;
import de.valsatra.capes.asm.tree.IntInsnNode;
import de.valsatra.capes.asm.tree.LdcInsnNode;
import de.valsatra.capes.asm.tree.MethodInsnNode;
import de.valsatra.capes.asm.tree.MethodNode;
import de.valsatra.capes.asm.tree.TypeInsnNode;
import de.valsatra.capes.asm.tree.VarInsnNode;

import java.lang.instrument.ClassFileTransformer;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

/**
 * Passt per Bytecode-Umbau Ladebildschirm, Ladelogo, Titel-Logo sowie Fenstertitel
 * und -symbol an das Spieldesign an. Die Klassen werden an Texturpfaden in ihren
 * Konstanten erkannt; die Ersatzwerte liefern die Funktionen aus den Systemeigenschaften.
 */
final class DesignUmbau implements ClassFileTransformer {

    /**
     * This prefix is shared by both loading logo file names, so a single byte search catches both
     * game versions before any parsing.
     */
    private static final byte[] MERKMAL = "textures/gui/title/mojang".getBytes(StandardCharsets.UTF_8);
    private static final String LOGO_NEU = "textures/gui/title/mojangstudios.png";
    private static final String LOGO_ALT = "textures/gui/title/mojang.png";
    private static final byte[] TITEL_MERKMAL = "textures/gui/title/minecraft.png".getBytes(StandardCharsets.UTF_8);

    /**
     * Volatile because classes can be loaded on several threads; written when the loading screen
     * is patched and read for every later class.
     */
    private volatile String ladeKlasse;
    private volatile boolean ladeAlt;

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> altesKlassenBild,
                            ProtectionDomain domain, byte[] bytes) {
        // A non-null old class means a redefinition or retransformation, which is left alone; only
        // first loads are patched.
        if (name == null || altesKlassenBild != null) {
            return null;
        }
        try {
            // GLFW is checked before the skip list because it lives under org/lwjgl/, which is
            // skipped below.
            if ("org/lwjgl/glfw/GLFW".equals(name)) {
                return glfw(bytes);
            }
            if (name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                    || name.startsWith("de/valsatra/") || name.startsWith("org/lwjgl/")) {
                return null;
            }
            // Innere Klassen des Ladebildschirms lesen das Ladelogo ein
            String ladeName = ladeKlasse;
            // Matches only inner classes loaded after the loading screen class was recorded; any
            // loaded before then stay unchanged.
            if (ladeName != null && name.startsWith(ladeName + "$")) {
                return logoStrom(bytes, ladeAlt);
            }
            // The raw byte search avoids parsing every class; for ASCII text the constant pool
            // encoding matches these UTF-8 bytes.
            if (enthaelt(bytes, MERKMAL)) {
                return ladeBildschirm(name, bytes);
            }
            if (!enthaelt(bytes, TITEL_MERKMAL)) {
                return null;
            }
            return titelLogo(name, bytes);
        } catch (Throwable t) {
            System.out.println("[ValsaTra] Spieldesign: " + name + " nicht angepasst: " + t);
            return null;
        }
    }

    private byte[] ladeBildschirm(String name, byte[] bytes) {
        ClassNode knoten = lies(bytes);
        boolean neu = hatText(knoten, LOGO_NEU);
        boolean alt = hatText(knoten, LOGO_ALT);
        if (!neu && !alt) {
            return null;
        }
        this.ladeKlasse = name;
        // The old layout is chosen only when the old logo path is present and the new one absent;
        // a class holding both takes the newer branch.
        this.ladeAlt = alt && !neu;

        // Zielfarben: Hintergrund (RGB) und Balken (RGB)
        int hintergrundRot = 0x0A, hintergrundGruen = 0x0E, hintergrundBlau = 0x1A;
        // These split Design.HINTERGRUND (0x0A0E1A) and Design.BALKEN (0x4FD2FF) into single
        // channels for the per-channel patterns below.
        int balkenRot = 0x4F, balkenGruen = 0xD2, balkenBlau = 0xFF;
        int n = 0, nBalken = 0, nFit = 0, nLogo = 0;
        for (MethodNode methode : knoten.methods) {
            List<AbstractInsnNode> befehle = befehle(methode);
            // Each replacement is written to both the method and the snapshot list, so later
            // checks see the new nodes rather than detached ones.
            for (int i = 0; i < befehle.size(); i++) {
                if (ladeAlt) {
                    // 1.14/1.15: weißer Hintergrund, deckende Füllfarbe und Balkenfarbe als Float-Werte
                    AbstractInsnNode befehl = befehle.get(i);
                    if (befehl instanceof LdcInsnNode
                            && Integer.valueOf(0xFFFFFF).equals(((LdcInsnNode) befehl).cst)) {
                        methode.instructions.set(befehl, ersatz(Design.HINTERGRUND, befehle, i));
                        n++;
                    }
                    // Pattern: 0, 0, two loaded ints and -1 passed to a five-int void call; only
                    // the -1 colour is replaced, with 0xFF0A0E1A.
                    if (i + 5 < befehle.size()
                            && befehl.getOpcode() == Opcodes.ICONST_0
                            && befehle.get(i + 1).getOpcode() == Opcodes.ICONST_0
                            && befehle.get(i + 2).getOpcode() == Opcodes.ILOAD
                            && befehle.get(i + 3).getOpcode() == Opcodes.ILOAD
                            && befehle.get(i + 4).getOpcode() == Opcodes.ICONST_M1
                            && aufruf(befehle.get(i + 5), "(IIIII)V")) {
                        // Hintergrundfarbe mit vollem Alpha
                        setze(methode, befehle, i + 4, 0xFF000000 | Design.HINTERGRUND);
                        n++;
                    }
                    if (befehl instanceof LdcInsnNode && ((LdcInsnNode) befehl).cst instanceof Float) {
                        float f = (Float) ((LdcInsnNode) befehl).cst;
                        // Float channels 226, 40 and 55 map to the bar's red, green and blue; any
                        // other float yields -1 and stays as it is. Each replaced channel counts
                        // once.
                        float ersatz = f == 226f ? balkenRot : f == 40f ? balkenGruen : f == 55f ? balkenBlau : -1f;
                        if (ersatz >= 0f) {
                            LdcInsnNode ldc = new LdcInsnNode(ersatz);
                            methode.instructions.set(befehl, ldc);
                            befehle.set(i, ldc);
                            nBalken++;
                        }
                    }
                    // Skips the newer patterns so old-layout classes are never matched against
                    // them.
                    continue;
                }
                // ab 1.16: Hintergrundfarbe (Alpha 255, RGB 239/50/61)
                if (i + 4 < befehle.size()
                        && wert(befehle.get(i)) == 0xFF
                        && wert(befehle.get(i + 1)) == 0xEF
                        && wert(befehle.get(i + 2)) == 0x32
                        && wert(befehle.get(i + 3)) == 0x3D
                        && aufruf(befehle.get(i + 4), "(IIII)I")) {
                    setze(methode, befehle, i + 1, hintergrundRot);
                    setze(methode, befehle, i + 2, hintergrundGruen);
                    setze(methode, befehle, i + 3, hintergrundBlau);
                    n++;
                }
                // Balkenfarbe: weiß mit variablem Alpha
                if (i + 4 < befehle.size()
                        && befehle.get(i).getOpcode() == Opcodes.ILOAD
                        && wert(befehle.get(i + 1)) == 0xFF
                        && wert(befehle.get(i + 2)) == 0xFF
                        && wert(befehle.get(i + 3)) == 0xFF
                        && aufruf(befehle.get(i + 4), "(IIII)I")) {
                    setze(methode, befehle, i + 1, balkenRot);
                    setze(methode, befehle, i + 2, balkenGruen);
                    setze(methode, befehle, i + 3, balkenBlau);
                    nBalken++;
                }
                // Seitenverhältnisse des Logos auf ein Vollbild im Format 16:9 umstellen
                AbstractInsnNode befehl = befehle.get(i);
                if (befehl instanceof LdcInsnNode
                        && ((LdcInsnNode) befehl).cst instanceof Double) {
                    double f = (Double) ((LdcInsnNode) befehl).cst;
                    // 0.75 becomes 0.5625 (9/16), 0.25 becomes 1.0 and 4.0 becomes 16/9. Every
                    // double constant with these values in the class is replaced, wherever it
                    // appears.
                    double ersatz = f == 0.75 ? 0.5625 : f == 0.25 ? 1.0 : f == 4.0 ? 1.777777777777777777 : -1.0;
                    if (ersatz > 0.0) {
                        LdcInsnNode ldc = new LdcInsnNode(ersatz);
                        methode.instructions.set(befehl, ldc);
                        befehle.set(i, ldc);
                        nLogo++;
                    }
                }
                // Calls on the class's own methods whose descriptor ends in four ints and a float
                // get the bar shortening inserted before them, while their arguments are already
                // on the stack.
                if (befehl instanceof MethodInsnNode
                        && ((MethodInsnNode) befehl).owner.equals(name)
                        && ((MethodInsnNode) befehl).desc.endsWith("IIIIF)V")) {
                    methode.instructions.insertBefore(befehl, balkenKuerzen(methode));
                    nFit++;
                }
            }
        }
        System.out.println("[ValsaTra] Ladebildschirm angepasst (" + (ladeAlt ? "1.14/1.15" : "ab 1.16")
                + ", Hintergrund " + n + ", Balken " + nBalken + ", Vollbild " + nLogo
                + ", Balkenbreite " + nFit + ")");
        // Written back even when all counters are zero, because the class already matched a logo
        // path.
        return schreibe(knoten);
    }

    // Kürzt den Balken vor dem Zeichenaufruf (links, oben, rechts, unten, Alpha) mittig auf 56 % seiner Breite
    private static InsnList balkenKuerzen(MethodNode methode) {
        // Seven new local slots are appended after the existing ones: six ints and one float, each
        // taking a single slot.
        int o = methode.maxLocals;
        methode.maxLocals += 7;
        int links = o, oben = o + 1, rechts = o + 2, unten = o + 3, alpha = o + 4,
                mitte = o + 5, halb = o + 6;
        InsnList l = new InsnList();
        // Values are stored in reverse push order, so alpha, pushed last, is taken off the stack
        // first.
        l.add(new VarInsnNode(Opcodes.FSTORE, alpha));
        l.add(new VarInsnNode(Opcodes.ISTORE, unten));
        l.add(new VarInsnNode(Opcodes.ISTORE, rechts));
        l.add(new VarInsnNode(Opcodes.ISTORE, oben));
        l.add(new VarInsnNode(Opcodes.ISTORE, links));
        // mitte = (links + rechts) / 2
        l.add(new VarInsnNode(Opcodes.ILOAD, links));
        l.add(new VarInsnNode(Opcodes.ILOAD, rechts));
        l.add(new InsnNode(Opcodes.IADD));
        l.add(new InsnNode(Opcodes.ICONST_2));
        // Integer division truncates; for links 100 and rechts 300 the result is mitte 200.
        l.add(new InsnNode(Opcodes.IDIV));
        l.add(new VarInsnNode(Opcodes.ISTORE, mitte));
        // halb = (int) ((rechts - links) * 0.28F)
        l.add(new VarInsnNode(Opcodes.ILOAD, rechts));
        l.add(new VarInsnNode(Opcodes.ILOAD, links));
        l.add(new InsnNode(Opcodes.ISUB));
        l.add(new InsnNode(Opcodes.I2F));
        // 0.56 / 2 = 0.28. With a width of 200, halb is 56, and the bar runs from 144 to 256, i.e.
        // 112 wide, which is 56 % of 200.
        l.add(new LdcInsnNode(Design.BALKEN_ANTEIL / 2));
        l.add(new InsnNode(Opcodes.FMUL));
        l.add(new InsnNode(Opcodes.F2I));
        l.add(new VarInsnNode(Opcodes.ISTORE, halb));
        // mitte - halb, oben, mitte + halb, unten, alpha
        l.add(new VarInsnNode(Opcodes.ILOAD, mitte));
        l.add(new VarInsnNode(Opcodes.ILOAD, halb));
        l.add(new InsnNode(Opcodes.ISUB));
        l.add(new VarInsnNode(Opcodes.ILOAD, oben));
        l.add(new VarInsnNode(Opcodes.ILOAD, mitte));
        l.add(new VarInsnNode(Opcodes.ILOAD, halb));
        l.add(new InsnNode(Opcodes.IADD));
        l.add(new VarInsnNode(Opcodes.ILOAD, unten));
        l.add(new VarInsnNode(Opcodes.FLOAD, alpha));
        // Leaves exactly the five arguments in their original order, so the following call
        // consumes them unchanged; anything below them on the stack is untouched.
        return l;
    }

    /** Vergrößert die Höhe des Minecraft-Titel-Logos von 44 auf 64 Pixel. */
    private byte[] titelLogo(String name, byte[] bytes) {
        ClassNode knoten = lies(bytes);
        int n = 0;
        for (MethodNode methode : knoten.methods) {
            List<AbstractInsnNode> befehle = befehle(methode);
            // The bound guarantees that four values and the instruction after them exist.
            for (int i = 0; i + 4 < befehle.size(); i++) {
                int erster = wert(befehle.get(i));
                int zweiter = wert(befehle.get(i + 1));
                int dritter = wert(befehle.get(i + 2));
                int vierter = wert(befehle.get(i + 3));
                boolean aufrufFolgt = befehle.get(i + 4) instanceof MethodInsnNode;
                // (0, 0, 155, 44) before a call gets height 64. (0, 45, 155, 44) before a call
                // also moves 45 to 65. (256, 44, 256, 64) needs no following call and gets its 44
                // set to 64.
                if (erster == 0 && zweiter == 0 && dritter == 155 && vierter == 44 && aufrufFolgt) {
                    setze(methode, befehle, i + 3, 64);
                    n++;
                } else if (erster == 0 && zweiter == 45 && dritter == 155 && vierter == 44 && aufrufFolgt) {
                    setze(methode, befehle, i + 1, 65);
                    setze(methode, befehle, i + 3, 64);
                    n++;
                } else if (erster == 256 && zweiter == 44 && dritter == 256 && vierter == 64) {
                    setze(methode, befehle, i + 1, 64);
                    n++;
                }
            }
        }
        // With no match the class is left unchanged rather than rewritten.
        if (n == 0) {
            return null;
        }
        System.out.println("[ValsaTra] Titel-Logo vergroessert (" + n + ")");
        return schreibe(knoten);
    }

    /** Leitet den Bildstrom des Ladelogos vor dem Einlesen durch die Logo-Funktion um. */
    private byte[] logoStrom(byte[] bytes, boolean alt) {
        ClassNode knoten = lies(bytes);
        int n = 0;
        for (MethodNode methode : knoten.methods) {
            for (AbstractInsnNode befehl : befehle(methode)) {
                if (befehl.getOpcode() != Opcodes.INVOKESTATIC) {
                    continue;
                }
                MethodInsnNode aufruf = (MethodInsnNode) befehl;
                // Only static calls that take a single InputStream and return an object, on owners
                // outside java/, are redirected.
                if (aufruf.desc.startsWith("(Ljava/io/InputStream;)L") && !aufruf.owner.startsWith("java/")) {
                    InsnList l = new InsnList();
                    holeFunktion(l, alt ? Design.LOGO_ALT : Design.LOGO);
                    // Stack before: stream. After pushing the function: stream, function. After
                    // the swap: function, stream, which is the order apply needs. The function
                    // returns the logo file's stream, or the original stream if the file cannot be
                    // read.
                    l.add(new InsnNode(Opcodes.SWAP));
                    l.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/function/Function", "apply",
                            "(Ljava/lang/Object;)Ljava/lang/Object;", true));
                    l.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/io/InputStream"));
                    methode.instructions.insertBefore(befehl, l);
                    n++;
                }
            }
        }
        if (n == 0) {
            return null;
        }
        System.out.println("[ValsaTra] Ladelogo ersetzt");
        return schreibe(knoten);
    }

    /** Leitet Fenstertitel und -symbol in den GLFW-Methoden durch die Funktionen aus den Systemeigenschaften. */
    private byte[] glfw(byte[] bytes) {
        ClassNode knoten = lies(bytes);
        int n = 0;
        for (MethodNode methode : knoten.methods) {
            String property = null;
            String typ = null;
            // Name and descriptor must both match, so overloads with other descriptors are left
            // alone.
            if ("glfwCreateWindow".equals(methode.name) && "(IILjava/lang/CharSequence;JJ)J".equals(methode.desc)) {
                property = Design.TITEL;
                typ = "java/lang/CharSequence";
            } else if ("glfwSetWindowTitle".equals(methode.name) && "(JLjava/lang/CharSequence;)V".equals(methode.desc)) {
                property = Design.TITEL;
                typ = "java/lang/CharSequence";
            } else if ("glfwSetWindowIcon".equals(methode.name)
                    && "(JLorg/lwjgl/glfw/GLFWImage$Buffer;)V".equals(methode.desc)) {
                property = Design.ICON;
                typ = "org/lwjgl/glfw/GLFWImage$Buffer";
            }
            if (property == null) {
                continue;
            }
            InsnList l = new InsnList();
            holeFunktion(l, property);
            l.add(new VarInsnNode(Opcodes.ALOAD, 2)); // Titel bzw. Bildpuffer liegt bei allen drei Methoden in Slot 2
            l.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/function/Function", "apply",
                    "(Ljava/lang/Object;)Ljava/lang/Object;", true));
            l.add(new TypeInsnNode(Opcodes.CHECKCAST, typ));
            l.add(new VarInsnNode(Opcodes.ASTORE, 2));
            // Inserted at the very start of the method, so the argument is replaced before any
            // original code reads it; the title function returns either the same object or a
            // String, both of which pass the CharSequence cast.
            methode.instructions.insert(l);
            n++;
        }
        if (n == 0) {
            return null;
        }
        System.out.println("[ValsaTra] Fenstertitel und -symbol vorbereitet (" + n + ")");
        return schreibe(knoten);
    }

    /**
     * Leaves the Function on the stack. It relies on Design having stored it under the property
     * name before the patched code runs.
     */
    static void holeFunktion(InsnList l, String property) {
        l.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/System", "getProperties",
                "()Ljava/util/Properties;", false));
        l.add(new LdcInsnNode(property));
        l.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/util/Properties", "get",
                "(Ljava/lang/Object;)Ljava/lang/Object;", false));
        l.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/util/function/Function"));
    }

    static ClassNode lies(byte[] bytes) {
        ClassNode knoten = new ClassNode();
        // Flag 0 keeps the existing frames and debug information as they were read.
        new ClassReader(bytes).accept(knoten, 0);
        return knoten;
    }

    static byte[] schreibe(ClassNode knoten) {
        // Only max stack and locals are recomputed, not stack map frames. The design code inserts
        // no branches; ModsUmbau's branch brings its own frame.
        ClassWriter schreiber = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        knoten.accept(schreiber);
        return schreiber.toByteArray();
    }

    private static List<AbstractInsnNode> befehle(MethodNode methode) {
        List<AbstractInsnNode> liste = new ArrayList<>();
        // Labels, line numbers and frames have negative opcodes and are skipped, so patterns match
        // across consecutive real instructions only.
        for (AbstractInsnNode b = methode.instructions.getFirst(); b != null; b = b.getNext()) {
            if (b.getOpcode() >= 0) {
                liste.add(b);
            }
        }
        return liste;
    }

    private static boolean hatText(ClassNode knoten, String text) {
        for (MethodNode methode : knoten.methods) {
            for (AbstractInsnNode befehl : befehle(methode)) {
                if (befehl instanceof LdcInsnNode && text.equals(((LdcInsnNode) befehl).cst)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int wert(AbstractInsnNode befehl) {
        int opcode = befehl.getOpcode();
        // ICONST_M1 through ICONST_5 are consecutive opcodes, so subtracting ICONST_0 yields -1 to
        // 5.
        if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5) {
            return opcode - Opcodes.ICONST_0;
        }
        if (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH) {
            return ((IntInsnNode) befehl).operand;
        }
        if (befehl instanceof LdcInsnNode && ((LdcInsnNode) befehl).cst instanceof Integer) {
            return (Integer) ((LdcInsnNode) befehl).cst;
        }
        // A sentinel that no pattern compares against, so non-constant instructions never match.
        return Integer.MIN_VALUE;
    }

    private static boolean aufruf(AbstractInsnNode befehl, String desc) {
        // The cast is reached only after the opcode check has confirmed a method call.
        return (befehl.getOpcode() == Opcodes.INVOKESTATIC || befehl.getOpcode() == Opcodes.INVOKEVIRTUAL)
                && desc.equals(((MethodInsnNode) befehl).desc);
    }

    private static void setze(MethodNode methode, List<AbstractInsnNode> befehle, int i, int wert) {
        methode.instructions.set(befehle.get(i), ersatz(wert, befehle, i));
    }

    private static AbstractInsnNode ersatz(int wert, List<AbstractInsnNode> befehle, int i) {
        // Values in the short range use SIPUSH, and larger ones go to the constant pool. For
        // example, 64 becomes SIPUSH 64, while 0xFF0A0E1A becomes LDC.
        AbstractInsnNode neu = wert >= Short.MIN_VALUE && wert <= Short.MAX_VALUE
                ? new IntInsnNode(Opcodes.SIPUSH, wert) : new LdcInsnNode(wert);
        befehle.set(i, neu);
        return neu;
    }

    static boolean enthaelt(byte[] bytes, byte[] muster) {
        // When the array is shorter than the pattern, z is negative and the loop never runs, so
        // the result is false.
        for (int i = 0, z = bytes.length - muster.length; i <= z; i++) {
            int k = 0;
            while (k < muster.length && bytes[i + k] == muster[k]) {
                k++;
            }
            if (k == muster.length) {
                return true;
            }
        }
        return false;
    }
}
