package com.fenvevia.ckzs.surround;

import android.util.Log;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;


public final class SurroundStreamClient {
    public static final SurroundStreamClient INSTANCE = new SurroundStreamClient();
    /**
     * Single-bit camera flags combined with OR into camMask values, for example CAM_FRONT |
     * CAM_REAR = 68.
     */
    public static final int CAM_RIGHT_REAR = 1;
    public static final int CAM_LEFT_REAR = 2;
    public static final int CAM_REAR = 4;
    public static final int CAM_RIGHT_FRONT = 16;
    public static final int CAM_LEFT_FRONT = 32;
    public static final int CAM_FRONT = 64;

    private static final String TAG = "SurroundStream";
    private static final int PORT_RANGE_START = 43760;
    private static final int PORT_RANGE_END = 43769;
    private static final int HEADER_SIZE = 32;
    private static final byte[] HANDSHAKE_MAGIC = new byte[]{0x60, 0x50, 0x40, 0x30};

    /**
     * One 1 MiB buffer reused by the receive loop. readPacket cuts longer frames to 1 MiB, and
     * listeners get a copy so the buffer can be refilled.
     */
    static final byte[] recvBuf = new byte[1024 * 1024];
    /**
     * Set by startReceiving and cleared by stop. The receive and heartbeat loops both end once it
     * is false, and volatile makes the change visible across threads.
     */
    static volatile boolean active;
    private static Thread hbThread;
    static Socket streamSocket;
    /**
     * -1 means no service is known, and sendCmd, sendAndWait and enableYuv refuse to send while it
     * holds.
     */
    static int streamPort = -1;
    private static Thread recvThread;
    static FrameListener listener;

    private SurroundStreamClient() {}

    /**
     * Little-endian, with the byte at offset as the lowest. For example, bytes 0x10 0x27 0x00 0x00
     * give 10000.
     */
    public final int unpackInt32(byte[] b, int offset) {
        Intrinsics.checkNotNullParameter(b, "b");
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
    }

    /**
     * Inverse of unpackInt32, writing the low byte first. packInt32(buf, 0, 10000) writes 0x10
     * 0x27 0x00 0x00.
     */
    public final void packInt32(byte[] buf, int offset, int value) {
        Intrinsics.checkNotNullParameter(buf, "b");
        buf[offset] = (byte)(value & 0xFF);
        buf[offset + 1] = (byte)((value >> 8) & 0xFF);
        buf[offset + 2] = (byte)((value >> 16) & 0xFF);
        buf[offset + 3] = (byte)((value >> 24) & 0xFF);
    }

    // Reads a 32-byte header (payload length in the first int), then up to payload.length bytes of
    // payload; the rest of a longer payload is skipped.
    final int readPacket(Socket s, byte[] header, byte[] payload) throws IOException {
        InputStream in = s.getInputStream();
        int offset = 0;
        while (offset < HEADER_SIZE) {
            int len = in.read(header, offset, HEADER_SIZE - offset);
            // End of stream inside the header returns -1, which the receive loop treats as a lost
            // connection.
            if (len < 0) return -1;
            offset += len;
        }
        int payloadLen = unpackInt32(header, 0);
        // A zero or negative length means no payload, so 0 is returned and nothing more is read.
        if (payloadLen <= 0) return 0;
        // Example: a length of 10000 with an 8192-byte buffer reads 8192 bytes, skips the other
        // 1808 and returns 8192.
        int remaining = Math.min(payloadLen, payload.length);
        offset = 0;
        while (offset < remaining) {
            int len = in.read(payload, offset, remaining - offset);
            // If the stream ends mid-payload, the bytes already read come back as a shorter
            // packet. Only an end before any payload byte gives -1.
            if (len < 0) return offset > 0 ? offset : -1;
            offset += len;
        }
        // The part past payload.length is read and dropped, so the next header is read from the
        // right place.
        int rest = payloadLen - remaining;
        byte[] skip = rest > 0 ? new byte[8192] : null;
        while (rest > 0) {
            int len = in.read(skip, 0, Math.min(rest, skip.length));
            if (len < 0) break;
            rest -= len;
        }
        return offset;
    }

