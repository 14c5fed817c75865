/*
 * Stand-in for the ID-card printer, a device these machines lack: a plain Java model of the
 * printer that answers the frames the app and pointmanlib send, from the state it keeps (card and
 * its position, ribbon, settings, print jobs, magnetic tracks, IC and RF chips, firmware upload).
 * It serves TCP on 127.0.0.1:9200 and discovery on UDP 127.0.0.1:5034 (main, or serve()), and
 * UsbLink attaches it as the USB printer under Robolectric.
 *
 * Request: ESC, class byte, three letters, 4-byte big-endian length, payload, CR.
 * Reply: ESC, class byte, the same letters, status (10 00 OK, else 00 and an error code),
 * 4-byte big-endian length, payload, CR.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CardPrinter {

    // Error codes, as PrinterErrorMessage names them.
    static final int RIBBON_ERROR = 14, MEDIA_ERROR = 15, CMD_ERROR = 20, INVALID_PARA = 21,
            IC_CONTACT_ERROR = 23, ENCODE_ERROR = 24, IC_TIMEOUT = 30, RF_TIMEOUT = 31, RIB_END = 36,
            INCORRECT_ERROR = 42;

    // Card positions, as CFS reports them.
    static final int POS_NONE = 0, POS_STACKER = 2, POS_INSIDE = 16, POS_IC_CONTACT = 144;

    public enum RfChip { MIFARE_CLASSIC, ULTRALIGHT_C }

    private static final int CARD_W = 1013, CARD_H = 643;
    private static final String[] PLANES = { "front_color", "front_black", "front_all", "back_color",
            "back_black", "back_all", "front_overlay", "back_overlay" };

    private final SecureRandom random = new SecureRandom();

    // Identity
    private final String serial;
    private final byte[] gvt;
    private final String lurName;
    private final byte[] mac;
    private final File outputDir;

    // Ribbon and counters
    private boolean ribbonMono;
    private int ribbonType;
    private int ribbonCount;
    private int printedCards;
    private int cleanings;
    private int whiteSensor = 500, blueSensor = 800;
    private final Map<Integer, Integer> settings = new HashMap<>();
    private final java.util.Set<Integer> lockedSettings = new java.util.HashSet<>();
    private final Map<String, Integer> received = new HashMap<>();

    // The card in the printer (null when none) and where it is
    private Card card;
    private int position = POS_NONE;
    private boolean atContactless;
    private RfChip nextChip = RfChip.MIFARE_CLASSIC;
    private final Chip samChip = new Chip(null);
    private final Map<Integer, byte[]> readerKeys = new HashMap<>();

    // Print jobs
    private int lastJob;
    private int jobStep = -1;          // -1 idle; 0 waiting, 1 printing, 2 done
    private int jobError;
    private int failNextJobWith;

    // Firmware upload
    private byte[] firmware;
    private int fwPhase, fwPercent;

    private final List<java.io.Closeable> sockets = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * serial: 10 ASCII characters; version: 4 hex digits (e.g. "0449"); cpuMode: 0x20 old, 0x21
     * new CPU; model: 0x20 N20, 0x50 N50; lurName: e.g. "N50T"; ribbonType: CRS type byte.
     */
    public CardPrinter(String serial, String version, int cpuMode, int model, String lurName,
                       int ribbonType, boolean ribbonMono, int ribbonCount, File outputDir) {
        this.serial = serial;
        int v = Integer.parseInt(version, 16);
        this.gvt = new byte[] { 0x00, 0x01, (byte) (v >> 8), (byte) v, (byte) cpuMode, 0x00, 0x00, (byte) model };
        this.lurName = lurName;
        this.mac = new byte[] { 0x00, 0x1A, 0x4B, (byte) random.nextInt(256), (byte) random.nextInt(256), (byte) random.nextInt(256) };
        this.ribbonType = ribbonType;
        this.ribbonMono = ribbonMono;
        this.ribbonCount = ribbonCount;
        this.outputDir = outputDir;
        settings.put(0x0a, 2800);                                 // TPH
        for (int s = 0x0F; s <= 0x14; s++) settings.put(s, 5);    // YMCKO intensities
        settings.put(0x13, 15);                                   // mono black
    }

    /** A printer with an N50's identity and a YMCKO ribbon. */
    public static CardPrinter standard(File outputDir) {
        return new CardPrinter("5012345678", "0449", 0x21, 0x50, "N50T", 0x31, false, 1000, outputDir);
    }

    public static void main(String[] args) throws Exception {
        File out = new File(args.length > 0 ? args[0] : "target/printed");
        CardPrinter printer = standard(out);
        printer.serve();
        System.out.println("Printer stand-in on 127.0.0.1:9200 (TCP) and 127.0.0.1:5034 (UDP discovery); output in " + out);
        Thread.currentThread().join();
    }

    // ---- What tests and the start command set or read --------------------------------------

    public synchronized void setRibbon(int type, boolean mono, int count) {
        ribbonType = type; ribbonMono = mono; ribbonCount = count;
    }
    public synchronized int ribbonCount() { return ribbonCount; }
    public synchronized void failNextJobWith(int errorCode) { failNextJobWith = errorCode; }
    /** A locked setting refuses SCV with PRINTER_LOCKED (43). */
    public synchronized void lockSetting(int code) { lockedSettings.add(code); }
    /** How many frames of the command (e.g. "GPS") the printer has answered. */
    public synchronized int count(String command) { return received.getOrDefault(command, 0); }
    public synchronized void setNextRfChip(RfChip chip) { nextChip = chip; }
    public synchronized int cardPosition() { return position; }
    public synchronized int setting(int code) { return settings.getOrDefault(code, 0); }
    public synchronized int[] ribbonSensor() { return new int[] { whiteSensor, blueSensor }; }
    public synchronized int lastJob() { return lastJob; }
    public synchronized int cleanings() { return cleanings; }
    public synchronized byte[] firmware() { return firmware; }

    // ---- Transports ------------------------------------------------------------------------

    /** Serves TCP 127.0.0.1:9200 and UDP discovery on 127.0.0.1:5034 until close(). */
    public void serve() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket server = new ServerSocket(9200, 50, loopback);
        DatagramSocket discovery = new DatagramSocket(5034, loopback);
        sockets.add(server);
        sockets.add(discovery);
        start(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    start(() -> serveConnection(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        start(() -> {
            byte[] buf = new byte[1024];
            while (!discovery.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buf, buf.length);
                    discovery.receive(request);
                    if (request.getLength() == 62 && buf[0] == 0x0e && buf[1] == (byte) 0x9e
                            && new String(buf, 2, 4, "US-ASCII").equals("FIND")) {
                        byte[] reply = new byte[62];
                        byte[] head = { 0x0e, (byte) 0x9e, 'I', 'M', 'I', 'N', 0x40, (byte) 0x8a, (byte) 0x9a };
                        System.arraycopy(head, 0, reply, 0, head.length);
                        System.arraycopy(loopback.getAddress(), 0, reply, 12, 4);
                        System.arraycopy(mac, 0, reply, 16, 6);
                        discovery.send(new DatagramPacket(reply, reply.length, request.getAddress(), request.getPort()));
                    }
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    public void close() {
        for (java.io.Closeable c : sockets) {
            try { c.close(); } catch (IOException ignored) {}
        }
        sockets.clear();
    }

    private void start(Runnable r) {
        Thread t = new Thread(r, "printer-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void serveConnection(Socket socket) {
        sockets.add(socket);
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                out.write(answer(readFrame(in)));
                out.flush();
            }
        } catch (IOException closed) {
            // the app closes its socket after each exchange
        } finally {
            sockets.remove(socket);
        }
    }

    /** Reads one request frame: ESC, class, letters, length, payload, end byte. */
    static byte[] readFrame(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int b;
        while ((b = in.read()) != 0x1B) {
            if (b < 0) throw new EOFException();
        }
        byte[] head = new byte[9];
        head[0] = 0x1B;
        in.readFully(head, 1, 8);
        int length = ByteBuffer.wrap(head, 5, 4).getInt();
        byte[] frame = Arrays.copyOf(head, 9 + length + 1);
        in.readFully(frame, 9, length + 1);
        return frame;
    }

    /** Assembles frames from a byte stream that arrives in pieces, as USB transfers bring it. */
    static class FrameAssembler {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        /** Adds bytes; returns every complete frame they finish. */
        List<byte[]> add(byte[] data) {
            pending.write(data, 0, data.length);
            List<byte[]> frames = new ArrayList<>();
            byte[] buf = pending.toByteArray();
            int start = 0;
            while (true) {
                while (start < buf.length && buf[start] != 0x1B) start++;
                if (buf.length - start < 9) break;
                int total = 9 + ByteBuffer.wrap(buf, start + 5, 4).getInt() + 1;
                if (buf.length - start < total) break;
                frames.add(Arrays.copyOfRange(buf, start, start + total));
                start += total;
            }
            pending.reset();
            pending.write(buf, start, buf.length - start);
            return frames;
        }
    }

    // ---- Frames ----------------------------------------------------------------------------

    /** Answers one request frame with its reply frame. */
    public synchronized byte[] answer(byte[] frame) {
        String command = new String(frame, 2, 3, java.nio.charset.StandardCharsets.US_ASCII);
        byte[] payload = Arrays.copyOfRange(frame, 9, frame.length - 1);
        received.merge(command, 1, Integer::sum);
        Reply reply;
        try {
            reply = dispatch(command, payload);
        } catch (RuntimeException malformed) {
            reply = Reply.error(INVALID_PARA);
        }
        ByteBuffer out = ByteBuffer.allocate(12 + reply.payload.length);
        out.put((byte) 0x1B).put(frame[1]).put(frame, 2, 3);
        out.put(reply.status).putInt(reply.payload.length).put(reply.payload).put((byte) 0x0D);
        return out.array();
    }

    private static final class Reply {
        final byte[] status;
        final byte[] payload;
        private Reply(byte[] status, byte[] payload) { this.status = status; this.payload = payload; }
        static Reply ok(byte... payload) { return new Reply(new byte[] { 0x10, 0x00 }, payload); }
        static Reply error(int code) { return new Reply(new byte[] { 0x00, (byte) code }, new byte[0]); }
    }

    private Reply dispatch(String command, byte[] p) {
        switch (command) {
            case "GPS": return Reply.ok(serial.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            case "GVT": return Reply.ok(gvt.clone());
            case "LUR": return Reply.ok(lurName.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            case "GMA": return Reply.ok(mac.clone());
            case "CRS": return Reply.ok((byte) (ribbonMono ? 0x34 : 0x30), (byte) ribbonType, (byte) 0x00,
                    (byte) (ribbonCount >> 8), (byte) ribbonCount);
            case "CRC": return Reply.ok((byte) (ribbonCount >> 8), (byte) ribbonCount);
            case "GPC": return Reply.ok(ByteBuffer.allocate(5).put((byte) 0).putInt(printedCards).array());
            case "CSS": return Reply.ok((byte) (jobStep == 0 || jobStep == 1 ? 1 : 0));
            case "CFS": return Reply.ok((byte) position);
            case "SCF": return Reply.ok();
            case "GCV": return Reply.ok(p[0], (byte) (setting(p[0] & 0xFF) >> 8), (byte) setting(p[0] & 0xFF));
            case "SCV":
                if (lockedSettings.contains(p[0] & 0xFF)) return Reply.error(43);
                settings.put(p[0] & 0xFF, ByteBuffer.wrap(p, 1, 4).getInt());
                return Reply.ok();
            case "GRS": return Reply.ok((byte) (whiteSensor >> 8), (byte) whiteSensor, (byte) (blueSensor >> 8), (byte) blueSensor);
            case "SRS": return recalibrate();
            case "RIP": return insertCard();
            case "REH": return eject(p.length > 0 ? p[0] : 0);
            case "RMP": return needCard() ? move(false) : Reply.error(MEDIA_ERROR);
            case "IMC": return needCard() ? move(true) : Reply.error(MEDIA_ERROR);
            case "RCL": cleanings++; return Reply.ok();
            case "PRT": return print(p);
            case "PJS": return jobStatus();
            case "CPJ": return cancelJob(p[0] & 0xFF);
            case "MSE": return encodeTracks(p);
            case "MSD": return decodeTracks(p[1]);
            case "RSC": return reader(p, false);
            case "ISC": return reader(p, true);
            case "RPO": return rfCommand(() -> { card.rf.powered = true; return Reply.ok(card.rf.uid.clone()); });
            case "RPF": return rfCommand(() -> { card.rf.powerOff(); return Reply.ok(); });
            case "RMR": return rfCommand(() -> Reply.ok(card.rf.block(p[1] & 0xFF)));
            case "RMW": return rfCommand(() -> { card.rf.setBlock(p[1] & 0xFF, Arrays.copyOfRange(p, 2, p.length)); return Reply.ok(); });
            case "DFW": return firmwareWrite(p);
            case "DFE": return firmwarePhase(2);
            case "DFD": return firmwarePhase(3);
            case "DFV": return firmwarePhase(4);
            case "DFS": return firmwareStatus();
            case "DFR": fwPhase = 0; fwPercent = 0; return Reply.ok((byte) 0);
            default: return Reply.error(CMD_ERROR);
        }
    }

    private boolean needCard() {
        return card != null && (position == POS_INSIDE || position == POS_IC_CONTACT);
    }

    private boolean atContactlessStation() {
        return needCard() && atContactless;
    }

    private Reply recalibrate() {
        // The sensor is read again over the ribbon: the new values carry the reading's noise.
        whiteSensor = 450 + ribbonType + random.nextInt(64);
        blueSensor = 750 + ribbonType + random.nextInt(64);
        return Reply.ok();
    }

    private Reply insertCard() {
        if (!needCard()) {
            card = new Card(nextChip);
            position = POS_INSIDE;
            atContactless = false;
        }
        return Reply.ok();
    }

    private Reply eject(int option) {
        if (!needCard()) return Reply.error(MEDIA_ERROR);
        card = null;
        atContactless = false;
        position = (option == 0x02) ? POS_STACKER : POS_NONE;
        return Reply.ok();
    }

    private Reply move(boolean toContact) {
        atContactless = !toContact;
        position = toContact ? POS_IC_CONTACT : POS_INSIDE;
        return Reply.ok();
    }

    // ---- Printing --------------------------------------------------------------------------

    private Reply print(byte[] p) {
        if (ribbonType == 0x00 || ribbonType == 0xFF) return Reply.error(RIBBON_ERROR);
        if (ribbonCount <= 0) return Reply.error(RIB_END);
        if (jobStep == 0 || jobStep == 1) return Reply.error(46);    // PRINT_JOB_FULL
        List<BufferedImage> images = new ArrayList<>();
        int pos = 7;
        for (int i = 0; i < PLANES.length; i++) {
            int length = ByteBuffer.wrap(p, pos, 4).getInt();
            pos += 4;
            BufferedImage image = null;
            if (length > 0) {
                try {
                    image = ImageIO.read(new ByteArrayInputStream(p, pos, length));
                } catch (IOException e) {
                    image = null;
                }
                if (image == null || image.getWidth() != CARD_W || image.getHeight() != CARD_H) {
                    return Reply.error(INVALID_PARA);
                }
            }
            images.add(image);
            pos += length;
        }
        lastJob = lastJob % 255 + 1;
        outputDir.mkdirs();
        for (int i = 0; i < PLANES.length; i++) {
            if (images.get(i) == null) continue;
            File file = new File(outputDir, "job" + lastJob + "_" + PLANES[i] + ".png");
            try {
                ImageIO.write(images.get(i), "png", file);
            } catch (IOException e) {
                return Reply.error(INCORRECT_ERROR);
            }
        }
        ribbonCount--;
        printedCards++;
        jobStep = 0;
        jobError = 0;
        return Reply.ok((byte) lastJob);
    }

    private Reply jobStatus() {
        int status = 0;
        if (jobStep == 0 || jobStep == 1) {
            status = jobStep;
            // Each status request moves the job on: waiting, printing, then done or failed.
            if (jobStep == 1 && failNextJobWith != 0) {
                jobError = failNextJobWith;
                failNextJobWith = 0;
                jobStep = 3;
            } else {
                jobStep++;
            }
        } else if (jobStep == 3) {
            status = 0xFF;
        }
        return Reply.ok((byte) status, (byte) lastJob, (byte) jobError);
    }

    private Reply cancelJob(int job) {
        if (job != lastJob || jobStep < 0) return Reply.error(INVALID_PARA);
        jobStep = -1;
        jobError = 0;
        return Reply.ok();
    }

    // ---- Magnetic stripe -------------------------------------------------------------------

    private static final int[] TRACK_MAX = { 76, 37, 104 };

    private Reply encodeTracks(byte[] p) {
        if (!needCard()) return Reply.error(MEDIA_ERROR);
        int mask = p[1];
        byte[][] written = new byte[3][];
        int pos = 2;
        for (int t = 0; t < 3; t++) {
            int length = p[pos++] & 0xFF;
            written[t] = Arrays.copyOfRange(p, pos, pos + length);
            pos += length;
            // Track 1 takes ASCII 0x20-0x5F, tracks 2 and 3 take 0x30-0x3F.
            int low = (t == 0) ? 0x20 : 0x30, high = (t == 0) ? 0x5F : 0x3F;
            for (byte b : written[t]) {
                if (b < low || b > high) return Reply.error(ENCODE_ERROR);
            }
            if (length > TRACK_MAX[t]) return Reply.error(ENCODE_ERROR);
        }
        for (int t = 0; t < 3; t++) {
            if ((mask & (1 << t)) != 0) card.tracks[t] = written[t];
        }
        return Reply.ok();
    }

    private Reply decodeTracks(int mask) {
        if (!needCard()) return Reply.error(MEDIA_ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int t = 0; t < 3; t++) {
            byte[] track = ((mask & (1 << t)) != 0) ? card.tracks[t] : new byte[0];
            out.write(track.length);
            out.write(track, 0, track.length);
        }
        return Reply.ok(out.toByteArray());
    }

    // ---- IC and RF readers: CCID blocks ----------------------------------------------------

    private interface RfAction { Reply run(); }

    private Reply rfCommand(RfAction action) {
        if (!atContactlessStation()) return Reply.error(MEDIA_ERROR);
        return action.run();
    }

    /**
     * Block: 05 02, type, LE length, slot, sequence, 3 parameter bytes, data, ETX, BCC.
     */
    private Reply reader(byte[] p, boolean contact) {
        int type = p[2] & 0xFF;
        int length = ByteBuffer.wrap(p, 3, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        int slot = p[7] & 0xFF, seq = p[8] & 0xFF;
        byte bcc = 0;
        for (int i = 2; i <= 12 + length; i++) bcc ^= p[i];
        if (p[0] != 0x05 || p[1] != 0x02 || p[12 + length] != 0x03 || bcc != p[13 + length]) {
            return Reply.error(28);    // ETX_ERROR
        }
        byte[] data = Arrays.copyOfRange(p, 12, 12 + length);

        Chip chip;
        if (contact && slot == 2) {
            chip = samChip;
        } else if (contact) {
            if (slot > 1 || card == null) return Reply.error(MEDIA_ERROR);    // slots 0 and 1: the card
            if (position != POS_IC_CONTACT) return Reply.error(IC_CONTACT_ERROR);
            chip = card.ic;
        } else {
            if (!atContactlessStation()) return Reply.error(MEDIA_ERROR);
            chip = card.rf;
        }

        byte[] answer;
        switch (type) {
            case 0x62: chip.powered = true; answer = contact ? chip.atr() : chip.uid.clone(); break;
            case 0x63: chip.powerOff(); answer = new byte[0]; break;
            case 0x6F:
                if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0x82) {
                    readerKeys.put(data[3] & 0xFF, Arrays.copyOfRange(data, 5, data.length));
                    answer = new byte[] { (byte) 0x90, 0x00 };
                    break;
                }
                if (!chip.powered) return Reply.error(contact ? IC_TIMEOUT : RF_TIMEOUT);
                answer = contact ? chip.iso7816(data) : chip.rfCommand(data, readerKeys);
                break;
            default: return Reply.error(CMD_ERROR);
        }
        ByteBuffer out = ByteBuffer.allocate(13 + answer.length);
        out.put((byte) 0x02).put((byte) 0x80).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(answer.length);
        out.put((byte) slot).put((byte) seq).put((byte) 0).put((byte) 0).put((byte) 0).put(answer).put((byte) 0x03);
        byte check = 0;
        for (int i = 1; i < 12 + answer.length; i++) check ^= out.get(i);
        out.put(check);
        return Reply.ok(out.array());
    }

    /** The card a print or an insert takes from the feeder. */
    private final class Card {
        final byte[][] tracks = { new byte[0], new byte[0], new byte[0] };
        final Chip ic = new Chip(null);
        final Chip rf;
        Card(RfChip kind) { rf = new Chip(kind); }
    }

    /** A chip: ISO 7816 applications, and the memory of a MIFARE Classic or an Ultralight C. */
    private final class Chip {
        final RfChip kind;
        final byte[] uid;
        final byte[] memory;
        boolean powered;
        int authSector = -1;
        byte[] selected;

        Chip(RfChip kind) {
            this.kind = kind;
            uid = new byte[kind == RfChip.ULTRALIGHT_C ? 7 : 4];
            random.nextBytes(uid);
            memory = new byte[kind == RfChip.ULTRALIGHT_C ? 48 * 4 : 64 * 16];
            // Only the UID is copied, with no check bytes. A real MIFARE Classic keeps the XOR of
            // its four UID bytes right after them in block 0, and a real Ultralight C puts a check
            // byte after the first three UID bytes.
            System.arraycopy(uid, 0, memory, 0, uid.length);
            if (kind == RfChip.MIFARE_CLASSIC) {
                // Sector trailers: key A FF..FF, access bits, key B FF..FF.
                for (int s = 0; s < 16; s++) {
                    Arrays.fill(memory, s * 64 + 48, s * 64 + 64, (byte) 0xFF);
                    memory[s * 64 + 54] = (byte) 0xFF; memory[s * 64 + 55] = 0x07; memory[s * 64 + 56] = (byte) 0x80; memory[s * 64 + 57] = 0x69;
                }
            }
        }

        void powerOff() { powered = false; authSector = -1; selected = null; }

        byte[] atr() {
            // 3B 88 80 01, eight historical bytes from the chip's own id, TCK.
            byte[] atr = new byte[13];
            atr[0] = 0x3B; atr[1] = (byte) 0x88; atr[2] = (byte) 0x80; atr[3] = 0x01;
            System.arraycopy(Arrays.copyOf(this == samChip ? "SAMSLOT2".getBytes() : uid, 8), 0, atr, 4, 8);
            for (int i = 1; i < 12; i++) atr[12] ^= atr[i];
            return atr;
        }

        byte[] block(int block) {
            // Reading a sector trailer here returns the stored key A bytes, whereas a real MIFARE
            // Classic always reads key A back as zeros.
            return Arrays.copyOfRange(memory, block * 16, block * 16 + 16);
        }

        void setBlock(int block, byte[] data) {
            System.arraycopy(data, 0, memory, block * 16, Math.min(16, data.length));
        }

        /** A reader command for the RF chip (PC/SC style FF class) or an ISO pass-through. */
        byte[] rfCommand(byte[] c, Map<Integer, byte[]> keys) {
            int ins = c[1] & 0xFF, addr = c[3] & 0xFF;
            if ((c[0] & 0xFF) != 0xFF) return sw(0x6E, 0x00);
            switch (ins) {
                case 0x44: return iso7816(Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)));
                case 0x86: {
                    if (kind != RfChip.MIFARE_CLASSIC) return sw(0x6A, 0x81);
                    int block = c[7] & 0xFF, keyType = c[8] & 0xFF;
                    byte[] key = keys.get(c[9] & 0xFF);
                    int trailer = (block / 4) * 64 + 48 + (keyType == 0x61 ? 10 : 0);
                    if (key == null || !Arrays.equals(Arrays.copyOf(key, 6), Arrays.copyOfRange(memory, trailer, trailer + 6))) {
                        authSector = -1;
                        return sw(0x63, 0x00);
                    }
                    authSector = block / 4;
                    return sw(0x90, 0x00);
                }
                case 0xB0: {
                    int le = (c[4] & 0xFF) == 0 ? 16 : (c[4] & 0xFF);
                    if (kind == RfChip.MIFARE_CLASSIC) {
                        if (authSector != addr / 4) return sw(0x69, 0x82);
                        return concat(Arrays.copyOf(block(addr), Math.min(le, 16)), sw(0x90, 0x00));
                    }
                    // Ultralight C: 16 bytes from the page on (four pages).
                    if (addr * 4 + le > memory.length) return sw(0x6A, 0x82);
                    return concat(Arrays.copyOfRange(memory, addr * 4, addr * 4 + le), sw(0x90, 0x00));
                }
                case 0xD6: {
                    byte[] data = Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF));
                    if (kind == RfChip.MIFARE_CLASSIC) {
                        if (authSector != addr / 4) return sw(0x69, 0x82);
                        // Every sector trailer is refused here, whereas a real MIFARE Classic with
                        // the transport access bits set above lets key A rewrite the trailer. The
                        // block 0 refusal matches a genuine card.
                        if (data.length != 16 || addr % 4 == 3 || addr == 0) return sw(0x69, 0x86);
                        setBlock(addr, data);
                        return sw(0x90, 0x00);
                    }
                    // Pages 2 and 3 are refused here, whereas a real Ultralight C accepts writes
                    // there and ORs them into its lock and OTP bytes.
                    if (data.length != 4 || addr < 4 || addr * 4 + 4 > memory.length) return sw(0x69, 0x86);
                    System.arraycopy(data, 0, memory, addr * 4, 4);
                    return sw(0x90, 0x00);
                }
                default: return sw(0x6D, 0x00);
            }
        }

        /** SELECT by AID, GET CHALLENGE; anything else gets an error status word. */
        byte[] iso7816(byte[] apdu) {
            if (apdu.length < 4) return sw(0x67, 0x00);
            int ins = apdu[1] & 0xFF;
            if (ins == 0xA4 && (apdu[2] & 0xFF) == 0x04) {
                byte[] aid = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
                for (byte[] app : APPLICATIONS) {
                    if (Arrays.equals(app, aid)) {
                        selected = aid;
                        byte[] fci = new byte[4 + aid.length];
                        fci[0] = 0x6F; fci[1] = (byte) (2 + aid.length); fci[2] = (byte) 0x84; fci[3] = (byte) aid.length;
                        System.arraycopy(aid, 0, fci, 4, aid.length);
                        return concat(fci, sw(0x90, 0x00));
                    }
                }
                return sw(0x6A, 0x82);
            }
            if (ins == 0x84) {
                byte[] challenge = new byte[apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 8];
                random.nextBytes(challenge);
                return concat(challenge, sw(0x90, 0x00));
            }
            return sw(0x6D, 0x00);
        }
    }

    /** The applications the chips carry. */
    private static final byte[][] APPLICATIONS = {
            { (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00 },
            { (byte) 0xA0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10 } };

    private static byte[] sw(int sw1, int sw2) { return new byte[] { (byte) sw1, (byte) sw2 }; }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // ---- Firmware --------------------------------------------------------------------------

    private Reply firmwareWrite(byte[] p) {
        byte sum = 0;
        for (int i = 1; i < p.length; i++) sum += p[i];
        if (p.length < 2 || sum != p[0]) return Reply.error(INCORRECT_ERROR);
        firmware = Arrays.copyOfRange(p, 1, p.length);
        fwPhase = 1;
        fwPercent = 100;
        return Reply.ok((byte) 0);
    }

    /** Erase (2), write (3) and verify (4) each start at 0 % and need the phase before them. */
    private Reply firmwarePhase(int phase) {
        if (firmware == null || fwPhase != phase - 1 || fwPercent < 100) return Reply.error(INVALID_PARA);
        fwPhase = phase;
        fwPercent = 0;
        return Reply.ok((byte) 0);
    }

    /** Phase and percent, e.g. 02 64 once the erase is done; each request moves it on by half. */
    private Reply firmwareStatus() {
        if (fwPhase >= 2 && fwPercent < 100) fwPercent += 50;
        return Reply.ok((byte) fwPhase, (byte) fwPercent);
    }
}
