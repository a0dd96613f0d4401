package plug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * A stand-in for one Wi-Fi smart plug, not the device itself: it answers the app's commands at
 * http://<ip>/cm?cmnd=<command> on port 80 with JSON, and keeps the plug's state (power, rule on
 * or off, its one-shot flag and the rule text). It reads the request line from a plain socket,
 * because the thermostat request holds raw '<' and '>'. The rule is stored, not run.
 *
 * Start: java -cp target/test-classes plug.PlugStandIn <ip> <name> <AM2301|DS18B20> <temperature> [humidity]
 */
public class PlugStandIn implements Runnable {

    public volatile boolean power;
    public volatile boolean ruleOn;
    public volatile boolean ruleOneShot;
    public volatile String rules = "";

    private final String name;
    private final String sensor;
    private final String temperature;
    private final String humidity;
    private final ServerSocket server;

    public PlugStandIn(String ip, String name, String sensor, String temperature, String humidity) throws IOException {
        this.name = name;
        this.sensor = sensor;
        this.temperature = temperature;
        this.humidity = humidity;
        server = new ServerSocket(80, 50, InetAddress.getByName(ip));
        new Thread(this, "plug " + ip).start();
    }

    public static void main(String[] args) throws IOException {
        new PlugStandIn(args[0], args[1], args[2], args[3], args.length > 4 ? args[4] : null);
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String target = in.readLine().split(" ")[1];
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                }
                int query = target.indexOf("cmnd=");
                String body = query < 0 ? "{\"Command\":\"Unknown\"}"
                        : command(URLDecoder.decode(target.substring(query + 5), "UTF-8"));
                byte[] bytes = body.getBytes("UTF-8");
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(bytes);
            } catch (Exception e) {
            }
        }
    }

    /** Runs one command, as the plug does, and gives its JSON answer. */
    synchronized String command(String command) {
        String[] words = command.trim().split(" ", 2);
        String argument = words.length > 1 ? words[1].trim() : "";
        switch (words[0].toLowerCase()) {
            case "backlog":
                String answer = "";
                for (String each : argument.split(";")) {
                    answer = command(each);
                }
                return answer;
            case "status":
                if (argument.equals("8")) {
                    String readings = "\"Temperature\":" + temperature + (humidity == null ? "" : ",\"Humidity\":" + humidity);
                    return "{\"StatusSNS\":{\"" + sensor + "\":{" + readings + "}}}";
                }
                return "{\"Status\":{\"FriendlyName\":[" + quote(name) + "]}}";
            case "power":
                if (argument.equalsIgnoreCase("toggle")) {
                    power = !power;
                }
                return "{\"POWER\":\"" + (power ? "ON" : "OFF") + "\"}";
            case "rule":
                if (argument.equals("0") || argument.equals("1")) {
                    ruleOn = argument.equals("1");
                } else if (argument.equals("4") || argument.equals("5")) {
                    ruleOneShot = argument.equals("5");
                } else if (!argument.isEmpty()) {
                    rules = argument;
                }
                return "{\"Rule\":\"" + (ruleOn ? "ON" : "OFF") + "\",\"Rules\":" + quote(rules) + "}";
            default:
                return "{\"Command\":\"Unknown\"}";
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
