// A plain stand-in for the Android Debug Bridge (adb): its server, speaking the adb host protocol
// that ddmlib uses, with the devices a try lists in a file it watches, and the adb commands ddmlib
// runs ("adb version", "adb start-server"). JDK only.
//
//   server:  java AdbServer.java server --port 30037 --devices devices.txt
//   as adb:  a two-line script the agent's agent.adbPath points at:
//              #!/bin/sh
//              exec java /path/to/AdbServer.java "$@"
//            (each run compiles the file; "javac -d DIR AdbServer.java" once and
//            "exec java -cp DIR AdbServer \"$@\"" answers at once)
//            and the agent started with -DANDROID_ADB_SERVER_PORT=30037 (ddmlib passes -P PORT to
//            the commands it runs). "version" prints a version; "start-server" succeeds when the
//            server answers on the port (it does not start one); "kill-server" stops it.
//
// The devices file, one device a line ('#' starts a comment), fields split by '|':
//   SERIAL | STATE | name=value | name=value ...
// STATE is device, offline or unauthorized. A name=value is a system property that "getprop"
// shows (ro.product.model=Pixel 7, ro.build.version.sdk=34 ...), or "shell:COMMAND=OUTPUT" for
// the output of another shell command, or "features=a,b" for the device's adb features. Editing
// the file adds, changes or removes devices for every client that tracks them.
//
// Host services answered: host:version, host:kill, host:track-devices, host:devices(-l),
// host:host-features, host-serial:SERIAL:features, host-serial:SERIAL:get-state, and
// host:transport:SERIAL followed by shell:COMMAND. Every request is printed.
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdbServer {
    record Device(String serial, String state, Map<String, String> props, Map<String, String> shell, String features) {
    }

    private final Path devicesFile;
    private volatile List<Device> devices = List.of();
    // Each tracking client, with whether it asked for the long form (-l).
    private final Map<OutputStream, Boolean> trackers = new ConcurrentHashMap<>();

    AdbServer(Path devicesFile) {
        this.devicesFile = devicesFile;
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(List.of(args));
        int port = envPort();
        Path devices = Path.of("devices.txt");
        for (int i = 0; i < rest.size(); ) {
            switch (rest.get(i)) {
                case "-P", "--port" -> { port = Integer.parseInt(rest.get(i + 1)); rest.subList(i, i + 2).clear(); }
                case "--devices" -> { devices = Path.of(rest.get(i + 1)); rest.subList(i, i + 2).clear(); }
                default -> i++;
            }
        }
        String command = rest.isEmpty() ? "help" : rest.get(0);
        switch (command) {
            case "server" -> new AdbServer(devices).serve(port);
            case "version" -> System.out.println("Android Debug Bridge version 1.0.41\nVersion 35.0.2-standin\n"
                    + "Installed as " + ProcessHandle.current().info().command().orElse("java"));
            case "start-server" -> {
                if (!ask(port, "host:version")) {
                    System.err.println("* no adb stand-in server on port " + port
                            + "; start it with: java AdbServer.java server --port " + port + " --devices FILE");
                    System.exit(1);
                }
            }
            case "kill-server" -> ask(port, "host:kill");
            default -> {
                System.err.println("adb stand-in: unknown command " + command);
                System.exit(1);
            }
        }
    }

    private static int envPort() {
        String env = System.getenv("ANDROID_ADB_SERVER_PORT");
        return env == null || env.isBlank() ? 5037 : Integer.parseInt(env.trim());
    }

    private static boolean ask(int port, String request) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.getOutputStream().write(frame(request));
            byte[] status = socket.getInputStream().readNBytes(4);
            return "OKAY".equals(new String(status, StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return false;
        }
    }

    // ---- the server --------------------------------------------------------------------------

    private void serve(int port) throws IOException {
        devices = read();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("adb stand-in listening on 127.0.0.1:" + port + ", devices from " + devicesFile.toAbsolutePath());
        Thread.ofPlatform().daemon().start(this::watch);
        while (true) {
            Socket socket = server.accept();
            Thread.ofVirtual().start(() -> handle(socket));
        }
    }

    private void watch() {
        String last = text();
        while (true) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            String now = text();
            if (!now.equals(last)) {
                last = now;
                devices = read();
                System.out.println("devices changed: " + devices.stream().map(d -> d.serial() + " " + d.state()).toList());
                for (Map.Entry<OutputStream, Boolean> tracker : trackers.entrySet()) {
                    try {
                        synchronized (tracker.getKey()) {
                            tracker.getKey().write(frame(list(tracker.getValue())));
                            tracker.getKey().flush();
                        }
                    } catch (IOException e) {
                        trackers.remove(tracker.getKey());
                    }
                }
            }
        }
    }

    private void handle(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String request = readRequest(in);
            if (request == null) return;
            System.out.println("request: " + request);
            if (request.equals("host:version")) {
                okay(out, String.format("%04x", 41));
            } else if (request.equals("host:kill")) {
                out.write(bytes("OKAY"));
                System.exit(0);
            } else if (request.equals("host:track-devices") || request.equals("host:track-devices-l")) {
                boolean detailed = request.endsWith("-l");
                synchronized (out) {
                    out.write(bytes("OKAY"));
                    out.write(frame(list(detailed)));
                    out.flush();
                    trackers.put(out, detailed);
                }
                // Kept open until the client goes.
                while (in.read() >= 0) {
                    // nothing is expected from the client
                }
                trackers.remove(out);
            } else if (request.equals("host:devices") || request.equals("host:devices-l")) {
                okay(out, list(request.endsWith("-l")));
            } else if (request.equals("host:host-features") || request.equals("host:features")) {
                okay(out, "");
            } else if (request.startsWith("host-serial:")) {
                String[] parts = request.substring("host-serial:".length()).split(":", 2);
                Device device = find(parts[0]);
                if (device == null) {
                    fail(out, "device '" + parts[0] + "' not found");
                } else if (parts.length > 1 && parts[1].equals("features")) {
                    okay(out, device.features());
                } else if (parts.length > 1 && parts[1].equals("get-state")) {
                    okay(out, device.state());
                } else {
                    fail(out, "unsupported: " + request);
                }
            } else if (request.startsWith("host:transport:")) {
                Device device = find(request.substring("host:transport:".length()));
                if (device == null || !device.state().equals("device")) {
                    fail(out, device == null ? "device not found" : "device " + device.state());
                    return;
                }
                out.write(bytes("OKAY"));
                out.flush();
                String service = readRequest(in);
                System.out.println("  " + device.serial() + ": " + service);
                if (service != null && service.startsWith("shell:")) {
                    out.write(bytes("OKAY"));
                    out.write(bytes(shell(device, service.substring("shell:".length()).trim())));
                } else {
                    fail(out, "unsupported: " + service);
                }
            } else {
                fail(out, "unknown host service " + request);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String shell(Device device, String command) {
        if (command.equals("getprop")) {
            StringBuilder out = new StringBuilder();
            device.props().forEach((k, v) -> out.append('[').append(k).append("]: [").append(v).append("]\n"));
            return out.toString();
        }
        if (command.startsWith("getprop ")) {
            return device.props().getOrDefault(command.substring("getprop ".length()).trim(), "") + "\n";
        }
        String output = device.shell().get(command);
        return output != null ? output + "\n" : "/system/bin/sh: " + command.split(" ")[0] + ": inaccessible or not found\n";
    }

    private Device find(String serial) {
        return devices.stream().filter(d -> d.serial().equals(serial)).findFirst().orElse(null);
    }

    private String list(boolean detailed) {
        StringBuilder out = new StringBuilder();
        for (Device d : devices) {
            out.append(d.serial()).append('\t').append(d.state());
            if (detailed) {
                out.append(" product:").append(d.props().getOrDefault("ro.product.name", "unknown"))
                        .append(" model:").append(d.props().getOrDefault("ro.product.model", "unknown").replace(' ', '_'))
                        .append(" device:").append(d.props().getOrDefault("ro.product.device", "unknown"));
            }
            out.append('\n');
        }
        return out.toString();
    }

    private String text() {
        try {
            return Files.exists(devicesFile) ? Files.readString(devicesFile) : "";
        } catch (IOException e) {
            return "";
        }
    }

    private List<Device> read() {
        List<Device> list = new ArrayList<>();
        for (String line : text().split("\\R")) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|");
            Map<String, String> props = new LinkedHashMap<>();
            Map<String, String> shell = new LinkedHashMap<>();
            String features = "";
            for (int i = 2; i < fields.length; i++) {
                String field = fields[i].strip();
                int eq = field.startsWith("shell:") ? field.lastIndexOf('=') : field.indexOf('=');
                if (eq < 0) continue;
                String name = field.substring(0, eq).strip();
                String value = field.substring(eq + 1).strip();
                if (name.startsWith("shell:")) shell.put(name.substring("shell:".length()), value);
                else if (name.equals("features")) features = value;
                else props.put(name, value);
            }
            list.add(new Device(fields[0].strip(), fields.length > 1 ? fields[1].strip() : "device", props, shell, features));
        }
        return list;
    }

    // ---- the wire format: a request or answer is 4 hex digits of length, then the text ----------

    private static String readRequest(InputStream in) throws IOException {
        byte[] length = in.readNBytes(4);
        if (length.length < 4) return null;
        int n = Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16);
        return new String(in.readNBytes(n), StandardCharsets.UTF_8);
    }

    private static void okay(OutputStream out, String payload) throws IOException {
        out.write(bytes("OKAY"));
        out.write(frame(payload));
        out.flush();
    }

    private static void fail(OutputStream out, String message) throws IOException {
        System.out.println("  FAIL " + message);
        out.write(bytes("FAIL"));
        out.write(frame(message));
        out.flush();
    }

    private static byte[] frame(String payload) {
        byte[] body = bytes(payload);
        byte[] framed = new byte[4 + body.length];
        System.arraycopy(bytes(String.format("%04x", body.length)), 0, framed, 0, 4);
        System.arraycopy(body, 0, framed, 4, body.length);
        return framed;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
