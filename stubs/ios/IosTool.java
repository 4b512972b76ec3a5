// A plain stand-in for go-ios ("ios"), the iOS device tool the agent runs: the subcommands the
// agent uses, answered for the devices a try lists. JDK only. The agent's agent.iosToolPath points
// at a two-line script:
//     #!/bin/sh
//     exec java /path/to/IosTool.java --state /path/to/state "$@"
// (each run compiles the file; the agent runs the tool every few seconds, so compile it once with
// "javac -d DIR IosTool.java" and run "exec java -cp DIR IosTool --state ... \"$@\"").
//
// The state folder holds what a try gives and what the agent did:
//   devices.txt         one device a line ('#' starts a comment), fields split by '|':
//                         UDID | Key=Value | Key=Value ...
//                       Keys are those "ios info" shows (DeviceName, ProductVersion, ProductType,
//                       CPUArchitecture ...), plus:
//                         state=ok|locked|untrusted       (ok by default) how pairing answers
//                         image=ok|download-failed|developer-mode-off|tss-failed|mount-failed
//                                                         what "image auto" does (ok by default)
//                         ddiUrl=https://deviceboxhq.com/... the image "image auto" fails to get
//   crash/UDID/*        crash reports "crash cp" finds on the device
// written by the tool:
//   mounted-UDID        the developer image mounted ("image auto" or "image mount --path")
//   installed-UDID.txt  one line per "install --path": the file name and its size
//   wda-UDID.pid        while "runwda" runs for the device
//   tunnel.pid          while "tunnel start" runs
//
// Subcommands: list, info, image auto|mount, install, runwda, forward HOSTPORT DEVICEPORT (while
// WDA runs, WDA's /status answers on HOSTPORT for device port 8100), tunnel start|ls, crash
// cp PATTERN TARGET. Answers are JSON lines on standard output; errors are JSON lines on
// standard error with exit code 1, as go-ios logs them.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class IosTool {
    private final Path state;
    private final Map<String, String> flags = new LinkedHashMap<>();
    private final List<String> words = new ArrayList<>();

    IosTool(Path state, List<String> args) {
        this.state = state;
        for (String arg : args) {
            if (arg.startsWith("--")) {
                int eq = arg.indexOf('=');
                flags.put(eq < 0 ? arg.substring(2) : arg.substring(2, eq), eq < 0 ? "" : arg.substring(eq + 1));
            } else {
                words.add(arg);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(List.of(args));
        Path state = Path.of(".");
        int at = rest.indexOf("--state");
        if (at >= 0) {
            state = Path.of(rest.get(at + 1));
            rest.subList(at, at + 2).clear();
        }
        System.exit(new IosTool(state, rest).run());
    }

    private int run() throws Exception {
        String command = words.isEmpty() ? "" : words.get(0);
        String sub = words.size() > 1 ? words.get(1) : "";
        return switch (command) {
            case "list" -> list();
            case "info" -> info();
            case "image" -> sub.equals("auto") ? imageAuto() : sub.equals("mount") ? imageMount() : unknown();
            case "install" -> install();
            case "runwda" -> runwda();
            case "forward" -> forward();
            case "tunnel" -> sub.equals("start") ? tunnelStart() : sub.equals("ls") ? tunnelLs() : unknown();
            case "crash" -> sub.equals("cp") ? crashCp() : unknown();
            default -> unknown();
        };
    }

    private int unknown() {
        return error("unknown command: " + String.join(" ", words), "");
    }

    // ---- subcommands --------------------------------------------------------------------------

    private int list() throws IOException {
        List<String> udids = devices().keySet().stream().map(IosTool::quote).toList();
        System.out.println("{\"deviceList\":[" + String.join(",", udids) + "]}");
        return 0;
    }

    private int info() throws IOException {
        Map<String, String> device = device();
        if (device == null) return noDevice();
        Integer pairingError = pairing(device);
        if (pairingError != null) return pairingError;
        StringBuilder json = new StringBuilder("{");
        device.forEach((k, v) -> {
            if (Character.isUpperCase(k.charAt(0))) {
                json.append(json.length() > 1 ? "," : "").append(quote(k)).append(':').append(quote(v));
            }
        });
        json.append(json.length() > 1 ? "," : "").append("\"UniqueDeviceID\":").append(quote(flags.get("udid")));
        System.out.println(json.append('}'));
        return 0;
    }

    private int imageAuto() throws IOException {
        Map<String, String> device = device();
        if (device == null) return noDevice();
        Integer pairingError = pairing(device);
        if (pairingError != null) return pairingError;
        String udid = flags.get("udid");
        String url = device.getOrDefault("ddiUrl", "https://deviceboxhq.com/ios/" + device.getOrDefault("ProductVersion", "17.0") + ".zip");
        switch (device.getOrDefault("image", "ok")) {
            case "download-failed" -> {
                log("info", "downloading '" + url + "' to " + flags.getOrDefault("basedir", "."));
                return error("failed downloading image", "zip: not a valid zip file");
            }
            case "developer-mode-off" -> { return error("failed mounting image", "Developer mode is not enabled on the device"); }
            case "tss-failed" -> { return error("failed mounting image", "TSS signing request was rejected"); }
            case "mount-failed" -> { return error("failed mounting image", "MountImage failed: ImageMountFailed"); }
            default -> {
                Files.writeString(state.resolve("mounted-" + udid), url);
                log("info", "image mounted");
                return 0;
            }
        }
    }

    private int imageMount() throws IOException {
        if (device() == null) return noDevice();
        Path path = Path.of(flags.getOrDefault("path", ""));
        if (!Files.isDirectory(path)) return error("failed mounting image", "no image at " + path);
        Files.writeString(state.resolve("mounted-" + flags.get("udid")), path.toString());
        log("info", "image mounted");
        return 0;
    }

    private int install() throws IOException {
        Map<String, String> device = device();
        if (device == null) return noDevice();
        Integer pairingError = pairing(device);
        if (pairingError != null) return pairingError;
        Path app = Path.of(flags.getOrDefault("path", ""));
        if (!Files.exists(app)) return error("failed installing", "no app at " + app);
        Files.writeString(state.resolve("installed-" + flags.get("udid") + ".txt"),
                app.getFileName() + " " + Files.size(app) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        log("info", "installation successful");
        return 0;
    }

    // Runs until it is stopped, like the test run that hosts WDA on the device.
    private int runwda() throws Exception {
        Map<String, String> device = device();
        if (device == null) return noDevice();
        String udid = flags.get("udid");
        List<String> installed = Files.exists(state.resolve("installed-" + udid + ".txt"))
                ? Files.readAllLines(state.resolve("installed-" + udid + ".txt")) : List.of();
        if (installed.isEmpty()) return error("failed starting WDA", "bundle " + flags.get("bundleid") + " not installed");
        Path pid = state.resolve("wda-" + udid + ".pid");
        Files.writeString(pid, String.valueOf(ProcessHandle.current().pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> pid.toFile().delete()));
        log("info", "WebDriverAgent started for " + flags.get("bundleid"));
        Thread.sleep(Long.MAX_VALUE);
        return 0;
    }

    private int forward() throws Exception {
        if (device() == null) return noDevice();
        int hostPort = Integer.parseInt(words.get(1));
        int devicePort = Integer.parseInt(words.get(2));
        Path pid = state.resolve("wda-" + flags.get("udid") + ".pid");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), hostPort), 0);
        server.createContext("/", ex -> {
            boolean wda = devicePort == 8100 && alive(pid);
            byte[] body = (wda ? "{\"value\":{\"ready\":true,\"message\":\"WebDriverAgent is ready to accept commands\"},\"sessionId\":null}"
                    : "{\"error\":\"nothing listens on device port " + devicePort + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(wda && ex.getRequestURI().getPath().equals("/status") ? 200 : 503, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        log("info", "forwarding 127.0.0.1:" + hostPort + " to device port " + devicePort);
        Thread.sleep(Long.MAX_VALUE);
        return 0;
    }

    private int tunnelStart() throws Exception {
        Path pid = state.resolve("tunnel.pid");
        Files.writeString(pid, String.valueOf(ProcessHandle.current().pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> pid.toFile().delete()));
        log("info", "tunnel agent started" + (flags.containsKey("userspace") ? " (userspace)" : ""));
        Thread.sleep(Long.MAX_VALUE);
        return 0;
    }

    private int tunnelLs() throws IOException {
        if (!alive(state.resolve("tunnel.pid"))) return error("failed to get tunnel info", "tunnel agent is not running");
        List<String> tunnels = new ArrayList<>();
        int port = 60106;
        for (String udid : devices().keySet()) {
            tunnels.add("{\"udid\":" + quote(udid) + ",\"address\":\"fd00::1\",\"rsdPort\":" + (port++)
                    + ",\"userspaceTun\":true}");
        }
        System.out.println("[" + String.join(",", tunnels) + "]");
        return 0;
    }

    private int crashCp() throws IOException {
        if (device() == null) return noDevice();
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + words.get(2));
        Path target = Path.of(words.get(3));
        Files.createDirectories(target);
        Path dir = state.resolve("crash").resolve(flags.get("udid"));
        int copied = 0;
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                for (Path p : list.toList()) {
                    if (matcher.matches(p.getFileName())) {
                        Files.copy(p, target.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        copied++;
                    }
                }
            }
        }
        log("info", copied + " crash reports copied to " + target);
        return 0;
    }

    // ---- the devices a try lists ------------------------------------------------------------------

    private Map<String, Map<String, String>> devices() throws IOException {
        Map<String, Map<String, String>> devices = new LinkedHashMap<>();
        Path file = state.resolve("devices.txt");
        if (!Files.exists(file)) return devices;
        for (String line : Files.readAllLines(file)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|");
            Map<String, String> device = new LinkedHashMap<>();
            for (int i = 1; i < fields.length; i++) {
                int eq = fields[i].indexOf('=');
                if (eq > 0) device.put(fields[i].substring(0, eq).strip(), fields[i].substring(eq + 1).strip());
            }
            devices.put(fields[0].strip(), device);
        }
        return devices;
    }

    private Map<String, String> device() throws IOException {
        String udid = flags.get("udid");
        return udid == null ? null : devices().get(udid);
    }

    // lockdownd's answers for a locked device and for one whose user has not trusted this host.
    private static Integer pairing(Map<String, String> device) {
        return switch (device.getOrDefault("state", "ok")) {
            case "locked" -> error("failed starting lockdown session", "lockdown error: PasswordProtected");
            case "untrusted" -> error("failed pairing", "lockdown error: PairingDialogResponsePending");
            default -> null;
        };
    }

    private int noDevice() {
        return error("device not found", "no device with udid " + flags.get("udid"));
    }

    private static boolean alive(Path pidFile) {
        try {
            return Files.exists(pidFile) && ProcessHandle.of(Long.parseLong(Files.readString(pidFile).trim()))
                    .map(ProcessHandle::isAlive).orElse(false);
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    private static void log(String level, String msg) {
        System.out.println("{\"level\":" + quote(level) + ",\"msg\":" + quote(msg) + "}");
    }

    private static int error(String msg, String err) {
        System.err.println("{\"level\":\"fatal\",\"msg\":" + quote(msg) + ",\"err\":" + quote(err) + "}");
        return 1;
    }

    private static String quote(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }
}
