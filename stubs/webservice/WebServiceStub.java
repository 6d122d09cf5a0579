/*
 * Stand-in for the emergency web service, which can't be had here: one small server on the JDK's
 * own HTTP server that answers the SOAP operations the app posts (the operation is the last part
 * of the SOAPAction header). Phones are verified by an SMS code (printed here instead of sent), the
 * key it gives signs later requests as sha1(requesttime + key), agencies come from agencies.csv and
 * nearby events are the reports this server has received.
 *
 * By hand: java -cp target/classes webservice.WebServiceStub [port] [agencies file]
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceStub {
    public static final String PATH = "/AniAliService/AniAliLookupWebService";
    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    private final HttpServer server;
    private final List<String[]> agencies = new ArrayList<String[]>();
    private final SecureRandom random = new SecureRandom();
    private final String smsCenter;
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, String> keys = new HashMap<String, String>();
    private final Map<String, Map<String, String>> profiles = new HashMap<String, Map<String, String>>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

    public WebServiceStub(int port, String agenciesFile, String smsCenter) throws IOException {
        for (String line : Files.readAllLines(Paths.get(agenciesFile), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && line.trim().length() > 0) agencies.add(line.split("\\|"));
        }
        this.smsCenter = smsCenter;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebServiceStub stub = new WebServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8182,
                args.length > 1 ? args[1] : "stubs/webservice/agencies.csv", "+60300009999");
        System.out.println("Web service stand-in at " + stub.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last sent by SMS to this phone, as the phone's owner would read it. */
    public synchronized String smsSentTo(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized Map<String, String> profileOf(String phone) {
        return profiles.get(phone);
    }

    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<Map<String, String>>(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"));
        String operation = action.substring(action.lastIndexOf('/') + 1).replace("\"", "");
        Map<String, String> request = elements(read(exchange.getRequestBody()));
        String answer;
        synchronized (this) {
            answer = answer(operation, request);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(answer.startsWith("<") ? 200 : 404, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String answer(String operation, Map<String, String> request) {
        String phone = request.get("aNumber");
        switch (operation) {
            case "savemesmsRequest": {
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone, code);
                System.out.println("SMS to " + phone + ": your verification code is " + code);
                return envelope("savemesmsResponse", "0", "Verification code sent", "");
            }
            case "savemekeyRequest": {
                String code = smsCodes.get(phone);
                if (code == null || !code.equals(request.get("smscode")))
                    return envelope("savemekeyResponse", "14", "Wrong verification code", "");
                smsCodes.remove(phone);
                String key = sha1(phone + random.nextLong());
                keys.put(phone, key);
                return envelope("savemekeyResponse", "0", "Phone verified", "<key>" + key + "</key>");
            }
            case "savemeprofileOperation": {
                if (!isSigned(request)) return envelope("savemeprofileResponse", "11", "Phone number not verified", "");
                profiles.put(phone, request);
                return envelope("savemeprofileResponse", "0", "Profile saved", "<smsCenter>" + smsCenter + "</smsCenter>");
            }
            case "saveme999Request": {
                if (!keys.containsKey(phone)) return envelope("saveme999Response", "11", "Phone number not registered", "");
                if (!profiles.containsKey(phone)) return envelope("saveme999Response", "13", "Profile not registered", "");
                if (!isSigned(request)) return envelope("saveme999Response", "12", "Request signature not valid", "");
                reports.add(request);
                return envelope("saveme999Response", "0", "Report received", "");
            }
            case "savemenearbyRequest": {
                StringBuilder found = new StringBuilder();
                for (String[] a : agencies) {
                    if (inRange(request, Double.parseDouble(a[3]), Double.parseDouble(a[4])))
                        found.append("<agencyInfo><agencyname>").append(escape(a[0])).append("</agencyname><address>")
                                .append(escape(a[1])).append("</address><agencytype>").append(a[2])
                                .append("</agencytype>").append(latLng(a[3], a[4])).append("<phoneNumber>")
                                .append(a[5]).append("</phoneNumber></agencyInfo>");
                }
                return envelope("savemenearbyResponse", "0", "Success", found.toString());
            }
            case "savemenearbyeventRequest": {
                StringBuilder found = new StringBuilder();
                for (Map<String, String> r : reports) {
                    if (inRange(request, Double.parseDouble(r.get("latitude")), Double.parseDouble(r.get("longitude")))) {
                        String address = r.get("address2").length() > 0 ? r.get("address2") : r.get("address1");
                        String name = r.get("event").length() > 0 ? r.get("event") : "Call 999";
                        found.append("<eventInfo><eventName>").append(escape(name)).append("</eventName><address>")
                                .append(escape(address)).append("</address>")
                                .append(latLng(r.get("latitude"), r.get("longitude"))).append("<eventdescription>")
                                .append(escape(r.get("eventdetails"))).append("</eventdescription></eventInfo>");
                    }
                }
                return envelope("savemenearbyeventResponse", "0", "Success", found.toString());
            }
            default:
                return "Unknown operation " + operation;
        }
    }

    private boolean isSigned(Map<String, String> request) {
        String key = keys.get(request.get("aNumber"));
        return key != null && sha1(request.get("requesttime") + key).equals(request.get("fingerprint"));
    }

    private static boolean inRange(Map<String, String> request, double lat, double lng) {
        double lat0 = Math.toRadians(Double.parseDouble(request.get("latitude")));
        double lng0 = Math.toRadians(Double.parseDouble(request.get("longitude")));
        double dLat = Math.toRadians(lat) - lat0;
        double dLng = Math.toRadians(lng) - lng0;
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(lat0) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h)) <= Double.parseDouble(request.get("range"));
    }

    private static String latLng(String lat, String lng) {
        return "<latitudeLongitude><latitude>" + lat + "</latitude><longitude>" + lng + "</longitude></latitudeLongitude>";
    }

    private static String envelope(String response, String code, String text, String content) {
        return "<?xml version=\"1.0\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<ns2:" + response + " xmlns:ns2=\"http://service.example/AniAli/\"><responseCode><codeValue>" + code
                + "</codeValue><codeText>" + text + "</codeText></responseCode>" + content + "</ns2:" + response
                + "></S:Body></S:Envelope>";
    }

    /** The leaf elements of a request, by name, unescaped; the first of a repeated name wins. */
    private static Map<String, String> elements(String xml) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        Matcher m = ELEMENT.matcher(xml);
        while (m.find()) {
            if (!values.containsKey(m.group(1))) values.put(m.group(1), unescape(m.group(2)));
        }
        return values;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
