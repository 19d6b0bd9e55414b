import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: writes each folder under a source root into one .pak in the format ResourcePack.load
 * reads. Arguments come in pairs: source root, output folder.
 *
 * A folder's entries, named after their files:
 * - .s and .r: text; written in UTF-8 behind one byte-order mark (decodeUtf8 drops the first
 *   character), lines ending in \r\n.
 * - .m: a map in text, written in the byte layout enterMap reads (see writeMap).
 * - images.txt: one line an image, "name frameWidth frameHeight colour...": a PNG of one flat
 *   frame a colour, side by side (the game cuts it row by row). Images come first in the index.
 * - anything else: copied as it is.
 */
public class PakBuilder {

    public static void main(String[] args) throws IOException {
        for (int a = 0; a + 1 < args.length; a += 2) {
            File[] packs = new File(args[a]).listFiles(File::isDirectory);
            if (packs == null) {
                continue;
            }
            new File(args[a + 1]).mkdirs();
            for (File pack : packs) {
                Files.write(new File(args[a + 1], pack.getName() + ".pak").toPath(), buildPack(pack));
            }
        }
    }

    static byte[] buildPack(File dir) throws IOException {
        List<String> names = new ArrayList<>();
        List<byte[]> entries = new ArrayList<>();
        File images = new File(dir, "images.txt");
        if (images.exists()) {
            for (String line : readLines(images)) {
                String[] p = line.split("\\s+");
                names.add(p[0]);
                entries.add(flatImage(Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                        Arrays.copyOfRange(p, 3, p.length)));
            }
        }
        File[] files = dir.listFiles(File::isFile);
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (name.equals("images.txt")) {
                continue;
            }
            names.add(name);
            if (name.endsWith(".s") || name.endsWith(".r")) {
                String text = "\uFEFF" + String.join("\r\n", readLines(f)) + "\r\n";
                entries.add(text.getBytes(StandardCharsets.UTF_8));
            } else if (name.endsWith(".m")) {
                entries.add(writeMap(readLines(f)));
            } else {
                entries.add(Files.readAllBytes(f.toPath()));
            }
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < names.size(); i++) {
            byte[] e = entries.get(i);
            if (e.length >= 32768) {
                throw new IOException(names.get(i) + ": entries stay under 32 KB");
            }
            new DataOutputStream(index).writeInt(e.length);
            index.write(names.get(i).getBytes(StandardCharsets.UTF_8));
            index.write(13);
            data.write(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(12 + index.size() + data.size());
        dos.writeInt(index.size());
        dos.writeInt(names.size());
        index.writeTo(dos);
        data.writeTo(dos);
        if (out.size() >= 32768) {
            throw new IOException(dir + ": packs stay under 32 KB");
        }
        return out.toByteArray();
    }

    /** Non-blank lines without "#" comments. */
    static List<String> readLines(File f) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    static byte[] flatImage(int w, int h, String[] colours) throws IOException {
        BufferedImage img = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_RGB);
        for (int c = 0; c < colours.length; c++) {
            int rgb = Integer.parseInt(colours[c], 16);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    img.setRGB(c * w + x, y, rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * First line "columns rows tileWidth tileHeight"; then one line a row, one cell a tile: "v" or
     * "v/u", layer 0 and layer 1 (tileset frame + 1, 0 none, negative blocks); then one line a
     * trigger, "trigger x y script.s".
     */
    static byte[] writeMap(List<String> lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] head = lines.get(0).split("\\s+");
        int cols = Integer.parseInt(head[0]);
        int rows = Integer.parseInt(head[1]);
        for (String h : head) {
            out.write(Integer.parseInt(h));
        }
        for (int r = 1; r <= rows; r++) {
            String[] cells = lines.get(r).split("\\s+");
            if (cells.length != cols) {
                throw new IOException("map row " + r + " has " + cells.length + " cells, not " + cols);
            }
            for (String cell : cells) {
                String[] layers = (cell + "/0").split("/");
                out.write(Integer.parseInt(layers[0]));
                out.write(Integer.parseInt(layers[1]));
            }
        }
        List<String> triggers = lines.subList(rows + 1, lines.size());
        out.write(triggers.size());
        for (String t : triggers) {
            String[] p = t.split("\\s+");
            int tile = Integer.parseInt(p[2]) * cols + Integer.parseInt(p[1]);
            out.write(tile >> 8);
            out.write(tile);
            out.write(p[3].length());
            out.write(p[3].getBytes(StandardCharsets.US_ASCII));
        }
        return out.toByteArray();
    }
}
