/*
 * Stand-in for the device's ADB daemon (adbd), which this machine doesn't have. It listens on
 * 127.0.0.1:5555 and speaks the ADB wire protocol as adblib talks it: CNXN is answered with CNXN
 * (no key check), each OPEN "shell:<command>" with OKAY, the command's output in WRTE messages,
 * each waiting for the client's OKAY, then CLSE. The command runs with sh on this machine, so
 * device paths are the machine's own, with stubs/bin first on its PATH: plain stand-ins for the
 * device commands pm and run-as. pm and the PackageManager that the app asks are one system, as on
 * a TV: before each command pm's package list in the state folder is written from the host's
 * (Robolectric's) PackageManager, and what the command changed in it is handed back after it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public final class AdbDaemon implements AutoCloseable {

    public static final int PORT = 5555;

    private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            WRTE = 0x45545257, CLSE = 0x45534c43;
    private static final int VERSION = 0x01000000, MAX_DATA = 4096;

    private final Path state;
    private final ServerSocket server;
    private final Thread acceptor;

    /** Starts listening; pm's package list lives in state. */
    public AdbDaemon(Path state) throws IOException {
        this.state = state;
        Files.createDirectories(state);
        Files.createDirectories(Paths.get("/data/local/tmp"));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        acceptor = new Thread(this::accept, "adbd");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** pm's package list: name, versionCode and versionName a line. */
    private Path packages() {
        return state.resolve("packages");
    }

    /** Stops listening; the port is free once the accepting thread has left. */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "adbd-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            int nextId = 1;
            while (true) {
                Message m = read(in);
                if (m.command == CNXN) {
                    write(out, CNXN, VERSION, MAX_DATA, "device::\0".getBytes(StandardCharsets.UTF_8));
                } else if (m.command == OPEN) {
                    String dest = new String(m.data, StandardCharsets.UTF_8).replace("\0", "");
                    int local = nextId++;
                    if (!dest.startsWith("shell:")) {
                        write(out, CLSE, 0, m.arg0, new byte[0]);
                        continue;
                    }
                    write(out, OKAY, local, m.arg0, new byte[0]);
                    byte[] output = run(dest.substring(6));
                    boolean closed = false;
                    for (int at = 0; at < output.length && !closed; at += MAX_DATA) {
                        write(out, WRTE, local, m.arg0,
                                Arrays.copyOfRange(output, at, Math.min(output.length, at + MAX_DATA)));
                        // Waits for the client's go-ahead; a CLSE from it ends the stream early.
                        int c;
                        while ((c = read(in).command) != OKAY) if (c == CLSE) { closed = true; break; }
                    }
                    if (!closed) write(out, CLSE, local, m.arg0, new byte[0]);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client hung up: this connection is done.
        }
    }

    private synchronized byte[] run(String command) throws IOException, InterruptedException {
        Map<String, String> before = hostPackages();
        Files.write(packages(), before.values());
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", command)
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        String bin = Paths.get("stubs/bin").toAbsolutePath().toString();
        pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        pb.environment().put("PM_STATE", packages().toString());
        Process p = pb.start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream is = p.getInputStream()) {
            is.transferTo(buf);
        }
        p.waitFor();
        handBack(before);
        return buf.toByteArray();
    }

    /** The packages that the host's PackageManager lists, as pm's lines by name. */
    private static Map<String, String> hostPackages() {
        Map<String, String> lines = new TreeMap<>();
        for (PackageInfo p : RuntimeEnvironment.getApplication().getPackageManager().getInstalledPackages(0)) {
            lines.put(p.packageName, p.packageName + " " + p.getLongVersionCode() + " "
                    + (p.versionName == null ? "" : p.versionName));
        }
        return lines;
    }

    /**
     * Hands what pm changed in its list on to the host's PackageManager: an uninstalled package is
     * deleted, an installed one added, a replaced one gets the new versions and keeps the rest.
     */
    private void handBack(Map<String, String> before) throws IOException {
        ShadowPackageManager host = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        Map<String, String> after = new HashMap<>();
        for (String line : Files.readAllLines(packages())) after.put(line.split(" ", 2)[0], line);
        for (String name : before.keySet()) if (!after.containsKey(name)) host.removePackage(name);
        for (Map.Entry<String, String> e : after.entrySet()) {
            String name = e.getKey(), line = e.getValue();
            if (line.equals(before.get(name))) continue;
            String[] f = line.split(" ", 3);
            PackageInfo p = host.getInternalMutablePackageInfo(name);
            boolean added = p == null;
            if (added) {
                p = new PackageInfo();
                p.packageName = name;
                p.applicationInfo = new ApplicationInfo();
                p.applicationInfo.packageName = name;
            }
            p.setLongVersionCode(Long.parseLong(f[1]));
            p.versionName = f.length > 2 ? f[2] : "";
            if (added) host.installPackage(p);
        }
    }

    private static final class Message {
        int command, arg0, arg1;
        byte[] data;
    }

    // A message is a 24-byte little-endian header (command, arg0, arg1, length, checksum,
    // magic) and its payload.
    private static Message read(DataInputStream in) throws IOException {
        byte[] head = new byte[24];
        in.readFully(head);
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        Message m = new Message();
        m.command = b.getInt();
        m.arg0 = b.getInt();
        m.arg1 = b.getInt();
        int len = b.getInt();
        if (len < 0 || len > 1 << 20) throw new EOFException("bad length " + len);
        m.data = new byte[len];
        in.readFully(m.data);
        return m;
    }

    private static void write(OutputStream out, int command, int arg0, int arg1, byte[] data)
            throws IOException {
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum)
                .putInt(~command).put(data);
        out.write(b.array());
        out.flush();
    }
}
