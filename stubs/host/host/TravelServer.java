/*
 * Builds its whole state in start(), which reads the records of a data file (the travel.data
 * property, else a classpath resource), converts each stop's grid coordinates to latitude and
 * longitude, and serves on a loopback port from daemon threads. Each request's path and query is
 * appended to requests, and the query keys are lower-cased. The path then goes to a PDF timetable,
 * a GIF icon, or an XML route, with an unknown path giving 404 and a runtime failure giving 500
 * with the exception text. Lines are keyed by their 1-based load order, and that key appears in
 * leg keys, timetable file names and line ids. A journey page is kept under an "R<n>" key that
 * journeypath.asp reads back and that ticket keys extend. The subscription routes all share the
 * subs map.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Stands in for the travel-planner web service (the "*.asp"/"1/*.aspx" GET routes under
 * AppSettings.baseUrl). Every answer is computed from the request and travel-data.txt (stops,
 * line types, lines with stop sequences and timetables, deviations, traffic information); journeys
 * are found by searching the lines (direct or with one change), departures from their timetables;
 * push subscriptions are kept in memory. The answers use the XML shapes that the app's parsers
 * read: a "soap:" envelope with unprefixed elements inside. Times are Stockholm time.
 */
public class TravelServer {

	static final ZoneId ZONE = ZoneId.of("Europe/Stockholm");
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	static final DateTimeFormatter KEY = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
	static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH-mm");
	static final String OUTSIDE = "Resedatum utanför databasens intervall";

	static class Stop { String id, name; long x, y; int muni; double lat, lon; }
	static class Type { int id; String rgb, name; }
	static class Line {
		int key; String no, note; Type type; int first, last, every, delay;
		List<Stop> stops = new ArrayList<>(); List<Integer> offs = new ArrayList<>();
		String name() { return type.name + " " + no; }
		String towards() { return stops.get(stops.size() - 1).name; }
		int indexOf(Stop s) { return stops.indexOf(s); }
	}
	/** One trip of a line, ridden from stop index from to stop index to. */
	static class Leg {
		Line line; LocalDateTime start; int from, to, run;
		LocalDateTime at(int i) { return start.plusMinutes(line.offs.get(i)); }
		LocalDateTime dep() { return at(from); }
		LocalDateTime arr() { return at(to); }
		String key() { return line.key + "-" + start.format(KEY) + "-" + from + "-" + to; }
	}
	static class Journey {
		List<Leg> legs = new ArrayList<>();
		LocalDateTime dep() { return legs.get(0).dep(); }
		LocalDateTime arr() { return legs.get(legs.size() - 1).arr(); }
		String sig() { StringBuilder b = new StringBuilder(); for (Leg l : legs) b.append(l.key()).append('/'); return b.toString(); }
	}
	static class Sub { int seq; Stop from, to; String fromTime, toTime; int days; List<Line> lines = new ArrayList<>(); }

	final Map<String, Stop> stops = new LinkedHashMap<>();
	final Map<Integer, Type> types = new LinkedHashMap<>();
	final Map<Integer, String> munis = new LinkedHashMap<>();
	final List<Line> lines = new ArrayList<>();
	final List<String[]> infos = new ArrayList<>();
	/** Search results by JourneyResultKey, for journeypath.asp. */
	final Map<String, List<Journey>> results = new ConcurrentHashMap<>();
	/** Subscriptions by device id, then by seq. */
	final Map<String, Map<Integer, Sub>> subs = new ConcurrentHashMap<>();
	final AtomicInteger resultNo = new AtomicInteger();
	/** Every request's path and query, in order (tests may read it). */
	public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
	/** Told of each journey ticket key handed out, with the journey's first and last stop and municipalities. */
	public volatile TicketOffers ticketOffers;

	/** Where the journey ticket keys go: the ticket server's addOffer (the device sets it). */
	public interface TicketOffers { void addOffer(String key, String from, String to, String... zones); }

	private HttpServer server;

