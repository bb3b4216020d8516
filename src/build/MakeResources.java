/*
 * Build-time generator for the game's resources (run by Maven in generate-resources).
 * From the readable sources in the data folder it writes, into the output folder:
 *  - lang.dat from lang.txt: an int count, then one UTF string per line ("\n" is a line break);
 *  - the packs listed in packs.txt, each entry a blank flat-colour PNG placeholder of the given size,
 *    in the pack layout GameScreen.loadResourceIndex reads, and a silent MIDI file per "midi" name;
 *  - every other NAME.txt as the binary file NAME: tokens i8, i16, i32 and utf switch the type of
 *    the values that follow, N*V repeats V N times, # starts a comment.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakeResources {
    public static void main(String[] args) throws IOException {
        File in = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        for (File f : in.listFiles()) {
            String name = f.getName();
            if (name.equals("lang.txt")) writeLang(f, new File(out, "lang.dat"));
            else if (name.equals("packs.txt")) writePacks(f, out);
            else if (name.endsWith(".txt")) writeBinary(f, new File(out, name.substring(0, name.length() - 4)));
        }
    }

    static void writeLang(File src, File dst) throws IOException {
        List<String> lines = Files.readAllLines(src.toPath());
        DataOutputStream o = new DataOutputStream(new FileOutputStream(dst));
        o.writeInt(lines.size());
        for (String l : lines) o.writeUTF(l.replace("\\n", "\n"));
        o.close();
    }

    static void writePacks(File src, File out) throws IOException {
        Map<File, Map<String, byte[]>> packs = new LinkedHashMap<>();
        Map<String, byte[]> pack = null;
        for (String l : Files.readAllLines(src.toPath())) {
            String[] t = l.replaceAll("#.*", "").trim().split("\\s+");
            if (t[0].isEmpty()) continue;
            if (t[0].equals("pack")) {
                pack = new TreeMap<>();
                packs.put(new File(out, t[1]), pack);
            } else if (t[0].equals("midi")) {
                for (int i = 1; i < t.length; i++) Files.write(new File(out, t[i]).toPath(), silentMidi());
            } else {
                BufferedImage img = new BufferedImage(Integer.parseInt(t[1]), Integer.parseInt(t[2]), BufferedImage.TYPE_INT_RGB);
                int rgb = t.length > 3 ? Integer.parseInt(t[3], 16) : 0x808080;
                for (int y = 0; y < img.getHeight(); y++)
                    for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                pack.put(t[0], png.toByteArray());
            }
        }
        for (Map.Entry<File, Map<String, byte[]>> e : packs.entrySet()) writePack(e.getKey(), e.getValue());
    }

    // s16 header length, s16 count, count x (UTF name, s32 offset, s16 size), then the data.
    static void writePack(File f, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        int offset = 0;
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            t.writeUTF(e.getKey());
            t.writeInt(offset);
            t.writeShort(e.getValue().length);
            offset += e.getValue().length;
        }
        DataOutputStream o = new DataOutputStream(new FileOutputStream(f));
        o.writeShort(4 + table.size());
        o.writeShort(entries.size());
        o.write(table.toByteArray());
        for (byte[] data : entries.values()) o.write(data);
        o.close();
    }

    // One track holding a bar of silence, then the end-of-track event.
    static byte[] silentMidi() {
        return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0 };
    }

    static void writeBinary(File src, File dst) throws IOException {
        DataOutputStream o = new DataOutputStream(new FileOutputStream(dst));
        String type = "i8";
        for (String l : Files.readAllLines(src.toPath())) {
            for (String tok : l.replaceAll("#.*", "").trim().split("\\s+")) {
                if (tok.isEmpty()) continue;
                if (tok.matches("i8|i16|i32|utf")) { type = tok; continue; }
                if (type.equals("utf")) { o.writeUTF(tok); continue; }
                int star = tok.indexOf('*');
                int n = star < 0 ? 1 : Integer.parseInt(tok.substring(0, star));
                int v = Integer.parseInt(tok.substring(star + 1));
                for (int i = 0; i < n; i++) {
                    if (type.equals("i8")) o.writeByte(v);
                    else if (type.equals("i16")) o.writeShort(v);
                    else o.writeInt(v);
                }
            }
        }
        o.close();
    }
}
