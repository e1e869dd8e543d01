/*
 * A small stand-in for the TN5250 terminal server that provengo's tn5250 library talks to over HTTP
 * (option tn5250.server), written from its callers (torrotro.libraries.tn5250.Tn5250Actuator).
 * It is not a 5250 emulator: it holds a 24x80 screen of text with two screens, a sign-on screen
 * (fields User and Password; Tab moves between them, Enter signs on) and a main menu (type an option,
 * Enter selects it; option 90 or F3 signs off).
 *   GET  /screen             the screen, 24 lines of 80 characters
 *   POST /type  (body text)  types the text into the field at the cursor; answers the screen
 *   POST /key   (body key)   presses a key: Enter, Tab, F3; answers the screen
 * Run: java -cp target/provengo.jar tn5250stub.Tn5250StubServer PORT
 */
package tn5250stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Tn5250StubServer {

    private boolean signedOn = false;
    private String user = "";
    private final String[] fields = {"", ""}; // sign-on: user, password; menu: option (fields[0])
    private int cursor = 0;
    private String message = "";

    public static void main(String[] args) throws IOException {
        Tn5250StubServer terminal = new Tn5250StubServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", terminal::handle);
        server.start();
        System.out.println("TN5250 stub terminal listening on port " + args[0]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        if (path.endsWith("/type")) {
            fields[cursor] += body;
        } else if (path.endsWith("/key")) {
            pressKey(body.trim());
        } else if (!path.endsWith("/screen")) {
            status = 404;
        }
        byte[] answer = (status == 200 ? screen() : "Unknown request " + path).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private void pressKey(String key) {
        message = "";
        if (key.equalsIgnoreCase("Tab")) {
            cursor = signedOn ? 0 : 1 - cursor;
        } else if (key.equalsIgnoreCase("F3") || (signedOn && key.equalsIgnoreCase("Enter") && fields[0].trim().equals("90"))) {
            signedOn = false;
            fields[0] = fields[1] = "";
            cursor = 0;
        } else if (key.equalsIgnoreCase("Enter") && !signedOn) {
            if (fields[0].isBlank()) {
                message = "User must be entered.";
            } else {
                signedOn = true;
                user = fields[0].trim();
                fields[0] = fields[1] = "";
                cursor = 0;
            }
        } else if (key.equalsIgnoreCase("Enter")) {
            message = "Option " + fields[0].trim() + " selected.";
            fields[0] = "";
        } else {
            message = "Key " + key + " is not allowed.";
        }
    }

    private String screen() {
        String[] lines = new String[24];
        Arrays.fill(lines, "");
        if (!signedOn) {
            lines[0] = "                                  Sign On";
            lines[2] = "                              System . . . . . :   STUB5250";
            lines[4] = "              User . . . . . . . . . . . . . .   " + fields[0];
            lines[5] = "              Password . . . . . . . . . . . .   " + "*".repeat(fields[1].length());
        } else {
            lines[0] = "MAIN                        AS/400 Main Menu";
            lines[1] = "                                                     User:  " + user;
            lines[3] = "Select one of the following:";
            lines[5] = "     1. User tasks";
            lines[6] = "     2. Office tasks";
            lines[7] = "    90. Sign off";
            lines[20] = "Selection or command";
            lines[21] = "===> " + fields[0];
        }
        lines[23] = message;
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(String.format("%-80.80s", line)).append('\n');
        }
        return sb.toString();
    }
}
