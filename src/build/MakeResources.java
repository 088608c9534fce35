import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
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
 * Builds the binary resources the MIDlet reads from the text sources in src/res.
 * Usage: java src/build/MakeResources.java src/res target/classes
 * Writes res/strings.pak, res/str_help.pak, res/str_tutorial.pak, res/const.dat, res/0, res/1,
 * res/imgGame.pak, res/imgMenu.pak, res/imgIntr.pak, res/svzn.pak, res/tutor.pak and sounds.pak
 * (the layouts GameResources, StringTable, Sprite, SoundManager/SoundPlayer and the board's tutorial
 * reader expect).
 */
public class MakeResources {
	static File src, out;

	public static void main(String[] args) throws Exception {
		src = new File(args[0]);
		out = new File(args[1]);
		new File(out, "res").mkdirs();
		strings("strings.txt", "res/strings.pak");
		strings("str_help.txt", "res/str_help.pak");
		strings("str_tutorial.txt", "res/str_tutorial.pak");
		constants();
		images();
		sounds();
		tutor();
	}

	static List<String> lines(String name) throws IOException {
		return Files.readAllLines(new File(src, name).toPath(), StandardCharsets.UTF_8);
	}

	static void write(String name, byte[] data) throws IOException {
		Files.write(new File(out, name).toPath(), data);
	}

	// strings.txt, str_help.txt (the board's tips), str_tutorial.txt (its tutorial pages):
	// "id<TAB>text" per line, \n for a line break; lines starting with # are comments.
	// The .pak: short count, short highest id, then count x (short id, UTF text). Ids not listed
	// read as the first entry.
	static void strings(String source, String target) throws IOException {
		List<Integer> ids = new ArrayList<>();
		List<String> texts = new ArrayList<>();
		int max = 0;
		for (String line : lines(source)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			int tab = line.indexOf('\t');
			int id = Integer.parseInt((tab < 0 ? line : line.substring(0, tab)).trim());
			ids.add(id);
			texts.add(tab < 0 ? "" : line.substring(tab + 1).replace("\\n", "\n"));
			max = Math.max(max, id);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(ids.size());
		data.writeShort(max);
		for (int i = 0; i < ids.size(); i++) {
			data.writeShort(ids.get(i));
			data.writeUTF(texts.get(i));
		}
		write(target, bytes.toByteArray());
	}

	// const.txt, then games.txt: "<type> <label> = <values> ;" with # comments; types ints, shorts,
	// bytes, intgrid, bytegrid (grid rows separated by ','). Each array is written as a BE32 count
	// and its elements last index first; a grid as a BE32 row count and its rows last row first,
	// each row a BE32 length and its elements reversed.
	static void constants() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (String name : new String[] { "const.txt", "games.txt" }) {
			if (!new File(src, name).exists()) {
				System.err.println("MakeResources: " + name + " missing, const.dat ends before its tables");
				continue;
			}
			StringBuilder text = new StringBuilder();
			for (String line : lines(name)) {
				int hash = line.indexOf('#');
				text.append(hash < 0 ? line : line.substring(0, hash)).append(' ');
			}
			for (String statement : text.toString().split(";")) {
				if (statement.isBlank()) continue;
				int eq = statement.indexOf('=');
				String type = statement.substring(0, eq).trim().split("\\s+")[0];
				String body = statement.substring(eq + 1);
				if (type.endsWith("grid")) {
					String[] rows = body.isBlank() ? new String[0] : body.split(",", -1);
					data.writeInt(rows.length);
					for (int r = rows.length - 1; r >= 0; r--)
						writeArray(data, type, numbers(rows[r]));
				} else {
					writeArray(data, type, numbers(body));
				}
			}
		}
		write("res/const.dat", bytes.toByteArray());
	}

	static int[] numbers(String s) {
		s = s.trim();
		return s.isEmpty() ? new int[0] : Arrays.stream(s.split("\\s+")).mapToInt(Integer::parseInt).toArray();
	}

