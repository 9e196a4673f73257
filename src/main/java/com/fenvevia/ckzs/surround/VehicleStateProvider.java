package com.fenvevia.ckzs.surround;

import android.util.Log;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;




/**
 * Provides vehicle state (speed, gear, turn signals, deep brake) from the local
 * broadcast server (port 43960 and following) and echo server (port 43860).
 *
 * The broadcast connection is read in a background thread; the echo server is
 * polled for gear and speed once per second in a second thread.
 * Listeners are notified on broadcast updates.
 */
public final class VehicleStateProvider {
    private static final String TAG = "VehicleState";
    private static final int BROADCAST_PORT = 43960;
    private static final int ECHO_PORT = 43860;

    public static final int GEAR_P = 1;
    public static final int GEAR_R = 2;
    public static final int GEAR_N = 3;
    public static final int GEAR_D = 4;

    /**
     * Listeners are called on the broadcast thread only; the echo thread updates fields without
     * notifying them. The list may change while it is being dispatched.
     */
    private static List<Function1> listeners = new CopyOnWriteArrayList();

    /**
     * Until the first update, speed is 0 and gear is -1, which matches none of the GEAR_
     * constants.
     */
    static volatile float speed = 0f;
    static volatile int gear = -1;
    private static volatile boolean leftTurn = false;
    private static volatile boolean rightTurn = false;
    private static volatile boolean deepBrake = false;
    static volatile boolean running = false;
    /** Counts starts, so threads from before a stop end even when start() sets running again. */
    private static volatile int generation = 0;
    private static Thread echoThread;
    private static Thread bcThread;

    public static final VehicleStateProvider INSTANCE = new VehicleStateProvider();

    private VehicleStateProvider() {}

    /** Subscribe to state changes. */
    public void addListener(Function1 l) { listeners.add(l); }

    /** Unsubscribe from state changes. */
    public void removeListener(Function1 l) { listeners.remove(l); }

    /**
     * A listener that throws is skipped so the rest are still notified.
     */
    private void dispatch(String field) {
        for (Function1 l : listeners) {
            try {
                l.invoke(field);
            } catch (Exception ignored) {}
        }
    }

    /** Start the broadcast listener and the echo polling thread. */
    public void start() {
        if (running) return;
        running = true;
        final int gen = ++generation;

        // Start broadcast listener
        startBroadcastListener();

        echoThread = ThreadsKt.thread(true, true, null, "VehState", -1,
            new Function0() {
                @Override
                public Object invoke() {
                    // Each pass opens two short connections, one per field. Each field has its own
                    // try, so a failed gear query does not skip speed.
                    while (running && gen == generation) {
                        // Query gear from echo server
                        try {
                            String gearStr = queryEcho("Gear");
                            if (gearStr != null) {
                                Integer g = StringsKt.toIntOrNull(gearStr);
                                if (g != null) gear = g;
                            }
                        } catch (Exception ignored) {}

                        // Query speed from echo server
                        try {
                            String speedStr = queryEcho("Speed");
                            if (speedStr != null) {
                                Float s = null;
                                try {
                                    // Speed changes only when the reply matches the pattern and
                                    // parses; otherwise the last value stays.
                                    s = StringsKt.toFloatOrNull(speedStr);
                                } catch (NumberFormatException ignored) {}
                                if (s != null) speed = s;
                            }
                        } catch (Exception ignored) {}

                        // An interrupt ends the thread
                        try { Thread.sleep(1000); } catch (InterruptedException e) {
                            // invoke() declares no checked exception, so the interrupt is rethrown
                            // unchecked.
                            throw VehicleStateProvider.<RuntimeException>sneakyThrow(e);
                        }
                    }
                    return Unit.INSTANCE;
                }
            });
    }

