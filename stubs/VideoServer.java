// Stand-in for the video server (DVR) that the MIDlet logs in to and plays frames from; the real
// server can't be had here. It listens on 127.0.0.1 only and prints each request line it gets.
//   java stubs/VideoServer.java PORT USER PASSWORD CHANNELS
// GET /login?usr=U+pwd=P answers login=ok&chnnum=NN for the account it was started with, else
// login=no. GET /play?chn=NN+usr=U+pwd=P+ptz=MOVE+quality=Q answers one 176x144 PNG frame of
// channel NN, drawn from the request and that channel's camera position, which MOVE changes.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class VideoServer {
    static String user;
    static String password;
    static int channels;
    /** pan, tilt and zoom of each channel's camera */
    static final Map<String, int[]> cameras = new HashMap<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        user = args[1];
        password = args[2];
        channels = Integer.parseInt(args[3]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", VideoServer::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                + (query == null ? "" : "?" + query));
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("\\+")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        boolean known = user.equals(params.get("usr")) && password.equals(params.get("pwd"));
        byte[] body;
        String type = "text/plain";
        if (path.equals("/login")) {
            body = (known ? String.format("login=ok&chnnum=%02d", channels) : "login=no").getBytes();
        } else if (path.equals("/play") && known) {
            body = frame(params.get("chn"), params.get("ptz"), params.get("quality"));
            type = "image/png";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Moves the channel's camera one step and draws what it sees. */
    static synchronized byte[] frame(String channel, String move, String quality) throws IOException {
        int[] camera = cameras.computeIfAbsent(channel, c -> new int[3]);
        if ("left".equals(move)) camera[0]--;
        if ("rght".equals(move)) camera[0]++;
        if ("upup".equals(move)) camera[1]++;
        if ("down".equals(move)) camera[1]--;
        if ("zmin".equals(move)) camera[2]++;
        if ("zout".equals(move)) camera[2]--;
        BufferedImage image = new BufferedImage(176, 144, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 60, 90));
        g.fillRect(0, 0, 176, 144);
        // a mark that moves against the camera, larger when zoomed in
        int size = Math.max(4, 20 + 4 * camera[2]);
        g.setColor(Color.ORANGE);
        g.fillOval(88 - size / 2 - 6 * camera[0], 72 - size / 2 + 6 * camera[1], size, size);
        g.setColor(Color.WHITE);
        g.drawString("CH " + channel + "  Q " + quality, 8, 16);
        g.drawString("pan " + camera[0] + " tilt " + camera[1] + " zoom " + camera[2], 8, 136);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