    /**
     * Opens a fresh connection for each command and writes the header (payload length at offset 0,
     * command code at 4, the rest zero) and then the data. It closes without reading a reply.
     * Returns false when no port is known or the 3 s connect or the write fails.
     */
    final boolean sendCmd(int cmdCode, byte[] data) {
        if (streamPort == -1) return false;
        try (Socket s = new Socket()) {
            byte[] buf = new byte[HEADER_SIZE];
            packInt32(buf, 0, data != null ? data.length : 0);
            packInt32(buf, 4, cmdCode);
            // Linger on with a zero timeout makes close reset the connection at once rather than
            // go through the normal close sequence.
            s.setSoLinger(true, 0);
            s.connect(new InetSocketAddress("127.0.0.1", streamPort), 3000);
            OutputStream out = s.getOutputStream();
            out.write(buf);
            if (data != null) out.write(data);
            out.flush();
            s.shutdownOutput();
            s.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "sendCmd: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends the same request as sendCmd but keeps the socket open to read one reply packet,
     * returning at most its first 8192 payload bytes. Returns null when no port is known, the
     * reply has no payload bytes, or any step throws.
     */
    public final byte[] sendAndWait(int cmdCode, byte[] data) {
        if (streamPort == -1) return null;
        try (Socket s = new Socket()) {
            byte[] buf = new byte[HEADER_SIZE];
            packInt32(buf, 0, data != null ? data.length : 0);
            packInt32(buf, 4, cmdCode);
            s.setSoLinger(true, 0);
            s.connect(new InetSocketAddress("127.0.0.1", streamPort), 3000);
            OutputStream out = s.getOutputStream();
            out.write(buf);
            if (data != null) out.write(data);
            out.flush();
            s.shutdownOutput();
            byte[] hdr = new byte[HEADER_SIZE];
            byte[] payload = new byte[8192];
            int n = readPacket(s, hdr, payload);
            s.close();
            if (n > 0) return Arrays.copyOf(payload, n);
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean requestCamInfo(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Command codes are Cmd ordinals, so the key goes out as UTF-8 under code 8.
        return sendCmd(Cmd.GetCamInfo.ordinal(), key.getBytes(Charsets.UTF_8));
    }

    /**
     * The payload is UTF-8 text in the form path;camMask;param. For example, /a.jpg with mask 96
     * and param x gives /a.jpg;96;x.
     */
    public final boolean requestProcessJpg(String path, int camMask, String param) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(param, "param");
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(';');
        sb.append(camMask);
        sb.append(';');
        sb.append(param);
        return sendCmd(Cmd.ProcessJpg.ordinal(), sb.toString().getBytes(Charsets.UTF_8));
    }

    public final boolean requestRebuildLut(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return sendCmd(Cmd.RebuildLut.ordinal(), key.getBytes(Charsets.UTF_8));
    }

    /**
     * Appends one label per set camera bit in a fixed order, each followed by a space, then trims.
     * 65 (CAM_RIGHT_REAR | CAM_FRONT) gives two labels with the CAM_RIGHT_REAR one first, and 0
     * gives an empty string.
     */
    public final String camMaskLabel(int mask) {
        StringBuilder sb = new StringBuilder();
        if ((mask & CAM_RIGHT_REAR) > 0) sb.append("右后 ");
        if ((mask & CAM_LEFT_REAR) > 0) sb.append("左后 ");
        if ((mask & CAM_REAR) > 0) sb.append("后 ");
        if ((mask & CAM_RIGHT_FRONT) > 0) sb.append("右前 ");
        if ((mask & CAM_LEFT_FRONT) > 0) sb.append("左前 ");
        if ((mask & CAM_FRONT) > 0) sb.append("前 ");
        String s = sb.toString();
        Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
        return StringsKt.trim(s).toString();
    }

    /**
     * Clears active first so both loops stop, then sends StopYuv while streamPort is still set. It
     * waits up to 2 s for the receive thread and 1 s for the heartbeat, and only then closes the
     * kept socket and forgets the port.
     */
    public final void stop() {
        active = false;
        sendCmd(Cmd.StopYuv.ordinal(), null);
        try {
            Thread t = recvThread;
            if (t != null) t.join(2000L);
        } catch (Exception e) {}
        recvThread = null;
        try {
            Thread hb = hbThread;
            if (hb != null) hb.join(1000L);
        } catch (Exception e) {}
        hbThread = null;
        try {
            Socket sock = streamSocket;
            if (sock != null) sock.close();
        } catch (Exception e) {}
        streamSocket = null;
        streamPort = -1;
    }

    /**
     * Each constant's ordinal is its command code on the wire, from StartYuv 0 through Exit 11, so
     * inserting or reordering constants changes what is sent.
     */
    public enum Cmd {
        StartYuv,
        StopYuv,
        Register,
        Heartbeat,
        SetBsd,
        SetTurning,
        Speed,
        ProcessJpg,
        GetCamInfo,
        Dump,
        RebuildLut,
        Exit;

        private static final EnumEntries<Cmd> $ENTRIES;

        static {
            Intrinsics.checkNotNullParameter(values(), "entries");
            $ENTRIES = EnumEntriesKt.enumEntries(values());
        }

        public static EnumEntries<Cmd> getEntries() { return $ENTRIES; }
    }

    /**
     * Sends Register to each port and accepts only a reply whose first four bytes match
     * HANDSHAKE_MAGIC. A short read counts as a miss. With a 300 ms connect and read timeout per
     * port, a scan of ports that do not answer takes up to a few seconds.
     */
    public final boolean connect() {
        Log.i(TAG, "Scanning surround service port");
        byte[] hdr = new byte[HEADER_SIZE];
        packInt32(hdr, 0, 0);
        packInt32(hdr, 4, Cmd.Register.ordinal());
        // Tries the 10 ports from PORT_RANGE_START to PORT_RANGE_END inclusive and stops at the
        // first that answers with the magic.
        for (int port = PORT_RANGE_START; port < PORT_RANGE_END + 1; port++) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress("127.0.0.1", port), 300);
                s.setSoTimeout(300);
                OutputStream out = s.getOutputStream();
                out.write(hdr);
                out.flush();
                byte[] resp = new byte[4];
                int len = s.getInputStream().read(resp);
                if (len >= 4 && Arrays.equals(resp, HANDSHAKE_MAGIC)) {
                    // The frame reads on this socket wait without a limit.
                    s.setSoTimeout(0);
                    streamPort = port;
                    streamSocket = s;
                    Log.i(TAG, "Connected on port " + port);
                    // The heartbeat loop runs only while active is set, so it keeps going only if
                    // startReceiving has already set active.
                    launchHeartbeat();
                    // Sends StartYuv with camera mask 0 over a separate short connection.
                    enableYuv(true, 0);
                    return true;
                }
                s.close();
            } catch (Exception e) {
                try { s.close(); } catch (Exception e2) {}
            }
        }
        Log.e(TAG, "Surround service not found");
        return false;
    }