    /** Stop both threads. */
    public void stop() {
        // Threads check running only between iterations. Each join waits at most one second, so a
        // thread blocked in readLine or sleep may still be alive on return.
        running = false;
        try { if (echoThread != null) echoThread.join(1000); } catch (Exception ignored) {}
        try { if (bcThread != null) bcThread.join(1000); } catch (Exception ignored) {}
    }

    /** Start background thread that reads the broadcast, trying successive ports until one connects. */
    private void startBroadcastListener() {
        final int gen = generation;
        bcThread = ThreadsKt.thread(true, true, null, "VehBC", -1,
            new Function0() {
                @Override
                public Object invoke() {
                    // Tries ports 43960 to 43970, eleven in all, with a 500 ms connect timeout
                    // each.
                    for (int port = BROADCAST_PORT; port <= BROADCAST_PORT + 10; port++) {
                        try (Socket sock = new Socket()) {
                            sock.connect(new InetSocketAddress("127.0.0.1", port), 500);
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(sock.getInputStream()));
                            String line;
                            // A false running flag is seen only after the next line arrives, since
                            // readLine blocks.
                            while (running && gen == generation && (line = in.readLine()) != null) {
                                handleBroadcast(line);
                            }
                            sock.close();
                            // After the first connection ends, the thread returns and never
                            // reconnects. Any exception, including one while reading, moves on to
                            // the next port.
                            break; // success
                        } catch (Exception ignored) {
                            // try next port
                        }
                    }
                    return Unit.INSTANCE;
                }
            });
    }

    /** Parse a single broadcast line and update state. */
    void handleBroadcast(String line) {
        Log.d(TAG, "broadcast: " + line);
        if (line.startsWith("Speed:")) {
            // 6 is the length of "Speed:", so "Speed:42.5" gives "42.5".
            String val = line.substring(6);
            Float s = null;
            try {
                s = StringsKt.toFloatOrNull(val);
            } catch (NumberFormatException ignored) {}
            if (s != null) speed = s;
            // Dispatched even when the value does not parse, unlike gear, which is dispatched only
            // for a parsed value.
            dispatch("speed");
        } else if (line.startsWith("Gear:")) {
            String val = line.substring(5);
            Integer g = StringsKt.toIntOrNull(val);
            if (g != null) { gear = g; dispatch("gear"); }
        } else if (line.equals("LT_ON")) {leftTurn = true; dispatch("leftTurn");
        } else if (line.equals("LT_OFF")) {leftTurn = false; dispatch("leftTurn");
        } else if (line.equals("RT_ON")) {rightTurn = true; dispatch("rightTurn");
        } else if (line.equals("RT_OFF")) {rightTurn = false; dispatch("rightTurn");
        } else if (line.equals("DeepBrake")) {deepBrake = true; dispatch("deepBrake");}
    }

    /** Query the echo server for a single field. Returns the value string or null. */
    String queryEcho(String field) {
        // The request is one zero byte, then the field name. Shutting down output marks the end of
        // the request, and the reply is the first line.
        try (Socket sock = new Socket()) {
            sock.connect(new InetSocketAddress("127.0.0.1", ECHO_PORT), 500);
            OutputStream out = sock.getOutputStream();
            out.write(0);
            out.write(field.getBytes(Charsets.UTF_8));
            out.flush();
            sock.shutdownOutput();
            BufferedReader in = new BufferedReader(
                new InputStreamReader(sock.getInputStream()));
            String result = in.readLine();
            sock.close();
            return result;
        } catch (Exception e) {
            // Null on connect timeout (500 ms), on any I/O error, or when the server closes before
            // sending a line.
            return null;
        }
    }

    public float getSpeed() { return speed; }
    public int getGear() { return gear; }
    public boolean getLeftTurn() { return leftTurn; }
    public boolean getRightTurn() { return rightTurn; }
    public boolean getDeepBrake() { return deepBrake; }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as unchecked at the call site, so a checked exception passes the compiler;
        // the return type lets callers write throw.
        throw (T) t;
    }
}
