// Stand-in for Discord, for one bot in one guild: the REST API over HTTPS on 127.0.0.1:443 and the
// gateway (WebSocket over TLS) on 127.0.0.2:443, with a self-signed certificate that keytool makes.
// Its main reads slash commands typed on standard input and sends them to the connected bot.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.yaml.snakeyaml.Yaml;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class DiscordStandIn {
    private static final String KEYSTORE = "stubs/target/discord.p12", PASSWORD = "standin";
    private static final String BOT_ID = "1100000000000000001", CHANNEL_ID = "1100000000000000003";
    private static final String BOT = "{\"id\":\"" + BOT_ID + "\",\"username\":\"DiscordStats\",\"discriminator\":\"0000\"}";
    private static final String USER = "{\"id\":\"1100000000000000002\",\"username\":\"Admin\",\"discriminator\":\"0000\"}";

    /** Each request of the bot, as printed: method, path and body. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final String token, guildId;
    private final AtomicLong sequence = new AtomicLong();
    private final HttpsServer rest;
    private final ServerSocket gateway;
    private volatile OutputStream bot;

    public DiscordStandIn(String token, String guildId) throws Exception {
        this.token = token;
        this.guildId = guildId;
        if (!new File(KEYSTORE).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD).inheritIO().start().waitFor();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new File(KEYSTORE), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        rest = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(tls));
        rest.createContext("/api/v10/", this::answer);
        rest.start();
        gateway = tls.getServerSocketFactory().createServerSocket(443, 0, InetAddress.getByName("127.0.0.2"));
        new Thread(() -> {
            while (!gateway.isClosed()) {
                try {
                    Socket socket = gateway.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
    }

    public void close() throws IOException {
        rest.stop(0);
        gateway.close();
    }

    private void log(String line) {
        System.out.println(line);
        received.add(line);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v10/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        log(exchange.getRequestMethod() + " " + path + " " + body);
        int status = 200;
        String reply = null;
        if (path.equals("users/@me")) {
            // Only users/@me checks the Authorization header; every other path answers whatever
            // the token, whereas Discord rejects a bad token on every endpoint.
            if (("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) reply = BOT;
            else status = 401;
        } else if (path.endsWith("/commands")) {
            List<Map<String, Object>> commands = new Yaml().load(body);
            // Registered commands get fresh ids and are echoed back without being stored or
            // validated, unlike Discord, which keeps them and returns errors for invalid ones.
            commands.forEach(command -> command.put("id", snowflake()));
            reply = json(commands);
        } else if (path.endsWith("/messages/@original")) {
            Map<String, Object> message = new Yaml().load(body);
            ((List<Map<String, Object>>) message.getOrDefault("embeds", List.of())).forEach(embed -> embed.put("type", "rich"));
            message.putAll(Map.of("id", snowflake(), "type", 0, "channel_id", CHANNEL_ID, "author", new Yaml().load(BOT),
                    "mentions", List.of(), "mention_roles", List.of()));
            reply = json(message);
        } else {
            // Interaction callbacks get 204 with no body, and any other path gets 404, where
            // Discord serves many more endpoints.
            status = path.endsWith("/callback") ? 204 : 404;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** One gateway connection: the WebSocket handshake, then HELLO, heartbeats, IDENTIFY and RESUME. */
    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String key = "";
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            }
            byte[] accept = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF_8));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.getEncoder().encodeToString(accept) + "\r\n\r\n").getBytes(UTF_8));
            // The heartbeat interval is fixed and no heartbeat deadline is enforced, whereas
            // Discord closes a connection that stops sending heartbeats.
            send(out, "{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
            for (int first = in.read(); first >= 0 && (first & 0x0F) != 8; first = in.read()) {
                int length = in.read() & 0x7F;
                if (length == 126) length = in.read() << 8 | in.read();
                byte[] mask = in.readNBytes(4), data = in.readNBytes(length);
                for (int i = 0; i < length; i++) data[i] ^= mask[i % 4];
                if ((first & 0x0F) != 1) continue;
                Map<String, Object> payload = new Yaml().load(new String(data, UTF_8));
                switch ((Integer) payload.get("op")) {
                    case 1 -> send(out, "{\"op\":11}");
                    // RESUME is always refused with a non-resumable invalid session, so the client
                    // has to identify again; Discord resumes a recent session.
                    case 6 -> send(out, "{\"op\":9,\"d\":false}");
                    case 2 -> {
                        log("IDENTIFY");
                        bot = out;
                        // The guild sent here holds only the bot as member, no roles and one text
                        // channel.
                        dispatch(out, "READY", "{\"session_id\":\"" + UUID.randomUUID() + "\",\"user\":" + BOT
                                + ",\"private_channels\":[],\"guilds\":[{\"id\":\"" + guildId + "\",\"unavailable\":true}],\"application\":{\"id\":\"" + BOT_ID + "\",\"flags\":0}}");
                        dispatch(out, "GUILD_CREATE", "{\"id\":\"" + guildId + "\",\"name\":\"Serveur Discord\",\"afk_timeout\":300,"
                                + "\"member_count\":1,\"members\":[{\"user\":" + BOT + ",\"roles\":[]}],"
                                + "\"roles\":[],\"channels\":[{\"id\":\"" + CHANNEL_ID + "\",\"type\":0,\"name\":\"general\",\"position\":0,"
                                + "\"permission_overwrites\":[]}],\"threads\":[],\"guild_scheduled_events\":[],\"emojis\":[],\"voice_states\":[]}");
                    }
                    default -> { }
                }
            }
        } catch (Exception e) {
            System.out.println("Gateway : " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') line.append((char) c);
        return line.toString();
    }

    private static void send(OutputStream out, String text) throws IOException {
        byte[] data = text.getBytes(UTF_8);
        synchronized (out) {
            out.write(0x81);
            if (data.length < 126) out.write(data.length);
            else out.write(new byte[] {126, (byte) (data.length >> 8), (byte) data.length});
            out.write(data);
            out.flush();
        }
    }

    private void dispatch(OutputStream out, String event, String data) throws IOException {
        send(out, "{\"op\":0,\"t\":\"" + event + "\",\"s\":" + sequence.incrementAndGet() + ",\"d\":" + data + "}");
    }

    /** A typed slash command, such as "/stats joueur:Steve", sent to the bot as an interaction. */
    public void interact(String line) throws IOException {
        if (bot == null) {
            System.out.println("Aucun bot connecté.");
            return;
        }
        String[] words = line.trim().substring(1).split("\\s+");
        List<Map<String, Object>> options = new ArrayList<>();
        for (int i = 1; i < words.length; i++) {
            String[] option = words[i].split(":", 2);
            // Every option is sent as a string option of type 3, whatever the command declared,
            // while Discord sends integers, users and other kinds with their own types.
            options.add(Map.of("name", option[0], "type", 3, "value", option[1]));
        }
        String id = snowflake();
        dispatch(bot, "INTERACTION_CREATE", "{\"id\":\"" + id + "\",\"type\":2,"
                + "\"token\":\"interaction-" + id + "\",\"channel_id\":\"" + CHANNEL_ID + "\",\"channel\":{\"id\":\"" + CHANNEL_ID
                + "\",\"type\":0,\"name\":\"general\"},\"guild\":{\"id\":\"" + guildId + "\"},"
                + "\"member\":{\"user\":" + USER + ",\"roles\":[]},"
                + "\"context\":0,\"authorizing_integration_owners\":{},\"data\":{\"id\":\"" + snowflake()
                + "\",\"name\":\"" + words[0] + "\",\"type\":1,\"options\":" + json(options) + "}}");
    }

    /** A Discord id made of the current time, as Discord makes them. */
    private static String snowflake() {
        // The low 22 bits come from System.nanoTime instead of the worker, process and increment
        // fields of a Discord id.
        return String.valueOf((System.currentTimeMillis() - 1420070400000L) << 22 | System.nanoTime() & 0x3FFFFF);
    }

    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> json(e.getKey().toString()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List<?> list) return list.stream().map(DiscordStandIn::json).collect(Collectors.joining(",", "[", "]"));
        if (value instanceof String text) return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        return String.valueOf(value);
    }

    /** Arguments: the bot's token and the guild's id. */
    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(args[0], args[1]);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.startsWith("/")) discord.interact(line);
        }
    }
}