    /**
     * Sends StartYuv with the mask as a 4-byte little-endian payload, or StopYuv with no payload.
     * Returns false when no port is known or sending fails.
     */
    public final boolean enableYuv(boolean enable, int cameraMask) {
        if (streamPort == -1) return false;
        if (enable) {
            byte[] mask = new byte[4];
            packInt32(mask, 0, cameraMask);
            return sendCmd(Cmd.StartYuv.ordinal(), mask);
        } else {
            return sendCmd(Cmd.StopYuv.ordinal(), null);
        }
    }

    /**
     * Starts a daemon thread that sends Heartbeat every 3 s over its own connection until active
     * is cleared, streamPort is reset, or the thread is interrupted.
     */
    private final void launchHeartbeat() {
        // A reconnect ends the previous heartbeat, which may still be sleeping.
        Thread old = hbThread;
        if (old != null) old.interrupt();
        hbThread = ThreadsKt.thread(true, true, null, "SurroundHB", -1, () -> {
            while (active && streamPort != -1) {
                try {
                    Thread.sleep(3000L);
                    INSTANCE.sendCmd(Cmd.Heartbeat.ordinal(), null);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {}
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * setTurningState and setBsdState send their int unchanged as a 4-byte little-endian payload.
     */
    public final boolean setTurningState(int state) {
        byte[] data = new byte[4];
        packInt32(data, 0, state);
        return sendCmd(Cmd.SetTurning.ordinal(), data);
    }

    public final boolean setBsdState(int state) {
        byte[] data = new byte[4];
        packInt32(data, 0, state);
        return sendCmd(Cmd.SetBsd.ordinal(), data);
    }

    /**
     * Speed goes out as an int of hundredths, cut toward zero, so 12.5 becomes 1250.
     */
    public final boolean setSpeed(float speed) {
        byte[] data = new byte[4];
        packInt32(data, 0, (int)(speed * 100));
        return sendCmd(Cmd.Speed.ordinal(), data);
    }

    public final void setListener(FrameListener l) {
        Intrinsics.checkNotNullParameter(l, "l");
        listener = l;
    }

    /**
     * True once connect has found a port, whether or not the receive loop runs. stop and a lost
     * stream reset it.
     */
    public final boolean isActive() {
        return streamPort > 0;
    }

    /**
     * Only one receive thread runs, so a call while one is alive does nothing. The thread is not a
     * daemon and keeps running until stop clears active.
     */
    public final void startReceiving() {
        Thread t = recvThread;
        if (t != null && t.isAlive()) return;
        active = true;
        recvThread = ThreadsKt.thread(true, false, null, "SurroundRecv", -1, () -> {
            try {
                byte[] hdr = new byte[HEADER_SIZE];
                while (active) {
                    try {
                        Socket s = streamSocket;
                        // A missing or closed socket triggers a fresh port scan, retried every 2 s
                        // while no service answers.
                        if (s == null || s.isClosed()) {
                            if (!INSTANCE.connect()) Thread.sleep(2000L);
                            // stop() ran during the scan: the new connection is closed again.
                            else if (!active) INSTANCE.stop();
                            continue;
                        }
                        int n = INSTANCE.readPacket(s, hdr, recvBuf);
                        // End of stream drops the socket and the port, so the next pass scans
                        // again.
                        if (n < 0) {
                            try { s.close(); } catch (Exception e) {}
                            streamSocket = null;
                            streamPort = -1;
                            continue;
                        }
                        // An empty payload (n == 0) is not delivered. The listener gets the header
                        // array itself, which the next read overwrites, a copy of the payload, and
                        // the int at header offset 8 as frameId.
                        if (n > 0 && listener != null) {
                            FrameListener l = listener;
                            Intrinsics.checkNotNull(l);
                            byte[] copy = Arrays.copyOf(recvBuf, n);
                            Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
                            l.onYuvFrame(hdr, copy, unpackInt32(hdr, 8));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "recv: " + e.getMessage());
                        // Any other error is logged, and the loop tries again after 500 ms.
                        Thread.sleep(500L);
                    }
                }
            } catch (InterruptedException ie) {
                // An interrupt during a sleep ends the thread by rethrowing the
                // InterruptedException unchecked.
                throw rethrow(ie);
            }
            return Unit.INSTANCE;
        });
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Called on the receive thread for each frame with a non-empty payload.
     */
    public interface FrameListener {
        void onYuvFrame(byte[] header, byte[] data, int frameId);
    }
}
