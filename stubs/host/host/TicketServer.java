/*
 * Answers the app's ticket messages from in-memory state on a loopback socket, speaking only part
 * of HTTP/1.1: one request per connection, a body read only by Content-Length, and replies of 200
 * or 404. No payment page or card completes a payment here, because only setPaid marks a
 * transaction paid.
 */
package host;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the mobile-ticket server (BimConstants.getServerUrl(): "Konverter.ashx" form POSTs
 * and the "Agreement.aspx" page). Each message (form field "m") is answered from its parameters and
 * this server's state, in the app's wire format: UTF-8 records split by U+001E, "0" first for OK or
 * "-1", title, body for an error. Every answer carries a Date header from the server clock.
 *
 * It registers phones (rp36; the activation code it "sends by SMS" is printed to standard output,
 * and only that code is accepted by qp87) and changes their number (sw28, with a new code sent the
 * same way, which qp87 then wants), keeps the user agreement version (ua93, Agreement.aspx),
 * offers ticket types for a journey ticket key (td21), prepares payments (pw56, pe72, ps11) and
 * serves the payment page, whose form leads to its "PaymentProcessed" address. It is a billing
 * stand-in: a payment's status (qc59, bt19) is pending and then failed (at once when its payment
 * page has sent the buyer on to "PaymentProcessed": the provider is done with it; bt19, a stored-card
 * charge with no page, at once); only code among the tests
 * may set a transaction paid ({@link #setPaid(String)}), after which qc59/bt19 hand out that
 * transaction's tickets and colour patterns. It keeps the tickets it issued for ac43, ar17, s14,
 * ts78, f33, tr63, ci18 and answers cs42 with its clock. Card registration (rc00, its page, cc01)
 * stores a test card once its page has been sent.
 *
 * HTTP/1.1 is spoken over plain sockets (one request per connection), so that the Date header is
 * the server clock's ({@link #setClockOffset(long)}), which the JDK's HttpServer would overwrite.
 */
public class TicketServer {

    static final char RS = '\u001e';
    static final TimeZone SERVER_ZONE = TimeZone.getTimeZone("Europe/Stockholm");
    /** A payment is pending this long, then it has failed (unless a test set it paid). */
    static final long PENDING_MILLIS = 10 * 60 * 1000;
    /** The longest clock sync round trip the server accepts. */
    static final long MAX_CLOCK_SYNC_ROUND_TRIP_MS = 5000;
    /** Colour patterns are handed out for this many days from today. */
    static final int PATTERN_DAYS = 3;
    static final int TICKET_VALIDITY_MINUTES = 90;
    static final int JUST_ACTIVATED_INDICATION_SECS = 10;
    static final int[][] PALETTE = { { 0xD32F2F, 0xFFEB3B }, { 0x1976D2, 0x8BC34A }, { 0x7B1FA2, 0xFF9800 },
            { 0x00796B, 0xE91E63 }, { 0x5D4037, 0x03A9F4 } };

    static final List<TicketServer> RUNNING = new CopyOnWriteArrayList<TicketServer>();

    static class Registration {
        String appId, guid, phone, code, newPhone;
        boolean confirmed;
        final List<String[]> cards = new ArrayList<String[]>(); // panHash, masked, type, valid date
    }

    static class TicketType {
        final int id, iconId;
        final String name;
        final int priceOre;

        TicketType(int id, int iconId, String name, int priceOre) {
            this.id = id;
            this.iconId = iconId;
            this.name = name;
            this.priceOre = priceOre;
        }
    }

    static class Offer {
        String from, to;
        String[] zones;
        List<TicketType> types = new ArrayList<TicketType>();
    }

    static class Transaction {
        String id, appId, email, type, panHash;
        Offer offer;
        int[] counts;
        boolean returnTrip, paid, delivered, swish, processed;
        long created;
        final List<Ticket> tickets = new ArrayList<Ticket>();
    }

    static class Ticket {
        String id, uuid, appId, from, to, typeName, price;
        int iconId;
        String[] zones;
        long created;
        int validityMinutes;
        boolean revoked;
        final List<String> reports = new ArrayList<String>();
    }

    /** Every request as "m p0=... p1=...", for tests to read. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** The alarm texts sent with lw81. */
    public final List<String> alarms = new CopyOnWriteArrayList<String>();

    private final ServerSocket socket;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String base;
    private final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();
    private final Map<String, Offer> offers = new LinkedHashMap<String, Offer>();
    private final Map<String, Transaction> transactions = new LinkedHashMap<String, Transaction>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<String, Ticket>();
    private final Map<String, String[]> cardRegistrations = new LinkedHashMap<String, String[]>();
    private final AtomicInteger seq = new AtomicInteger(1000);
    private final Random random = new Random();
    private int agreementVersion = 1;
    private int ticketValidityMinutes = TICKET_VALIDITY_MINUTES;
    private volatile long clockOffset;

    private TicketServer(ServerSocket socket, String scheme, String host) {
        this.socket = socket;
        this.base = scheme + "://" + host + ":" + socket.getLocalPort() + "/";
        executor.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    try {
                        executor.execute(() -> serve(connection));
                    } catch (RejectedExecutionException e) {
                        // stop() came between: close it, so that the caller is not left waiting for an answer
                        connection.close();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        RUNNING.add(this);
        log("listening on " + base);
    }

    /** Starts a plain HTTP server on 127.0.0.1 (port 0 = any free port). */
    public static TicketServer start(int port) {
        try {
            return new TicketServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), "http", "127.0.0.1");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts an HTTPS server on 127.0.0.1 with the certificate of "mobile.transit.example" signed by
     * the CA that the app pins (raw/keystore). Its url() uses that host name, so the app's host
     * check and pinned trust store pass only where the name resolves to 127.0.0.1 (for example
     * with -Djdk.net.hosts.file pointing at a file with "127.0.0.1 mobile.transit.example").
     */
    public static TicketServer startHttps(int port) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(TicketServerTls.PKCS12_BASE64)),
                    TicketServerTls.PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, TicketServerTls.PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            ServerSocket socket = context.getServerSocketFactory().createServerSocket(port, 50,
                    InetAddress.getLoopbackAddress());
            return new TicketServer(socket, "https", "mobile.transit.example");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base URL for the app's setting (system property bim.serverUrl), ending in "/". */
    public String url() {
        return base;
    }

    public void stop() {
        RUNNING.remove(this);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    // ---- for tests and the device -------------------------------------------------------------

    /** Sets a transaction paid, as the payment provider would. Only tests call this. */
    public static void setPaid(String transactionId) {
        for (TicketServer s : RUNNING) {
            synchronized (s) {
                Transaction t = s.transactions.get(transactionId);
                if (t != null && !t.paid) {
                    t.paid = true;
                    s.issueTickets(t);
                }
            }
        }
    }

    /** The activation code "sent by SMS" to this phone, or null. */
    public synchronized String activationCode(String phone) {
        for (Registration r : registrations.values()) {
            if (r.phone.equals(phone) || phone.equals(r.newPhone)) {
                return r.code;
            }
        }
        return null;
    }

    public synchronized void setAgreementVersion(int version) {
        agreementVersion = version;
    }

    /** Tickets paid from now on are valid this long from activation (a day ticket: 24 * 60). */
    public synchronized void setTicketValidityMinutes(int minutes) {
        ticketValidityMinutes = minutes;
    }

    /** Offers tickets from/to with the given zones for a journey ticket key. */
    public synchronized void addOffer(String jtk, String from, String to, String... zones) {
        Offer offer = defaultOffer(jtk);
        offer.from = from;
        offer.to = to;
        offer.zones = zones;
        offers.put(jtk, offer);
    }

    /** The ids of the transactions prepared so far, oldest first. */
    public synchronized List<String> transactionIds() {
        return new ArrayList<String>(transactions.keySet());
    }

    /** Withdraws a ticket: ac43 refuses it and ts78 tells the phone to remove it. */
    public synchronized void revoke(String ticketId) {
        Ticket t = tickets.get(ticketId);
        if (t != null) {
            t.revoked = true;
        }
    }

    /** The status reports (s14) received for a ticket, as "status@serverLocalMillis". */
    public synchronized List<String> reports(String ticketId) {
        Ticket t = tickets.get(ticketId);
        return t == null ? new ArrayList<String>() : new ArrayList<String>(t.reports);
    }

    /** Moves the server clock (cs42 and the Date header) by the given offset from real time. */
    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void log(String text) {
        System.out.println("TicketServer: " + text);
    }

    /** Reads one request from the connection, answers it and closes the connection. */
    private void serve(Socket connection) {
        try (Socket c = connection) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            // Only a Content-Length header gives a body here. A chunked request body, which an
            // HTTP/1.1 server must accept, is read as empty because length stays 0.
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            for (int read = 0; read < length;) {
                int n = in.read(body, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            handle(c.getOutputStream(), requestLine[0], URI.create(requestLine[1]),
                    new String(body, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            log("connection failed: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private void handle(OutputStream out, String method, URI uri, String body) throws IOException {
        String answer;
        String contentType = "text/plain; charset=utf-8";
        try {
            String path = uri.getPath();
            List<String[]> params = parseForm(uri.getRawQuery());
            if ("POST".equals(method)) {
                params.addAll(parseForm(body));
            }
            if (path.endsWith("/Konverter.ashx")) {
                synchronized (this) {
                    answer = message(new Params(params));
                }
            } else {
                contentType = "text/html; charset=utf-8";
                synchronized (this) {
                    answer = page(path, new Params(params));
                }
                if (answer == null) {
                    reply(out, 404, contentType, "<html><body>Sidan finns inte</body></html>");
                    return;
                }
            }
        } catch (RuntimeException e) {
            log("error " + e);
            answer = records("-1", "Serverfel", String.valueOf(e));
        }
        reply(out, 200, contentType, answer);
    }

    private void reply(OutputStream out, int code, String contentType, String body) throws IOException {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Every status other than 200 is sent with the reason "Not Found", and handle only ever
        // passes 200 or 404.
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n"
                + "Date: " + date.format(new Date(now())) + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        // The Connection: close header ends every exchange, and serve closes the socket after one
        // reply. An HTTP/1.1 client's default persistent connection therefore never carries a
        // second request.
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static List<String[]> parseForm(String form) {
        List<String[]> list = new ArrayList<String[]>();
        if (form == null || form.isEmpty()) {
            return list;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            list.add(new String[] { URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8) });
        }
        return list;
    }

    /** The form fields in order; a key may repeat. */
    static class Params {
        final List<String[]> list;

        Params(List<String[]> list) {
            this.list = list;
        }

        String get(String key) {
            for (String[] p : list) {
                if (p[0].equals(key)) {
                    return p[1];
                }
            }
            return null;
        }

        List<String> all(String key) {
            List<String> values = new ArrayList<String>();
            for (String[] p : list) {
                if (p[0].equals(key)) {
                    values.add(p[1]);
                }
            }
            return values;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder(String.valueOf(get("m")));
            for (String[] p : list) {
                if (!p[0].equals("m")) {
                    b.append(' ').append(p[0]).append('=').append(p[1]);
                }
            }
            return b.toString();
        }
    }

    static String records(Object... records) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < records.length; i++) {
            if (i > 0) {
                b.append(RS);
            }
            b.append(records[i]);
        }
        return b.toString();
    }

    static String error(String title, String body) {
        return records("-1", title, body);
    }

    // ---- messages ------------------------------------------------------------------------------

    private String message(Params p) {
        String m = p.get("m");
        requests.add(p.toString());
        if ("rp36".equals(m)) {
            return registerPhone(p);
        }
        if ("cc01".equals(m)) {
            return confirmCardRegistration(p);
        }
        if ("ua93".equals(m)) {
            // Asked before registration too (the agreement comes first on the first launch).
            return records("0", agreementVersion);
        }
        Registration r = registrations.get(p.get("p0"));
        if (r == null || !r.guid.equals(p.get("p1"))) {
            return error("Okänd telefon", "Telefonen är inte registrerad. Registrera den på nytt.");
        }
        if ("qp87".equals(m)) {
            return confirmCode(r, p);
        }
        if (!r.confirmed) {
            return error("Ej registrerad", "Ange koden från SMS:et för att slutföra registreringen.");
        }
        switch (m) {
            case "sw28":
                // A new number gets its own code; it replaces the registered one once qp87 sends that code.
                r.newPhone = p.get("p3");
                r.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
                log("SMS to " + r.newPhone + ": activation code " + r.code);
                return records("0", r.newPhone);
            case "ua93":
                return records("0", agreementVersion);
            case "td21":
                return ticketTypes(p.get("t"));
            case "pw56":
                return preparePayment(r, p, "p5", "p6", "p7", p.get("p10"), null);
            case "pe72":
                return preparePayment(r, p, "p6", "p7", "p8", "CC", p.all("p5").isEmpty() ? "" : last(p.all("p5")));
            case "ps11":
                return swish(r, p.get("p3"));
            case "bt19":
                // A stored card is charged at once (no page to visit): an unpaid charge has failed.
                Transaction charged = transaction(r, p.get("p3"));
                if (charged != null) {
                    charged.processed = true;
                }
                return paymentStatus(r, p.get("p3"));
            case "qc59":
                return paymentStatus(r, p.get("p3"));
            case "f33":
                return fetched(r, p.get("p2"));
            case "f34":
                return records("0");
            case "ci18":
                return cardInfo(r, p.get("t"));
            case "rc00":
                return registerCard(r);
            case "ac43":
                return okToActivate(r, p.get("p3"), p.get("p4"));
            case "ar17":
                return refreshPatterns(r, p.get("p3"), p.get("p4"));
            case "s14":
                return statusReports(r, p);
            case "ts78":
                return ticketSync(r, p);
            case "cs42":
                return records("0", now(), MAX_CLOCK_SYNC_ROUND_TRIP_MS);
            case "lw81":
                alarms.add(p.get("p3") + ": " + p.get("p4"));
                log("alarm " + p.get("p3") + ": " + p.get("p4"));
                return records("0");
            case "tr63":
                return receipt(r, p.get("p3"), p.get("p4"));
            default:
                return error("Okänt meddelande", "Servern känner inte till meddelandet " + m + ".");
        }
    }

    private static String last(List<String> values) {
        return values.get(values.size() - 1);
    }

    private String registerPhone(Params p) {
        String phone = p.get("p1");
        if (phone == null || !phone.matches("\\+?[0-9]{8,15}")) {
            return error("Ogiltigt nummer", "Ange ett mobilnummer med riktnummer.");
        }
        Registration r = new Registration();
        r.appId = String.valueOf(seq.incrementAndGet());
        r.guid = UUID.randomUUID().toString().replace("-", "");
        r.phone = phone;
        r.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        registrations.put(r.appId, r);
        log("SMS to " + phone + ": activation code " + r.code);
        return records("0", r.appId, r.guid, r.phone);
    }

    private String confirmCode(Registration r, Params p) {
        if (!r.code.equals(p.get("p3"))) {
            return error("Fel kod", "Koden stämmer inte med den som skickades i SMS:et.");
        }
        if (r.newPhone != null) {
            r.phone = r.newPhone;
            r.newPhone = null;
        }
        r.confirmed = true;
        return records("0", "Registrerad", "Telefonen " + r.phone + " är nu registrerad.");
    }

    private Offer defaultOffer(String jtk) {
        Offer offer = new Offer();
        offer.from = "Start";
        offer.to = "Mål";
        offer.zones = new String[] { "Zon 1" };
        // A journey ticket key of the travel-planner stand-in ends in the adult price in kronor.
        int adult = 20;
        try {
            adult = Integer.parseInt(jtk.substring(jtk.lastIndexOf('-') + 1));
        } catch (RuntimeException ignored) {
        }
        offer.types.add(new TicketType(1, 1, "Vuxen", adult * 100));
        offer.types.add(new TicketType(2, 2, "Barn", adult * 60));
        offer.types.add(new TicketType(3, 4, "Pensionär", adult * 80));
        return offer;
    }

    private Offer offer(String jtk) {
        if (jtk == null || jtk.isEmpty()) {
            return null;
        }
        Offer offer = offers.get(jtk);
        if (offer == null) {
            offer = defaultOffer(jtk);
            offers.put(jtk, offer);
        }
        return offer;
    }

    static String kronor(int ore) {
        return String.format(Locale.ROOT, "%d.%02d", ore / 100, ore % 100);
    }

    private String ticketTypes(String jtk) {
        Offer offer = offer(jtk);
        if (offer == null) {
            return error("Resan saknas", "Det finns ingen biljett för resan.");
        }
        List<Object> rec = new ArrayList<Object>();
        rec.add("0");
        rec.add(offer.from);
        rec.add(offer.to);
        rec.add("Biljetten gäller " + TICKET_VALIDITY_MINUTES + " minuter från aktivering.");
        rec.add(agreementVersion);
        rec.add(1);
        rec.add("T");
        rec.add("F");
        rec.add(offer.types.size());
        for (TicketType t : offer.types) {
            rec.add(t.id);
            rec.add(t.iconId);
            rec.add(t.name);
            rec.add(kronor(t.priceOre));
            rec.add("6.00");
            rec.add(t.name + " " + offer.from + " - " + offer.to);
        }
        return records(rec.toArray());
    }

    private String preparePayment(Registration r, Params p, String emailKey, String returnKey, String agreementKey,
            String type, String panHash) {
        List<String> p4 = p.all("p4");
        Offer offer = offer(p.get("p3"));
        if (offer == null || p4.isEmpty()) {
            return records("0", 4, "Resan saknas", "Det finns ingen biljett för resan.");
        }
        int accepted;
        try {
            accepted = Integer.parseInt(p.get(agreementKey));
        } catch (RuntimeException e) {
            accepted = 0;
        }
        if (accepted != agreementVersion) {
            return records("0", 2, "Nya villkor", "Godkänn de nya användarvillkoren för att köpa biljetter.", agreementVersion);
        }
        int[] counts = new int[offer.types.size()];
        int sum = 0;
        int number = 0;
        for (int i = 0; i < counts.length && i + 1 < p4.size(); i++) {
            counts[i] = Integer.parseInt(p4.get(i + 1));
            sum += counts[i] * offer.types.get(i).priceOre;
            number += counts[i];
        }
        if (number == 0 || !kronor(sum).equals(p4.get(0))) {
            return records("0", 3, "Priset har ändrats", "Priset är nu " + kronor(sum) + " kr. Försök igen.");
        }
        if (panHash != null) {
            boolean known = false;
            for (String[] card : r.cards) {
                known |= card[0].equals(panHash);
            }
            if (!known) {
                return records("0", 1, "Okänt kort", "Kortet är inte registrerat för telefonen.");
            }
        }
        Transaction t = new Transaction();
        t.id = "T" + seq.incrementAndGet();
        t.appId = r.appId;
        t.email = p.get(emailKey);
        t.type = type;
        t.panHash = panHash;
        t.offer = offer;
        t.counts = counts;
        t.returnTrip = "T".equals(p.get(returnKey));
        t.swish = "SW".equals(type);
        t.created = now();
        transactions.put(t.id, t);
        log("payment " + t.id + " prepared: " + kronor(sum) + " kr (" + type + ")");
        return records("0", 0, t.id, panHash != null ? "" : base + "Payment.aspx?t=" + t.id);
    }

    private Transaction transaction(Registration r, String id) {
        Transaction t = id == null ? null : transactions.get(id);
        return t != null && t.appId.equals(r.appId) ? t : null;
    }

    private String swish(Registration r, String id) {
        Transaction t = transaction(r, id);
        if (t == null || !t.swish) {
            return error("Okänt köp", "Köpet finns inte.");
        }
        return records("0", "SWISH" + t.id, t.id);
    }

    private String paymentStatus(Registration r, String id) {
        Transaction t = transaction(r, id);
        if (t == null) {
            return records("0", id, "4", "Okänt köp", "Köpet finns inte.", "");
        }
        String swish = t.swish ? "W" : "";
        if (!t.paid) {
            if (!t.processed && now() - t.created < PENDING_MILLIS) {
                return records("0", t.id, "0", "Betalningen behandlas", "Betalningen är inte klar än.", swish);
            }
            return records("0", t.id, "1", "Betalningen misslyckades", "Ingen betalning har kommit in. Inga biljetter har dragits.", swish);
        }
        List<Object> rec = new ArrayList<Object>();
        rec.add("0");
        rec.add(t.id);
        rec.add("2");
        rec.add("Köpet är klart");
        rec.add("Dina biljetter finns under Biljetter.");
        rec.add(swish);
        rec.add(t.tickets.size());
        for (Ticket k : t.tickets) {
            rec.add(k.id);
            rec.add(k.uuid);
            rec.add(k.created);
            rec.add(k.price);
            rec.add(k.from);
            rec.add(k.zones[0]);
            rec.add(k.to);
            rec.add(k.zones[k.zones.length - 1]);
            rec.add("F");
            rec.add(1);
            rec.add("sv");
            rec.add(k.typeName);
            rec.add(k.iconId);
            rec.add(0);
            rec.add(k.validityMinutes);
            rec.add(1);
            rec.add(1);
            rec.add(k.zones.length);
            for (String zone : k.zones) {
                rec.add(zone);
            }
        }
        addPatterns(rec);
        rec.add(JUST_ACTIVATED_INDICATION_SECS);
        return records(rec.toArray());
    }

    private void issueTickets(Transaction t) {
        for (int i = 0; i < t.counts.length; i++) {
            TicketType type = t.offer.types.get(i);
            for (int n = 0; n < t.counts[i] * (t.returnTrip ? 2 : 1); n++) {
                boolean back = t.returnTrip && n % 2 == 1;
                Ticket k = new Ticket();
                k.id = "B" + seq.incrementAndGet();
                k.uuid = UUID.randomUUID().toString();
                k.appId = t.appId;
                k.from = back ? t.offer.to : t.offer.from;
                k.to = back ? t.offer.from : t.offer.to;
                k.zones = t.offer.zones;
                k.typeName = type.name;
                k.iconId = type.iconId;
                // A bare amount with a decimal comma: the ticket face appends " KR" ("20,00" -> "20.00 KR").
                k.price = kronor(type.priceOre).replace('.', ',');
                k.created = now() + SERVER_ZONE.getOffset(now());
                k.validityMinutes = ticketValidityMinutes;
                t.tickets.add(k);
                tickets.put(k.id, k);
            }
        }
        log("payment " + t.id + " paid: " + t.tickets.size() + " tickets");
    }

    /** PATTERN LIST: one pattern a day from the start of today (server time) for PATTERN_DAYS days. */
    private void addPatterns(List<Object> rec) {
        Calendar day = Calendar.getInstance(SERVER_ZONE);
        day.setTimeInMillis(now());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        rec.add(PATTERN_DAYS);
        for (int i = 0; i < PATTERN_DAYS; i++) {
            long start = day.getTimeInMillis();
            day.add(Calendar.DAY_OF_MONTH, 1);
            int index = (int) Math.floorMod(start / 86400000L, (long) PALETTE.length);
            rec.add(PALETTE[index][0]);
            rec.add(PALETTE[index][1]);
            rec.add(index % 8);
            rec.add(start);
            rec.add(day.getTimeInMillis());
        }
    }

    private String fetched(Registration r, String id) {
        Transaction t = transaction(r, id);
        if (t == null || !t.paid) {
            return error("Okänt köp", "Köpet har inga biljetter.");
        }
        t.delivered = true;
        return records("0", t.id);
    }

    private String cardInfo(Registration r, String id) {
        Transaction t = transaction(r, id);
        if (t == null || !t.paid || !"CC".equals(t.type)) {
            return error("Kortet saknas", "Köpet är inte betalt med kort.");
        }
        String[] card = testCard(t.id);
        r.cards.add(card);
        return records("0", t.id, card[0], card[1], card[2], card[3]);
    }

    private static String[] testCard(String seed) {
        String hash = Integer.toHexString(seed.hashCode()) + "c0ffee";
        return new String[] { hash, "**** **** **** 4242", "VISA", "12/30" };
    }

    private String registerCard(Registration r) {
        String id = "C" + seq.incrementAndGet();
        cardRegistrations.put(id, null);
        registrationsByCard.put(id, r);
        return records("0", "T", id, base + "CardRegistration.aspx?t=" + id);
    }

    private final Map<String, Registration> registrationsByCard = new LinkedHashMap<String, Registration>();

    private String confirmCardRegistration(Params p) {
        String id = p.get("t");
        String[] card = id == null ? null : cardRegistrations.get(id);
        if (card == null) {
            return error("Kortet är inte registrerat", "Kortregistreringen är inte klar.");
        }
        registrationsByCard.get(id).cards.add(card);
        return records("0", id, card[0], card[1], card[2], card[3]);
    }

    private Ticket ticket(Registration r, String id, String uuid) {
        Ticket k = id == null ? null : tickets.get(id);
        if (k == null || !k.appId.equals(r.appId) || uuid == null
                || !k.uuid.replace("-", "").equals(uuid.replace("-", ""))) {
            return null;
        }
        return k;
    }

    private String okToActivate(Registration r, String id, String uuid) {
        Ticket k = ticket(r, id, uuid);
        if (k == null || k.revoked) {
            return records("0", "F", "Biljetten kan inte aktiveras", "Biljetten är inte giltig och tas bort.");
        }
        return records("0", "T", "", "");
    }

    private String refreshPatterns(Registration r, String id, String uuid) {
        Ticket k = ticket(r, id, uuid);
        if (k == null) {
            return error("Okänd biljett", "Biljetten finns inte.");
        }
        List<Object> rec = new ArrayList<Object>();
        rec.add("0");
        rec.add(k.id);
        addPatterns(rec);
        rec.add("");
        rec.add("");
        rec.add(JUST_ACTIVATED_INDICATION_SECS);
        return records(rec.toArray());
    }

    private String statusReports(Registration r, Params p) {
        List<String> ids = p.all("p2"), uuids = p.all("p3"), states = p.all("p4"), times = p.all("p5");
        for (int i = 0; i < ids.size(); i++) {
            Ticket k = ticket(r, ids.get(i), uuids.get(i));
            if (k != null) {
                k.reports.add(states.get(i) + "@" + times.get(i));
            }
        }
        return records("0");
    }

    private String ticketSync(Registration r, Params p) {
        List<String> remove = new ArrayList<String>();
        for (String[] keys : new String[][] { { "p3", "p4" }, { "p5", "p6" } }) {
            List<String> ids = p.all(keys[0]), uuids = p.all(keys[1]);
            for (int i = 0; i < ids.size(); i++) {
                Ticket k = ticket(r, ids.get(i), i < uuids.size() ? uuids.get(i) : null);
                if (k == null || k.revoked) {
                    remove.add(ids.get(i));
                }
            }
        }
        List<Object> rec = new ArrayList<Object>();
        rec.add("0");
        rec.add(remove.size());
        for (String id : remove) {
            rec.add(id);
            rec.add("R");
        }
        rec.add("");
        return records(rec.toArray());
    }

    private String receipt(Registration r, String id, String email) {
        Transaction t = transaction(r, id);
        if (t == null || !t.paid) {
            return error("Kvitto saknas", "Det finns inget betalt köp att skicka kvitto för.");
        }
        log("receipt for " + t.id + " sent to " + email);
        return records("0");
    }

    // ---- pages ---------------------------------------------------------------------------------

    private static String html(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + body + "</body></html>";
    }

    private String page(String path, Params p) {
        if (path.endsWith("/Agreement.aspx")) {
            return html("Användarvillkor version " + p.get("id"),
                    "<p>Biljetten ska visas på begäran och gäller från aktivering. Villkor version " + p.get("id")
                            + ", app " + p.get("v") + ".</p>");
        }
        if (path.endsWith("/Payment.aspx")) {
            Transaction t = transactions.get(p.get("t"));
            if (t == null) {
                return null;
            }
            return html("Betalning", "<p>Köp " + t.id + "</p><form action=\"PaymentProcessed.aspx\" method=\"get\">"
                    + "<input type=\"hidden\" name=\"t\" value=\"" + t.id + "\">"
                    + "<input type=\"text\" name=\"card\" value=\"4242424242424242\">"
                    + "<input type=\"submit\" value=\"Betala\"></form>");
        }
        if (path.endsWith("/PaymentProcessed.aspx")) {
            // This page never sets anything paid: an unpaid payment has failed from now on.
            Transaction t = transactions.get(p.get("t"));
            if (t != null) {
                t.processed = true;
            }
            return html("Betalningen behandlas", "<p>Du kan stänga sidan.</p>");
        }
        if (path.endsWith("/CardRegistration.aspx")) {
            String id = p.get("t");
            if (id == null || !cardRegistrations.containsKey(id)) {
                return null;
            }
            return html("Registrera kort", "<form action=\"CardRegistered.aspx\" method=\"get\">"
                    + "<input type=\"hidden\" name=\"t\" value=\"" + id + "\">"
                    + "<input type=\"hidden\" name=\"responseCode\" value=\"OK\">"
                    + "<input type=\"submit\" value=\"Spara kortet\"></form>");
        }
        if (path.endsWith("/CardRegistered.aspx")) {
            String id = p.get("t");
            if (id != null && cardRegistrations.containsKey(id) && "OK".equals(p.get("responseCode"))) {
                cardRegistrations.put(id, testCard(id));
            }
            return html("Kortet är sparat", "<p>Du kan stänga sidan.</p>");
        }
        return null;
    }
}