	public static TravelServer start(int port) {
		try {
			TravelServer s = new TravelServer();
			s.load();
			s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.server.createContext("/", s::handle);
			s.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "travel-server");
				t.setDaemon(true);
				return t;
			}));
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The base URL, ending in "/", for the system property reseplaneraren.baseUrl. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	// ------------------------------------------------------------------ data

	void load() throws IOException {
		CRSFactory f = new CRSFactory();
		CoordinateTransform toWgs = new CoordinateTransformFactory()
				.createTransform(f.createFromName("EPSG:3021"), f.createFromName("EPSG:4326"));
		java.io.File file = new java.io.File(System.getProperty("travel.data", "stubs/host/host/travel-data.txt"));
		try (BufferedReader r = new BufferedReader(new InputStreamReader(file.exists() ? new java.io.FileInputStream(file)
				: TravelServer.class.getResourceAsStream("travel-data.txt"), StandardCharsets.UTF_8))) {
			String row;
			while ((row = r.readLine()) != null) {
				if (row.isEmpty() || row.startsWith("#")) continue;
				String kind = row.substring(0, row.indexOf(' '));
				String[] v = row.substring(kind.length() + 1).split(";");
				switch (kind) {
				case "muni": munis.put(Integer.parseInt(v[0]), v[1]); break;
				case "stop": {
					Stop s = new Stop();
					s.id = v[0]; s.x = Long.parseLong(v[1]); s.y = Long.parseLong(v[2]);
					s.muni = Integer.parseInt(v[3]); s.name = v[4];
					ProjCoordinate w = new ProjCoordinate();
					toWgs.transform(new ProjCoordinate(s.y, s.x), w);
					s.lat = w.y; s.lon = w.x;
					stops.put(s.id, s);
					break;
				}
				case "type": {
					Type t = new Type();
					t.id = Integer.parseInt(v[0]); t.rgb = v[1]; t.name = v[2];
					types.put(t.id, t);
					break;
				}
				case "line": {
					Line l = new Line();
					l.key = lines.size() + 1; l.no = v[0]; l.type = types.get(Integer.parseInt(v[1]));
					l.first = minutes(v[2]); l.last = minutes(v[3]);
					l.every = Integer.parseInt(v[4]); l.delay = Integer.parseInt(v[5]);
					for (String so : v[6].split(",")) {
						String[] p = so.split("\\+");
						l.stops.add(stops.get(p[0]));
						l.offs.add(Integer.parseInt(p[1]));
					}
					lines.add(l);
					break;
				}
				case "note":
					for (Line l : lines) if (l.no.equals(v[0])) l.note = v[1] + ";" + v[2];
					break;
				case "info": infos.add(v); break;
				}
			}
		}
	}

	static int minutes(String hhmm) {
		String d = hhmm.replace(":", "");
		return Integer.parseInt(d.substring(0, 2)) * 60 + Integer.parseInt(d.substring(2, 4));
	}

	static LocalDateTime now() {
		return LocalDateTime.now(ZONE).withSecond(0).withNano(0);
	}

	LocalDate validFrom() { return now().toLocalDate().minusDays(30); }
	LocalDate validTo() { return now().toLocalDate().plusDays(365); }

	boolean allowed(Line l, int mask) {
		return mask <= 0 || (mask & l.type.id) != 0;
	}

	/** The first trip of the line that leaves stop index from at or after the given time. */
	Leg nextTrip(Line l, int from, int to, LocalDateTime earliest) {
		for (LocalDate d = earliest.toLocalDate().minusDays(1); !d.isAfter(earliest.toLocalDate().plusDays(1)); d = d.plusDays(1)) {
			int run = 0;
			for (int m = l.first; m <= l.last; m += l.every, run++) {
				Leg g = leg(l, d.atStartOfDay().plusMinutes(m), from, to, run);
				if (!g.dep().isBefore(earliest)) return g;
			}
		}
		return null;
	}

	static Leg leg(Line l, LocalDateTime start, int from, int to, int run) {
		Leg g = new Leg();
		g.line = l; g.start = start; g.from = from; g.to = to; g.run = run;
		return g;
	}

	/** All trips of the line on the days around the date. */
	List<Leg> trips(Line l, int from, int to, LocalDate around) {
		List<Leg> out = new ArrayList<>();
		for (LocalDate d = around.minusDays(1); !d.isAfter(around.plusDays(1)); d = d.plusDays(1)) {
			int run = 0;
			for (int m = l.first; m <= l.last; m += l.every, run++) out.add(leg(l, d.atStartOfDay().plusMinutes(m), from, to, run));
		}
		return out;
	}

	Leg parseLeg(String key) {
		String[] p = key.split("-");
		Line l = lines.get(Integer.parseInt(p[0]) - 1);
		LocalDateTime start = LocalDateTime.parse(p[1], KEY);
		return leg(l, start, Integer.parseInt(p[2]), Integer.parseInt(p[3]), (minutes(p[1].substring(8)) - l.first) / l.every);
	}

	/** Direct journeys and journeys with one change (at least 2 minutes), without dominated ones. */
	List<Journey> search(Stop f, Stop t, LocalDate around, int mask) {
		List<Journey> all = new ArrayList<>();
		for (Line l1 : lines) {
			int i = l1.indexOf(f);
			if (i < 0 || !allowed(l1, mask)) continue;
			int j = l1.indexOf(t);
			if (j > i) for (Leg g : trips(l1, i, j, around)) { Journey jo = new Journey(); jo.legs.add(g); all.add(jo); }
			for (int k = i + 1; k < l1.stops.size(); k++) {
				Stop c = l1.stops.get(k);
				if (c == t) break;
				for (Line l2 : lines) {
					int m = l2.indexOf(c), n = l2.indexOf(t);
					if (l2 == l1 || m < 0 || n <= m || !allowed(l2, mask) || l2.no.equals(l1.no) && l2.type == l1.type) continue;
					for (Leg g1 : trips(l1, i, k, around)) {
						Leg g2 = nextTrip(l2, m, n, g1.arr().plusMinutes(2));
						if (g2 == null || g2.dep().isAfter(g1.arr().plusMinutes(60))) continue;
						Journey jo = new Journey(); jo.legs.add(g1); jo.legs.add(g2); all.add(jo);
					}
				}
			}
		}
		List<Journey> kept = new ArrayList<>();
		Map<String, Boolean> seen = new HashMap<>();
		for (Journey a : all) {
			boolean dominated = false;
			for (Journey b : all) {
				if (a == b) continue;
				int dd = b.dep().compareTo(a.dep()), da = b.arr().compareTo(a.arr());
				if (dd >= 0 && da <= 0 && (dd > 0 || da < 0 || b.legs.size() < a.legs.size())) { dominated = true; break; }
			}
			if (!dominated && seen.put(a.dep() + "" + a.arr(), true) == null) kept.add(a);
		}
		kept.sort(Comparator.comparing(Journey::dep).thenComparing(Journey::arr));
		return kept;
	}

	// ------------------------------------------------------------------ HTTP

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/", "");
		String raw = ex.getRequestURI().getRawQuery();
		requests.add(path + (raw == null ? "" : "?" + raw));
		Map<String, String> q = new HashMap<>();
		if (raw != null) for (String kv : raw.split("&")) {
			if (kv.isEmpty()) continue;
			int e = kv.indexOf('=');
			String k = e < 0 ? kv : kv.substring(0, e);
			q.put(URLDecoder.decode(k, "UTF-8").toLowerCase(Locale.ROOT), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
		}
		byte[] body;
		String type = "text/xml; charset=utf-8";
		int status = 200;
		try {
			if (path.startsWith("timetables/")) {
				body = pdf(path.substring("timetables/".length()));
				type = "application/pdf";
				if (body == null) { status = 404; body = new byte[0]; }
			} else if (path.startsWith("img/")) {
				body = icon(path.substring("img/".length()));
				// not image/gif: the JVM's URL.getContent would hand back an image, not the stream Android gives
				type = "application/octet-stream";
				if (body == null) { status = 404; body = new byte[0]; }
			} else {
				String xml = route(path.toLowerCase(Locale.ROOT), q, ex);
				if (xml == null) { status = 404; xml = ""; }
				body = xml.getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(body); }
	}

	/** The line-type icon "<name>.gif" (the name as the app writes it): a square in the type's colour. */
	byte[] icon(String file) {
		for (Type ty : types.values()) {
			String name = ty.name.toLowerCase().replace("ö", "o").replace("å", "a").replace("ä", "a").replace(" ", "");
			if (!(name + ".gif").equals(file)) continue;
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.decode(ty.rgb));
			g.fillRect(0, 0, 32, 32);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "gif", out);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return out.toByteArray();
		}
		return null;
	}

	String route(String path, Map<String, String> q, HttpExchange ex) {
		switch (path) {
		case "querypage.asp": return querypage(q);
		case "resultspage.asp": return resultspage(q);
		case "versioninfo.asp":
			return soap("GetVersionInfoResponse", "GetVersionInfoResult", ok("")
					+ t("DatabaseValidFromDate", validFrom()) + t("DatabaseValidToDate", validTo()));
		case "trafficmeans.asp": {
			StringBuilder b = new StringBuilder();
			for (Type ty : types.values()) b.append(e("LineType", t("Id", ty.id) + t("Name", ty.name) + t("DefaultChecked", "true")));
			return soap("GetTrafficMeansResponse", "GetTrafficMeansResult", ok("") + e("LineTypes", b.toString()));
		}
		case "colors.asp": {
			StringBuilder b = new StringBuilder();
			for (Type ty : types.values()) b.append(e("LineType", t("Id", ty.id) + t("Name", ty.name) + t("RGB", ty.rgb) + t("Transparency", 0)));
			return soap("GetColorsResponse", "GetColorsResult", ok("") + e("LineTypes", b.toString()));
		}
		case "journeypath.asp": return journeypath(q);
		case "lineresults.asp": return lineresults(q);
		case "neareststation.asp": return nearest(q);
		case "stationresults.asp": return stationresults(q);
		case "timetabletypes.asp": return timetableTypes();
		case "timetablequery.asp": return timetableQuery(q, ex);
		case "timetableupdates.asp": return timetableUpdates(q, ex);
		case "infomessage.asp": {
			StringBuilder b = new StringBuilder();
			for (String[] i : infos) b.append(e("InfoMessage", t("CaseNo", i[0]) + t("Text", i[2]) + t("Urgent", i[1])));
			return soap("GetInfoMessageResponse", "GetInfoMessageResult", ok("") + e("InfoMessages", b.toString()));
		}
		case "widget.asp": return widget(q);
		case "1/changedevtoken.aspx": {
			String old = q.get("old"), nu = q.get("new");
			if (old == null || nu == null || nu.isEmpty()) return result(1, "Ogiltig enhet", "");
			Map<Integer, Sub> s = subs.remove(old);
			if (s != null) subs.put(nu, s);
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + e("Result", ok(""));
		}
		case "1/getprenumerations.aspx": return subscriptions(q.get("dev"), 0, "");
		case "1/createpush.aspx": return createPush(q);
		case "1/removepush.aspx": {
			Map<Integer, Sub> s = subs.get(q.getOrDefault("dev", ""));
			if (s == null || s.remove(intOf(q.get("seq"), -1)) == null) return result(1, "Bevakningen finns inte", "");
			return subscriptions(q.get("dev"), 0, "Bevakningen är borttagen");
		}
		case "1/getsingleprenumeration.aspx": {
			Sub s = sub(q);
			return s == null ? result(1, "Bevakningen finns inte", "") : lineItems(s, "");
		}
		case "1/removeline.aspx": {
			Sub s = sub(q);
			if (s == null) return result(1, "Bevakningen finns inte", "");
			int id = intOf(q.get("id"), -1);
			if (!s.lines.removeIf(l -> l.key == id)) return result(1, "Linjen finns inte i bevakningen", "");
			return lineItems(s, "Linjen är borttagen");
		}
		default: return null;
		}
	}

	// ------------------------------------------------------------------ routes

	String querypage(Map<String, String> q) {
		String text = q.getOrDefault("inppointfr", "").trim().toLowerCase(Locale.ROOT);
		StringBuilder b = new StringBuilder();
		if (!text.isEmpty()) for (Stop s : stops.values())
			if (s.name.toLowerCase(Locale.ROOT).contains(text) || s.id.equals(text))
				b.append(e("Point", t("Id", s.id) + t("Name", s.name) + t("Type", "STOP_AREA") + t("X", s.x) + t("Y", s.y)));
		return soap("GetStartEndPointResponse", "GetStartEndPointResult", ok("") + e("StartPoints", b.toString()));
	}

	/** "|id|type" or "|lat:lon|3" (URL-decoded) as a stop; null if unknown. */
	Stop point(String p) {
		if (p == null) return null;
		String[] v = p.split("\\|");
		String id = v.length > 1 ? v[1] : p;
		if (id.contains(":")) {
			String[] c = id.split(":");
			try {
				Stop s = nearest(Double.parseDouble(c[0]), Double.parseDouble(c[1]), 1).get(0);
				return distance(s, Double.parseDouble(c[0]), Double.parseDouble(c[1])) <= 3000 ? s : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return stops.get(id);
	}

	String resultspage(Map<String, String> q) {
		String from = q.get("selpointfr"), to = q.get("selpointto");
		Stop f = point(from), t = point(to);
		int code = f == null ? (from != null && from.contains(":") ? 500 : 320) : t == null ? (to != null && to.contains(":") ? 501 : 320) : f == t ? 300 : 0;
		String action = q.getOrDefault("cmdaction", "search");
		LocalDateTime ref;
		if (action.equals("next") || action.equals("previous")) {
			ref = LocalDateTime.parse(q.getOrDefault(action.equals("next") ? "laststart" : "firststart", "").trim().replace(' ', 'T'));
		} else {
			ref = now();
			if (q.containsKey("inpdate")) ref = LocalDate.parse(q.get("inpdate"), DateTimeFormatter.ofPattern("yyMMdd")).atTime(ref.toLocalTime());
			if (q.containsKey("inptime")) ref = ref.toLocalDate().atStartOfDay().plusMinutes(minutes(q.get("inptime")));
		}
		if (code == 0 && (ref.toLocalDate().isBefore(validFrom()) || ref.toLocalDate().isAfter(validTo()))) {
			return journeyXml(260, OUTSIDE, "", new ArrayList<>());
		}
		if (code != 0) return journeyXml(code, "Sökningen gav inget resultat", "", new ArrayList<>());
		int n = intOf(q.get("noof"), 8);
		List<Journey> all = search(f, t, ref.toLocalDate(), intOf(q.get("transportmode"), 0));
		List<Journey> page = new ArrayList<>();
		boolean arrive = "1".equals(q.get("seldirection")) && action.equals("search");
		if (action.equals("next")) {
			for (Journey j : all) if (j.dep().isAfter(ref) && page.size() < n) page.add(j);
		} else if (action.equals("previous") || arrive) {
			for (Journey j : all) if (arrive ? !j.arr().isAfter(ref) : j.dep().isBefore(ref)) page.add(j);
			page = new ArrayList<>(page.subList(Math.max(0, page.size() - n), page.size()));
		} else {
			for (Journey j : all) if (!j.dep().isBefore(ref) && page.size() < n) page.add(j);
		}
		if (page.isEmpty()) return journeyXml(550, "Ingen resa hittades", "", page);
		String key = "R" + resultNo.incrementAndGet();
		results.put(key, page);
		return journeyXml(0, "", key, page);
	}

	String journeyXml(int code, String message, String key, List<Journey> page) {
		StringBuilder b = new StringBuilder();
		int seq = 0;
		for (Journey j : page) {
			seq++;
			StringBuilder links = new StringBuilder();
			for (Leg g : j.legs) links.append(e("RouteLink", t("RouteLinkKey", g.key())
					+ t("DepDateTime", g.dep().format(ISO)) + t("DepIsTimingPoint", "true")
					+ t("ArrDateTime", g.arr().format(ISO)) + t("ArrIsTimingPoint", "true")
					+ t("CallTrip", "false") + t("Accessibility", "")
					+ e("PriceZones", e("PriceZone", t("Id", g.line.stops.get(g.from).muni)))
					+ realTime(g.line, g.dep())
					+ e("From", t("Id", g.line.stops.get(g.from).id) + t("Name", g.line.stops.get(g.from).name) + t("StopPoint", "A"))
					+ e("To", t("Id", g.line.stops.get(g.to).id) + t("Name", g.line.stops.get(g.to).name) + t("StopPoint", "B"))
					+ lineXml(g)
					+ deviations(g.line)));
			List<Integer> journeyMunis = j.legs.stream().flatMap(g -> g.line.stops.subList(g.from, g.to + 1).stream()).map(s -> s.muni).distinct().collect(Collectors.toList());
			int zones = journeyMunis.size();
			int price = 20 + 18 * (zones - 1);
			String ticketKey = key + "-" + seq + "-" + price;
			TicketOffers offers = ticketOffers;
			if (offers != null) {
				Leg first = j.legs.get(0), last = j.legs.get(j.legs.size() - 1);
				offers.addOffer(ticketKey, first.line.stops.get(first.from).name, last.line.stops.get(last.to).name,
						journeyMunis.stream().map(munis::get).toArray(String[]::new));
			}
			b.append(e("Journey", t("SequenceNo", seq) + t("DepDateTime", j.dep().format(ISO)) + t("ArrDateTime", j.arr().format(ISO))
					+ t("DepWalkDist", 0) + t("ArrWalkDist", 0) + t("NoOfChanges", j.legs.size() - 1) + t("Guaranteed", "true")
					+ t("CO2factor", "0") + t("CO2value", "0") + t("NoOfZones", zones) + t("PriceZoneList", "") + t("FareType", "Normal")
					+ t("JourneyKey", key + "-" + seq) + t("Distance", 0) + t("Recalculated", "false") + t("OriginalTime", j.dep().format(HM) + "/" + j.arr().format(HM))
					+ e("SalesRestriction", "")
					+ e("Prices", e("PriceInfo", t("PriceType", "Vuxen") + t("Price", price) + t("VAT", String.format(Locale.ROOT, "%.2f", price * 0.06))
							+ t("JourneyTicketKey", ticketKey)
							+ e("Counties", e("CountyInfo", t("CountyCode", 12) + t("Price", price)))))
					+ e("RouteLinks", links.toString())));
		}
		return soap("GetJourneyResponse", "GetJourneyResult", t("Code", code) + t("Message", message) + t("JourneyResultKey", key) + e("Journeys", b.toString()));
	}

	String lineXml(Leg g) {
		Line l = g.line;
		boolean train = l.type.id >= 4;
		return e("Line", t("Name", l.name()) + t("No", l.no) + t("RunNo", g.run + 1) + t("LineTypeId", l.type.id) + t("LineTypeName", l.type.name)
				+ t("TransportModeId", l.type.id) + t("TransportModeName", l.type.name) + t("TrainNo", train ? l.key * 1000 + g.run + 1 : 0)
				+ t("Towards", l.towards()) + t("OperatorId", 1) + t("OperatorName", "Trafikbolaget") + e("FootNotes", "")
				+ e("PointsOnRouteLink", points(g)));
	}

	String points(Leg g) {
		StringBuilder b = new StringBuilder();
		for (int i = g.from + 1; i < g.to; i++)
			b.append(e("PointOnRouteLink", t("Id", g.line.stops.get(i).id) + t("Name", g.line.stops.get(i).name) + t("StopPoint", "A")
					+ t("ArrDateTime", g.at(i).format(ISO)) + t("ArrIsTimingPoint", "true") + t("Distance", 0)));
		return b.toString();
	}

	/** The line's delay in the data, as real-time information; none for trips already gone. */
	String realTime(Line l, LocalDateTime dep) {
		if (l.delay == 0 || dep.plusMinutes(l.delay).isBefore(now())) return e("RealTime", "");
		return e("RealTime", e("RealTimeInfo", t("NewDepPoint", "") + t("NewArrPoint", "") + t("DepTimeDeviation", l.delay)
				+ t("DepDeviationAffect", "NON_CRITICAL") + t("ArrTimeDeviation", l.delay) + t("ArrDeviationAffect", "NON_CRITICAL") + t("Canceled", "false")));
	}

	String deviations(Line l) {
		if (l.note == null) return e("Deviations", "");
		String[] n = l.note.split(";", 2);
		return e("Deviations", e("Deviation", e("DeviationScopes", e("DeviationScope", t("ScopeAttribute", l.no)
				+ t("FromDateTime", validFrom().atStartOfDay().format(ISO)) + t("ToDateTime", validTo().atStartOfDay().format(ISO))))
				+ t("PublicNote", n[1]) + t("Header", n[0]) + t("Details", n[1]) + t("Summary", n[1]) + t("ShortText", n[1])
				+ t("Importance", 5) + t("Influence", 5) + t("Urgency", 5) + e("WebLinks", "")));
	}

	String journeypath(Map<String, String> q) {
		List<Journey> page = results.get(q.getOrDefault("cf", ""));
		int seq = intOf(q.get("id"), 0);
		if (page == null || seq < 1 || seq > page.size())
			return soap("GetJourneyPathResponse", "GetJourneyPathResult", t("Code", 1) + t("Message", "Okänd resa") + e("ResultXML", ""));
		StringBuilder b = new StringBuilder();
		for (Leg g : page.get(seq - 1).legs) {
			Stop a = g.line.stops.get(g.from), z = g.line.stops.get(g.to);
			StringBuilder c = new StringBuilder();
			for (int i = g.from; i <= g.to; i++) c.append(e("Coord", t("X", g.line.stops.get(i).x) + t("Y", g.line.stops.get(i).y)));
			b.append(e("Part", e("From", t("Id", a.id) + t("Poi", "") + t("PoiAlias", "") + t("Name", a.name) + t("X", a.x) + t("Y", a.y))
					+ e("To", t("Id", z.id) + t("Poi", "") + t("PoiAlias", "") + t("Name", z.name) + t("X", z.x) + t("Y", z.y))
					+ e("Line", t("Name", g.line.name()) + t("No", g.line.no) + t("LinTName", g.line.type.name))
					+ e("Coords", c.toString())));
		}
		String inner = b.toString().replace("<", "&lt;").replace(">", "&gt;");
		return soap("GetJourneyPathResponse", "GetJourneyPathResult", ok("") + "<ResultXML>" + inner + "</ResultXML>");
	}

	String lineresults(Map<String, String> q) {
		Leg g;
		try {
			g = parseLeg(q.getOrDefault("key", ""));
		} catch (RuntimeException e) {
			return soap("GetLineStopsResponse", "GetLineStopsResult", t("Code", 1) + t("Message", "Okänd tur"));
		}
		StringBuilder b = new StringBuilder();
		for (int i = g.from; i <= g.to; i++) {
			Stop s = g.line.stops.get(i);
			String rt = g.line.delay == 0 ? "" : e("RealTimeInfo", t("DepTimeDeviation", g.line.delay) + t("DepDeviationAffect", "NON_CRITICAL"));
			b.append(e("Stop", t("Id", s.id) + t("Name", s.name) + t("DepDateTime", g.at(i).format(ISO)) + t("DepIsTimingPoint", "true") + e("RealTime", rt)));
		}
		return soap("GetLineStopsResponse", "GetLineStopsResult", ok("") + t("LineName", g.line.name()) + t("LineNo", g.line.no) + e("Stops", b.toString()));
	}

	List<Stop> nearest(double lat, double lon, int n) {
		List<Stop> l = new ArrayList<>(stops.values());
		l.sort(Comparator.comparingDouble(s -> distance(s, lat, lon)));
		return l.subList(0, Math.min(n, l.size()));
	}

	static double distance(Stop s, double lat, double lon) {
		double dy = (s.lat - lat) * 111320, dx = (s.lon - lon) * 111320 * Math.cos(Math.toRadians(lat));
		return Math.sqrt(dx * dx + dy * dy);
	}

	String nearest(Map<String, String> q) {
		double lat, lon;
		try {
			lat = Double.parseDouble(q.get("x"));
			lon = Double.parseDouble(q.get("y"));
		} catch (RuntimeException e) {
			return soap("GetNearestStopAreaResponse", "GetNearestStopAreaResult", t("Code", 1) + t("Message", "Ogiltig position") + e("NearestStopAreas", ""));
		}
		StringBuilder b = new StringBuilder();
		for (Stop s : nearest(lat, lon, stops.size()))
			if (distance(s, lat, lon) <= 20000)
				b.append(e("NearestStopArea", t("Id", s.id) + t("Name", s.name) + t("X", s.x) + t("Y", s.y) + t("Distance", Math.round(distance(s, lat, lon)))));
		return soap("GetNearestStopAreaResponse", "GetNearestStopAreaResult", ok("") + e("NearestStopAreas", b.toString()));
	}

	String stationresults(Map<String, String> q) {
		Stop s = stops.get(q.getOrDefault("selpointfrkey", ""));
		String r = "GetDepartureArrivalResponse", rr = "GetDepartureArrivalResult";
		if (s == null) return soap(r, rr, t("Code", 320) + t("Message", "Hållplatsen finns inte") + e("Lines", ""));
		boolean arrivals = "1".equals(q.get("seldirection"));
		LocalDateTime ref = now();
		boolean after = false;
		if (q.containsKey("laststart")) {
			ref = LocalDateTime.parse(q.get("laststart").trim().replace(' ', 'T'));
			after = true;
		} else {
			if (q.containsKey("inpdate")) ref = LocalDate.parse(q.get("inpdate"), DateTimeFormatter.ofPattern("yyMMdd")).atTime(ref.toLocalTime());
			if (q.containsKey("inptime")) ref = ref.toLocalDate().atStartOfDay().plusMinutes(minutes(q.get("inptime")));
		}
		if (ref.toLocalDate().isBefore(validFrom()) || ref.toLocalDate().isAfter(validTo()))
			return soap(r, rr, t("Code", 260) + t("Message", OUTSIDE) + e("Lines", ""));
		int mask = intOf(q.get("transportmode"), 0);
		TreeMap<String, Leg> found = new TreeMap<>();
		for (Line l : lines) {
			int i = l.indexOf(s);
			if (i < 0 || !allowed(l, mask) || (arrivals ? i == 0 : i == l.stops.size() - 1)) continue;
			for (Leg g : trips(l, arrivals ? 0 : i, arrivals ? i : l.stops.size() - 1, ref.toLocalDate())) {
				LocalDateTime at = arrivals ? g.arr() : g.dep();
				if (after ? at.isAfter(ref) : !at.isBefore(ref)) found.put(at.format(ISO) + g.key(), g);
			}
		}
		StringBuilder b = new StringBuilder();
		int count = 0;
		for (Leg g : found.values()) {
			if (count++ == 15) break;
			LocalDateTime at = arrivals ? g.arr() : g.dep();
			b.append(e("Line", t("Name", g.line.name()) + t("No", g.line.no) + t("JourneyDateTime", at.format(ISO)) + t("IsTimingPoint", "true")
					+ t("StopPoint", "A") + t("LineTypeId", g.line.type.id) + t("LineTypeName", g.line.type.name)
					+ t("Towards", arrivals ? "Från " + g.line.stops.get(0).name : g.line.towards())
					+ t("TrainNo", g.line.type.id >= 4 ? g.line.key * 1000 + g.run + 1 : 0) + t("RunNo", g.run + 1) + t("RouteLinkKey", g.key())
					+ e("FootNotes", "") + realTime(g.line, at) + deviations(g.line)));
		}
		return soap(r, rr, ok("") + e("Lines", b.toString()) + e("StopAreaData", t("Name", s.name) + t("X", s.x) + t("Y", s.y)));
	}

	// ------------------------------------------------------------------ timetables

	/** One timetable per line and direction: file "<line key>.pdf". */
	String timetableInfo(Line l, String base) {
		return e("TimetableInfo", t("LineTypeKey", l.type.id) + t("Name", l.name()) + t("Header", l.name() + " mot " + l.towards())
				+ t("ValidFromDate", validFrom()) + t("ValidToDate", validTo()) + t("TimetableRef", l.key)
				+ t("TimetableName", l.name() + " " + l.stops.get(0).name + " - " + l.towards()) + t("URL", base + "timetables/" + l.key + ".pdf"));
	}

	String base(HttpExchange ex) {
		return "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/";
	}

	String timetableTypes() {
		StringBuilder b = new StringBuilder();
		for (Type ty : types.values()) {
			StringBuilder m = new StringBuilder();
			for (Map.Entry<Integer, String> mu : munis.entrySet())
				if (lines.stream().anyMatch(l -> l.type == ty && l.stops.stream().anyMatch(s -> s.muni == mu.getKey())))
					m.append(e("Municipality", t("Id", mu.getKey()) + t("Name", mu.getValue())));
			b.append(e("LineType", t("LineTypeKey", ty.id) + t("Name", ty.name) + e("Municipalities", m.toString())));
		}
		StringBuilder all = new StringBuilder();
		for (Map.Entry<Integer, String> mu : munis.entrySet()) all.append(e("Municipality", t("Id", mu.getKey()) + t("Name", mu.getValue())));
		return soap("GetLineTypesResponse", "GetLineTypesResult", ok("") + e("LineTypes", b.toString()) + e("AllMunicipalities", all.toString()));
	}

	String timetableQuery(Map<String, String> q, HttpExchange ex) {
		String text = q.getOrDefault("searchstring", "").trim().toLowerCase(Locale.ROOT);
		int muni = intOf(q.get("municipalityid"), -1);
		String type = q.getOrDefault("linetypekey", "");
		StringBuilder b = new StringBuilder();
		for (Line l : lines)
			if ((text.isEmpty() || l.no.equalsIgnoreCase(text) || l.name().toLowerCase(Locale.ROOT).contains(text)
					|| l.stops.stream().anyMatch(s -> s.name.toLowerCase(Locale.ROOT).contains(text)))
					&& (muni < 0 || l.stops.stream().anyMatch(s -> s.muni == muni))
					&& (type.isEmpty() || type.equals("-1") || type.equals(String.valueOf(l.type.id))))
				b.append(timetableInfo(l, base(ex)));
		return soap("TimetableQueryResponse", "TimetableQueryResult", ok("") + e("Timetables", b.toString()));
	}

	/** tables = "file#yyyy-MM-dd#file#yyyy-MM-dd..."; answers the ones valid from a later date. */
	String timetableUpdates(Map<String, String> q, HttpExchange ex) {
		String[] v = q.getOrDefault("tables", "").split("#");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + 1 < v.length; i += 2) {
			Line l = null;
			for (Line c : lines) if ((c.key + ".pdf").equals(v[i])) l = c;
			try {
				if (l != null && validFrom().isAfter(LocalDate.parse(v[i + 1]))) b.append(timetableInfo(l, base(ex)));
			} catch (RuntimeException ignored) {
				b.append(timetableInfo(l, base(ex)));
			}
		}
		return soap("TimetableUpdatesResponse", "TimetableQueryResult", ok("") + e("Timetables", b.toString()));
	}

	/** A one-page PDF with the line's departures from its first stop. */
	byte[] pdf(String file) {
		Line l = null;
		for (Line c : lines) if ((c.key + ".pdf").equals(file)) l = c;
		if (l == null) return null;
		StringBuilder text = new StringBuilder("BT /F1 12 Tf 40 800 Td 14 TL (" + pdfText(l.name() + " " + l.stops.get(0).name + " - " + l.towards()) + ") Tj");
		StringBuilder row = new StringBuilder();
		for (int m = l.first, n = 0; m <= l.last; m += l.every, n++) {
			row.append(String.format("%02d:%02d  ", m / 60, m % 60));
			if (n % 8 == 7) { text.append(" T* (").append(row).append(") Tj"); row.setLength(0); }
		}
		text.append(" T* (").append(row).append(") Tj ET");
		String[] obj = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream" };
		StringBuilder p = new StringBuilder("%PDF-1.4\n");
		List<Integer> at = new ArrayList<>();
		for (int i = 0; i < obj.length; i++) { at.add(p.length()); p.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n"); }
		int xref = p.length();
		p.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
		for (int a : at) p.append(String.format("%010d 00000 n \n", a));
		p.append("trailer\n<< /Size ").append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return p.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	static String pdfText(String s) {
		return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	// ------------------------------------------------------------------ widget

	/**
	 * widget.asp: the departures before, at and after now of the first journeys from selpointfr to
	 * selpointto, the server time, whether the journey has deviations, and its real-time info:
	 * soap:Envelope/soap:Body/GetJourneyWidgetResponse/GetJourneyWidgetResult/{Code, Message,
	 * PreviousDepDateTime, DepDateTime, NextDepDateTime, ServerDateTime, HasDeviations,
	 * RealTimeInfo/{DepTimeDeviation, DepDeviationAffect, ArrTimeDeviation, ArrDeviationAffect, Canceled}}.
	 */
	String widget(Map<String, String> q) {
		Stop f = point(q.get("selpointfr")), to = point(q.get("selpointto"));
		String r = "GetJourneyWidgetResponse", rr = "GetJourneyWidgetResult";
		if (f == null || to == null || f == to)
			return soap(r, rr, t("Code", f == to && f != null ? 300 : 320) + t("Message", "Sökningen gav inget resultat"));
		LocalDateTime now = now();
		List<Journey> all = search(f, to, now.toLocalDate(), intOf(q.get("transportmode"), 0));
		int i = 0;
		while (i < all.size() && all.get(i).dep().isBefore(now)) i++;
		if (i >= all.size()) return soap(r, rr, t("Code", 550) + t("Message", "Ingen resa hittades"));
		Journey cur = all.get(i);
		Line l = cur.legs.get(0).line;
		String rt = l.delay == 0 ? "" : e("RealTimeInfo", t("DepTimeDeviation", l.delay) + t("DepDeviationAffect", "NON_CRITICAL")
				+ t("ArrTimeDeviation", l.delay) + t("ArrDeviationAffect", "NON_CRITICAL") + t("Canceled", "false"));
		return soap(r, rr, ok("") + t("PreviousDepDateTime", i > 0 ? all.get(i - 1).dep().format(ISO) : "")
				+ t("DepDateTime", cur.dep().format(ISO)) + t("NextDepDateTime", i + 1 < all.size() ? all.get(i + 1).dep().format(ISO) : "")
				+ t("ServerDateTime", LocalDateTime.now(ZONE).withNano(0).format(ISO))
				+ t("HasDeviations", cur.legs.stream().anyMatch(g -> g.line.note != null)) + rt);
	}

	// ------------------------------------------------------------------ push subscriptions

	Sub sub(Map<String, String> q) {
		Map<Integer, Sub> s = subs.get(q.getOrDefault("dev", ""));
		return s == null ? null : s.get(intOf(q.get("seq"), -1));
	}

	String createPush(Map<String, String> q) {
		String dev = q.getOrDefault("dev", "");
		if (dev.isEmpty() || dev.equals("null")) return result(1, "Enheten är inte registrerad", "");
		Stop f = point(q.getOrDefault("fromid", "").contains("|") ? q.get("fromid") : "|" + q.get("fromid") + "|0");
		Stop t = point(q.getOrDefault("toid", "").contains("|") ? q.get("toid") : "|" + q.get("toid") + "|0");
		if (f == null || t == null || f == t) return result(f == t && f != null ? 300 : 320, "Ogiltig hållplats", "");
		Sub s = new Sub();
		s.seq = intOf(q.get("seq"), 1); s.from = f; s.to = t; s.days = intOf(q.get("weekdays"), 127);
		s.fromTime = hhmm(q.getOrDefault("fromtime", "")); s.toTime = hhmm(q.getOrDefault("totime", ""));
		int mask = intOf(q.get("transportmode"), 0);
		for (Line l : lines) {
			int i = l.indexOf(f), j = l.indexOf(t);
			if (i >= 0 && j > i && allowed(l, mask)) s.lines.add(l);
		}
		if (s.lines.isEmpty()) return result(550, "Ingen linje går direkt mellan hållplatserna", "");
		subs.computeIfAbsent(dev, k -> new TreeMap<>()).put(s.seq, s);
		return subscriptions(dev, 0, "Bevakningen av " + s.lines.size() + " linjer är sparad");
	}

	/** A request's time ("0715" or "07:15") as HH:mm, the way the subscription lists answer it. */
	static String hhmm(String time) {
		String d = time.replaceAll("[^0-9]", "");
		if (d.isEmpty() || d.length() > 4) return time;
		while (d.length() < 4) d = "0" + d;
		return d.substring(0, 2) + ":" + d.substring(2);
	}

	String subscriptions(String dev, int code, String message) {
		StringBuilder b = new StringBuilder();
		Map<Integer, Sub> m = dev == null ? null : subs.get(dev);
		if (m != null) for (Sub s : m.values())
			b.append(e("Item", t("Seq", s.seq) + t("FromName", s.from.name) + t("ToName", s.to.name)
					+ t("FromTime", s.fromTime) + t("ToTime", s.toTime) + t("Weekdays", s.days)));
		return result(code, message, e("Items", b.toString()));
	}

	String lineItems(Sub s, String message) {
		StringBuilder b = new StringBuilder();
		for (Line l : s.lines) b.append(e("Item", t("Id", l.key) + t("LineName", l.name() + " mot " + l.towards())));
		return result(0, message, e("Items", b.toString()));
	}

	/** soap:Envelope/soap:Body/Result/{Code, Message, ...}: the push routes' shape. */
	static String result(int code, String message, String rest) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ e("Result", t("Code", code) + t("Message", message) + rest) + "</soap:Body></soap:Envelope>";
	}

	// ------------------------------------------------------------------ XML

	static String soap(String response, String result, String inner) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + response + " xmlns=\"http://www.transit.example/webservices/\">" + e(result, inner) + "</" + response + ">"
				+ "</soap:Body></soap:Envelope>";
	}

	static String ok(String message) {
		return t("Code", 0) + t("Message", message);
	}

	static String e(String name, String inner) {
		return inner.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + inner + "</" + name + ">";
	}

	static String t(String name, Object text) {
		String s = String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + s + "</" + name + ">";
	}

	static int intOf(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
}
