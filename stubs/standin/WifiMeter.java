// Stands in for the light meter's Wi-Fi side, which is not here: a telnet-like shell on TCP 23 (a "# "
// prompt on connect and after every command) and an HTTP file server on port 80 (GET /sd/<file>),
// both on loopback only. Its SD card is a map of file names to text. When the card is remounted (and
// the meter is not kept busy) it takes the command files the app wrote and writes the result files
// from what the run gave it: the model line, a spectrum, a flicker series.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiMeter {
    private static final Pattern RM = Pattern.compile("^rm /mnt/sd/([^;\\s]+)");
    private static final Pattern ECHO = Pattern.compile("^echo \"(.*)\" > /mnt/sd/([^;\\s]+)");
    private static final Pattern TEST = Pattern.compile("^\\[\\[ -f /mnt/sd/(\\S+) \\]\\]");
    private static final Pattern COMMAND = Pattern.compile("(Model|(Measure|Flicker|Status|Dark|Setting)_.*)\\.cfg");

    /** Info_MODEL.cfg's line, "key=value" with the model name as value. */
    public volatile String modelInfo = "";
    /** Spectral irradiance in mW/m^2/nm, one value per nm from startNm, and the integration time. */
    public volatile float[] spectrum = new float[0];
    public volatile int startNm;
    public volatile int iTimeUs;
    /** Voltages sampled at the requested frequency, repeated for as many samples as asked. */
    public volatile float[] flicker = new float[0];
    /** The command files taken, in order. */
    public final List<String> taken = Collections.synchronizedList(new ArrayList<String>());
    /** The shell commands received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** Remounts still to come while the meter is busy: it takes the command files at the next one after these. */
    public volatile int busyRemounts;

    private final Map<String, String> sd = new ConcurrentHashMap<>();
    private ServerSocket shell, http;
    private volatile Socket client;

    public WifiMeter start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        shell = new ServerSocket(23, 1, loopback);
        http = new ServerSocket(80, 10, loopback);
        new Thread(this::serveShell, "meter-shell").start();
        new Thread(this::serveHttp, "meter-http").start();
        return this;
    }

    /** Closes both servers and the open shell connection; the two threads then end. */
    public void stop() throws IOException {
        shell.close();
        http.close();
        Socket c = client;
        if (c != null) c.close();
    }

    private void serveShell() {
        while (!shell.isClosed()) {
            try (Socket s = shell.accept()) {
                client = s;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                out.write("# ".getBytes(StandardCharsets.UTF_8));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    out.write((run(line.trim()) + "# ").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the connection or the server closed
            }
        }
    }

    private String run(String command) {
        Matcher m;
        commands.add(command);
        if ((m = RM.matcher(command)).find()) {
            sd.remove(m.group(1));
        } else if ((m = ECHO.matcher(command)).find()) {
            sd.put(m.group(2), m.group(1));
        } else if (command.startsWith("umount")) {
            if (busyRemounts > 0) busyRemounts--;
            else takeCommandFiles();
        } else if ((m = TEST.matcher(command)).find()) {
            return sd.containsKey(m.group(1)) ? "TRUE\n" : "FALSE\n";
        }
        return "";
    }

    private void takeCommandFiles() {
        for (String name : new ArrayList<>(sd.keySet())) {
            if (!COMMAND.matcher(name).matches()) continue;
            if (name.equals("Model.cfg")) sd.put("Info_MODEL.cfg", modelInfo + "\r\n");
            if (name.startsWith("Measure_")) sd.put("wifiSD.XLS", spectrumText());
            if (name.startsWith("Flicker_")) sd.put("Data_FLICKER.xls", flickerText(sd.get(name)));
            sd.remove(name);
            taken.add(name);
        }
    }

    private String spectrumText() {
        StringBuilder b = new StringBuilder();
        b.append("Model Name\t").append(modelInfo.substring(modelInfo.indexOf('=') + 1)).append("\r\n");
        b.append("I-Time (us)\t").append(iTimeUs).append("\r\n\r\nSPD:\r\n");
        for (int i = 0; i < spectrum.length; i++) {
            b.append(String.format(Locale.ROOT, "%dnm(mW/m^2)\t%.6f\r\n", startNm + i, spectrum[i]));
        }
        return b.toString();
    }

    /** content is "<freq>, <count>" as the app writes it. */
    private String flickerText(String content) {
        String[] p = content.split(",");
        float freq = Float.parseFloat(p[0].trim());
        int count = Integer.parseInt(p[1].trim());
        StringBuilder b = new StringBuilder();
        b.append("Sample Number\t").append(count).append("\nSample Frequency\t").append(p[0].trim());
        b.append("\n\nTime(sec)\tVoltage\n");
        for (int i = 0; i < count; i++) {
            b.append(String.format(Locale.ROOT, "%.8f\t%.6f\n", i / freq, flicker[i % flicker.length]));
        }
        return b.toString();
    }

    private void serveHttp() {
        while (!http.isClosed()) {
            try (Socket s = http.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String[] request = String.valueOf(in.readLine()).split(" ");
                for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                    // headers are not needed
                }
                String body = request.length > 1 && request[1].startsWith("/sd/") ? sd.get(request[1].substring(4)) : null;
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                String status = body == null ? "404 Not Found" : "200 OK";
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // the connection or the server closed
            }
        }
    }
}