	static void writeArray(DataOutputStream data, String type, int[] values) throws IOException {
		data.writeInt(values.length);
		for (int i = values.length - 1; i >= 0; i--) {
			if (type.startsWith("int")) data.writeInt(values[i]);
			else if (type.startsWith("short")) data.writeShort(values[i]);
			else if (type.startsWith("byte")) data.writeByte(values[i]);
			else throw new IOException("unknown type " + type);
		}
	}

	// images.txt: id kind frameWidth height columns style palette... (see that file). Ids 0 and 1
	// are loose files; 2-19, 20-34, 35-43 and 44-50 are packs: an LE16 offset table (entry i
	// counts from byte 2i+2) and then each image as an LE16 length and its Sprite record.
	static void images() throws IOException {
		byte[][] records = new byte[51][];
		for (String line : lines("images.txt")) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.trim().split("\\s+");
			records[Integer.parseInt(f[0])] = sprite(f);
		}
		write("res/0", records[0]);
		write("res/1", records[1]);
		pack("res/imgGame.pak", records, 2, 19);
		pack("res/imgMenu.pak", records, 20, 34);
		pack("res/imgIntr.pak", records, 35, 43);
		pack("res/svzn.pak", records, 44, 50);
	}

	static void pack(String name, byte[][] records, int first, int last) throws IOException {
		List<byte[]> list = new ArrayList<>();
		for (int i = first; i <= last; i++) {
			if (records[i] == null) throw new IOException("images.txt has no image " + i);
			list.add(records[i]);
		}
		write(name, table(list));
	}

	static byte[] table(List<byte[]> items) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int offset = 2 * items.size();
		for (int i = 0; i < items.size(); i++) {
			int rel = offset - (2 * i + 2);
			bytes.write(rel & 0xff);
			bytes.write(rel >> 8);
			offset += 2 + items.get(i).length;
		}
		for (byte[] item : items) {
			bytes.write(item.length & 0xff);
			bytes.write(item.length >> 8);
			bytes.writeBytes(item);
		}
		return bytes.toByteArray();
	}

	// One Sprite record: byte kind, byte columns; kind 0: BE16 length + PNG; kind 1: byte frames,
	// byte colours, the palettes, BE16 + IHDR chunk, BE16 + the chunks after PLTE.
	static byte[] sprite(String[] f) throws IOException {
		int kind = Integer.parseInt(f[1]), fw = Integer.parseInt(f[2]), h = Integer.parseInt(f[3]);
		int cols = Integer.parseInt(f[4]);
		String style = f[5];
		int frames = f.length - 6;
		int[][] palettes = new int[frames][];
		for (int i = 0; i < frames; i++)
			palettes[i] = Arrays.stream(f[6 + i].split("/")).mapToInt(c -> Integer.parseInt(c, 16)).toArray();
		int colours = palettes[0].length + 1;
		byte[] r = new byte[colours], g = new byte[colours], b = new byte[colours], a = new byte[colours];
		for (int i = 1; i < colours; i++) {
			r[i] = (byte) (palettes[0][i - 1] >> 16);
			g[i] = (byte) (palettes[0][i - 1] >> 8);
			b[i] = (byte) palettes[0][i - 1];
			a[i] = (byte) 255;
		}
		BufferedImage image = new BufferedImage(fw * cols, h, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, colours, r, g, b, a));
		for (int c = 0; c < cols; c++)
			paint(image, style, c, fw, h);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		byte[] p = png.toByteArray();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(kind);
		data.writeByte(cols);
		if (kind == 0) {
			data.writeShort(p.length);
			data.write(p);
		} else {
			// ImageIO writes IHDR (bytes 8-32), then PLTE, then the rest
			int plte = 33, afterPlte = plte + 12 + colours * 3;
			if (!new String(p, plte + 4, 4, StandardCharsets.ISO_8859_1).equals("PLTE"))
				throw new IOException("PLTE not after IHDR in image " + f[0]);
			data.writeByte(frames);
			data.writeByte(colours);
			for (int[] palette : palettes) {
				data.write(new byte[3]);
				for (int c : palette) {
					data.writeByte(c >> 16);
					data.writeByte(c >> 8);
					data.writeByte(c);
				}
			}
			data.writeShort(25);
			data.write(p, 8, 25);
			data.writeShort(p.length - afterPlte);
			data.write(p, afterPlte, p.length - afterPlte);
		}
		return bytes.toByteArray();
	}

	// Styles (palette index 0 is transparent, 1.. are the listed colours):
	// fill: colour 1; box: colour 1 with a colour-2 border; outline: a colour-1 border only;
	// halves: left half colour 1, right half colour 2; cols:F/B,F/B,...: fill F and border B per
	// column; frame: the strips and corners GameMenuScreen.drawFrame and drawPanel cut from image 38;
	// glyphs:T/C,...: text T (3x5 pixel letters, scaled to fit) in colour C (default 1) per column.
	static void paint(BufferedImage image, String style, int c, int fw, int h) {
		int x0 = c * fw;
		String[] parts = style.split(":");
		switch (parts[0]) {
		case "fill": rect(image, x0, 0, fw, h, 1); break;
		case "box": rect(image, x0, 0, fw, h, 2); rect(image, x0 + 1, 1, fw - 2, h - 2, 1); break;
		case "outline": border(image, x0, 0, fw, h, 1); break;
		case "halves": rect(image, x0, 0, fw / 2, h, 1); rect(image, x0 + fw / 2, 0, fw - fw / 2, h, 2); break;
		case "cols": {
			String[] cell = parts[1].split(",")[c].split("/");
			rect(image, x0, 0, fw, h, Integer.parseInt(cell[1]));
			rect(image, x0 + 1, 1, fw - 2, h - 2, Integer.parseInt(cell[0]));
			break;
		}
		case "frame":
			rect(image, x0, 0, 3, 7, 1);
			rect(image, x0, 7, 9, 3, 1); rect(image, x0, 7, 3, 9, 1);
			rect(image, x0 + fw - 9, 7, 9, 3, 1); rect(image, x0 + fw - 3, 7, 3, 9, 1);
			rect(image, x0, 22, 9, 3, 1); rect(image, x0, 16, 3, 9, 1);
			rect(image, x0 + fw - 9, 22, 9, 3, 1); rect(image, x0 + fw - 3, 16, 3, 9, 1);
			rect(image, x0, h - 3, fw, 3, 1);
			break;
		case "glyphs": {
			String[] cell = parts[1].split(",")[c].split("/");
			String text = cell[0];
			int colour = cell.length > 1 ? Integer.parseInt(cell[1]) : 1;
			int tw = text.length() * 4 - 1, scale = Math.max(1, Math.min(fw / (tw + 1), h / 6));
			int gx = x0 + (fw - tw * scale) / 2, gy = (h - 5 * scale) / 2;
			for (char ch : text.toCharArray()) {
				String rows = GLYPHS[GLYPH_CHARS.indexOf(ch)];
				for (int i = 0; i < 15; i++)
					if (rows.charAt(i) == '1') rect(image, gx + i % 3 * scale, gy + i / 3 * scale, scale, scale, colour);
				gx += 4 * scale;
			}
			break;
		}
		default: throw new IllegalArgumentException("unknown style " + style);
		}
	}

	static final String GLYPH_CHARS = "0123456789ABCDHJKOQS";
	static final String[] GLYPHS = {
		"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
		"111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111",
		"010101111101101", "110101110101110", "011100100100011", "110101101101110", "101101111101101",
		"001001001101010", "101101110101101", "010101101101010", "010101101110011", "011100010001110" };

	static void rect(BufferedImage image, int x, int y, int w, int h, int index) {
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				image.getRaster().setSample(i, j, 0, index);
	}

	static void border(BufferedImage image, int x, int y, int w, int h, int index) {
		rect(image, x, y, w, 1, index);
		rect(image, x, y + h - 1, w, 1, index);
		rect(image, x, y, 1, h, index);
		rect(image, x + w - 1, y, 1, h, index);
	}

	// sounds.txt: id, frequency in Hz, length in ms, loop length in ms. sounds.pak: byte count,
	// byte first id, then per sound byte id, BE16 size and SoundPlayer.loadSound's record: byte
	// type (0 = WAV), BE32 loop ms, boolean linked (false), then size - 6 bytes of WAV. SoundPlayer
	// files them in load order, so the ids must run 0, 1, 2, ...
	static void sounds() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		List<int[]> list = new ArrayList<>();
		for (String line : lines("sounds.txt")) {
			if (line.isBlank() || line.startsWith("#")) continue;
			list.add(Arrays.stream(line.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray());
		}
		data.writeByte(list.size());
		data.writeByte(list.get(0)[0]);
		for (int[] s : list) {
			byte[] wav = wav(s[1], s[2]);
			data.writeByte(s[0]);
			data.writeShort(wav.length + 6);
			data.writeByte(0);
			data.writeInt(s[3]);
			data.writeBoolean(false);
			data.write(wav);
		}
		write("sounds.pak", bytes.toByteArray());
	}

	// A square-wave tone, 8000 Hz mono 8-bit PCM, fading out over its length.
	static byte[] wav(int hz, int ms) throws IOException {
		int n = 8000 * ms / 1000;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBytes("RIFF");
		data.writeInt(Integer.reverseBytes(36 + n));
		data.writeBytes("WAVEfmt ");
		data.writeInt(Integer.reverseBytes(16));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeInt(Integer.reverseBytes(8000));
		data.writeInt(Integer.reverseBytes(8000));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeShort(Short.reverseBytes((short) 8));
		data.writeBytes("data");
		data.writeInt(Integer.reverseBytes(n));
		for (int i = 0; i < n; i++) {
			int amplitude = 48 * (n - i) / n;
			data.writeByte(128 + ((i * hz * 2 / 8000) % 2 == 0 ? amplitude : -amplitude));
		}
		return bytes.toByteArray();
	}

	// tutor.txt: "record <game>" starts a board position; each following line is one pile in the
	// game's pile order, cards bottom first: rank A 2-9 T J Q K and suit S H C D (card index
	// suit * 13 + rank - 1), upper case face up, lower case face down, '.' an empty slot, '-' alone
	// an empty pile. tutor.pak: an LE16 offset table, then each record as an LE16 length and the
	// bytes SolitaireEngine.loadState reads (per card index and face-up flag, 79 an empty slot,
	// 63 ends a pile).
	static void tutor() throws IOException {
		List<byte[]> records = new ArrayList<>();
		ByteArrayOutputStream record = null;
		for (String line : lines("tutor.txt")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("record")) {
				if (record != null) records.add(record.toByteArray());
				record = new ByteArrayOutputStream();
				continue;
			}
			for (String card : line.split("\\s+")) {
				if (card.equals("-")) break;
				if (card.equals(".")) {
					record.write(79);
					continue;
				}
				String upper = card.toUpperCase();
				int rank = "A23456789TJQK".indexOf(upper.charAt(0)) + 1;
				int suit = "SHCD".indexOf(upper.charAt(1));
				if (rank < 1 || suit < 0) throw new IOException("bad card " + card);
				record.write(suit * 13 + rank - 1);
				record.write(card.equals(upper) ? 1 : 0);
			}
			record.write(63);
		}
		if (record != null) records.add(record.toByteArray());
		write("res/tutor.pak", table(records));
	}
}
