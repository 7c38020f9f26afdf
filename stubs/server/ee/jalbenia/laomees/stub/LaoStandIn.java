/*
 * Reduces each request body to its JSON with jsonPart and answers under one lock, routing to
 * warehouse() when the path ends in laomees.php and to admin() otherwise. dispatch looks the op up
 * in TABLE, which is keyed by the first word of each OPS line, with admin ops keyed as "A" plus
 * the op number. It then runs a generic verb or hands the verb to special(). Refusals come back
 * with veanr 50000 and other exceptions with veanr 0, both as HTTP 200 bodies with kood 2. Stock
 * changes pass through take, put and book on laoseis rows keyed by item, lot, address and pallet.
 * New ids come from one counter that reset() sets back to 1000.
 */
package ee.jalbenia.laomees.stub;

/*
 * A plain stand-in for the two servers the app talks to: the warehouse server (<server>/laomees.php,
 * client Veebiserver) and the admin server (client AdminServer). It is not a rebuild of either.
 * Records live in memory, seeded from one JSON file (stubs/server/seed.json) whose records use the
 * client's own field names. Each op is one line of OPS: a generic verb on a collection, or the name
 * of one of the few special cases in special(). Every answer is computed from the store and the
 * request. Start in-process with start(port) / stop(), or run main(seedFile, port).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class LaoStandIn {

    /*
     * op  verb  collection  arguments. Arguments: "req>field" (request key, record field), "req"
     * (same name), "field=value" (a constant). read: records matching every non-empty request key
     * and every constant ("otsing" = text anywhere in the record). insert: a new record from the
     * request, renamed, plus the constants; replies with its id. save: update the record found by the
     * first argument, else insert. update: copy the request (renamed, plus constants) into every
     * record found by the first argument. delete: remove the records found by the first argument.
     * action: recorded in "tegevused". Any other verb is a case in special(). Lines "A<n>" are
     * the admin server's ops.
     */
    static final String[] OPS = {
        "-1  check",
        "1   read    laoseis             kaup>kaupid aadress partii>partiiid alus>pakkeüksus joonkood partiinr",
        "2   move",
        "3   lookup",
        "4   read    noppedokumendid     dokid>id",
        "5   read    nopperead           dokid",
        "6   candidates",
        "7   pick",
        "8   signin",
        "9   read    kaubaühikud         kaupid",
        "10  read    inventuurid         olek=avatud",
        "11  read    inventuuriread      dokid reaid>id kaup>kaupid aadress joonkood otsing",
        "12  reading",
        "13  update  noppedokumendid     dokid>id",
        "14  read    kaubagrupid",
        "15  read    kaubad              grupp joonkood otsing",
        "16  addresses",
        "17  insert  ostukorvid          olek=lõpetatud",
        "18  insert  inventuuriread      partiinr>partiiinfo kpv>parimenne",
        "19  unit",
        "20  action",
        "21  read    kliendid            liik otsing",
        "22  save    sissetulekud        dokid>id alusdok>alusdokid",
        "23  receive",
        "24  read    sissetulekuread     dokid otsing",
        "25  read    sissetulekud        dokid>id",
        "26  read    alusdokumendid      klient liik",
        "27  read    noppeprobleemid",
        "28  read    paigutuskorraldused",
        "29  sourcerows",
        "30  update  noppedokumendid     dokid>id",
        "32  setstock",
        "33  action",
        "34  read    noppimised          reaid",
        "35  unpick",
        "36  unreceive",
        "37  read    taarad",
        "38  read    partiid             kaup>kaupid aegumiskpv",
        "39  read    veoringid",
        "40  read    kasutajad",
        "41  save    veoringid           id",
        "42  action",
        "43  search",
        "44  read    saadetised          veoring",
        "45  update  saadetised          id",
        "46  mergeroutes",
        "47  action",
        "48  splitroute",
        "49  insert  ostukorvikaubad     kaup>kaupid partii>partiiid",
        "50  read    ostukorvikaubad     id>ostukorv",
        "51  delete  ostukorvikaubad     id",
        "52  update  ostukorvid          id olek=tühistatud",
        "53  update  ostukorvid          id olek=lõpetatud",
        "54  read    tootmisliigid",
        "55  read    tootmisdokumendid   liik",
        "56  read    tootmisread         dokid",
        "57  produce",
        "58  update  tootmisdokumendid   id",
        "59  read    inventuurilugemised id>reaid",
        "60  unreading",
        "61  read    printimisobjektid",
        "62  read    printerid",
        "63  action",
        "64  fieldsof",
        "65  fields",
        "66  read    pakkeüksused        dokid",
        "67  read    noppimised          id>pakkeüksus",
        "68  read    ostukorvid          olek=avatud",
        "69  read    ostukorviliigid",
        "70  insert  ostukorvid          olek=avatud",
        "71  read    laoseis             kaup>kaupid",
        "72  read    ostupõhjused",
        "73  action",
        "74  read    mõõdud",
        "75  read    laoseis             aadress",
        "76  save    fotod               failinimi",
        "77  delete  tootmisread         reaid>id",
        "78  takeorder",
        "79  label",
        "80  update  sissetulekud        dokid>id arvel=true",
        "81  palletcode",
        "82  update  laoseis             alusekood>pakkeüksus pakkeüksus=",
        "83  count   noppedokumendid",
        "84  read    vastuvõtuprobleemid",
        "85  read    asenduskaubad       kaup",
        "86  pallets",
        "87  update  laoseis             alus>pakkeüksus",
        "88  action",
        "89  update  noppimised          pakkeüksus koondpakkeüksus>pakkeüksus",
        "90  read    seotudtaarad        dokid dokliik",
        "91  update  seotudtaarad        reaid>id",
        "92  read    kasutajad           autojuht=true",
        "93  insert  kaubad",
        "94  read    kontrolldokumendid  dokid>id olek=avatud",
        "95  read    kontrollread        dokid",
        "96  update  kontrollread        id olek>staatus",
        "97  read    kontrollprobleemid",
        "98  update  kontrolldokumendid  dokid>id olek=lõpetatud",
        "99  insert  kontrolldokumendid  olek=avatud",
        "100 action",
        "101 read    kaubad              id otsing",
        "102 count   noppedokumendid sissetulekud inventuurid paigutuskorraldused kontrolldokumendid",
        "103 read    noppekäsud          kaup>kaupid",
        "104 each    noppekäsud          id",
        "105 extras",
        "106 save    doklisavastused     dokid",
        "107 read    aadressid           vastuvõtt=true",
        "108 update  sissetulekuread     id kpv>parimenne partiinr>partiiinfo",
        "109 update  inventuurid         dokid>id olek=lõpetatud",
        "110 pallets",
        "111 clock",
        "112 read    inventuuriread      dokid kaup>kaupid aadress>laoaadress otsing",
        "113 insert  inventuurilugemised partii>partiiid",
        "114 read    partiid             kaup>kaupid aegumiskpv id otsing",
        "115 lot",
        "116 read    inventuurilugemised dokid partii>partiiid aadress",
        "A1  admin",
        "A2  save    fotod               failinimi",
        "A3  insert  vealogid",
        "A4  installer",
    };

    /* What ops 3 (exact) and 43 (text) look through: liik ("" = the record's own), collection,
       id field, info field, fields compared. */
    static final String[][] INDEX = {
        {"1", "kaubad", "id", "nimetus", "id joonkood nimetus"},
        {"1", "kaubaühikud", "kaupid", "nimetus", "joonkood"},
        {"2", "aadressid", "id", "info", "id joonkood"},
        {"3", "laoseis", "pakkeüksus", "kirjeldus", "pakkeüksus"},
        {"4", "pakkeüksused", "id", "info", "id joonkood"},
        {"5", "kliendid", "id", "nimetus", "id nimetus"},
        {"6", "noppedokumendid", "id", "dokinfo", "id dokinfo"},
        {"8", "partiid", "id", "info", "id partiinr"},
        {"9", "kasutajad", "id", "nimi", "joonkood"},
        {"12", "sissetulekud", "id", "nimetus", "id nimetus"},
        {"13", "veoringid", "id", "nimetus", "id nimetus"},
        {"15", "printerid", "id", "info", "id"},
        {"16", "tootmisdokumendid", "id", "nimetus", "id nimetus"},
        {"", "laoobjektiväljad", "objektiid", "väärtus", "objektiid väärtus"},
    };

    static final Map<String, String[]> TABLE = new LinkedHashMap<>();
    static {
        for (String line : OPS) {
            String[] w = line.trim().split("\\s+");
            TABLE.put(w[0], w);
        }
    }

    static class Refusal extends Exception {
        Refusal(String message) { super(message); }
    }

    static final Object LOCK = new Object();
    static HttpServer http;
    static String seedFile = System.getProperty("laomees.seed", "stubs/server/seed.json");
    static Map<String, List<JSONObject>> store = new HashMap<>();
    static int lastId;

    /** Starts on 127.0.0.1 at port (0 = any free port), or returns the port already in use. */
    public static synchronized int start(int port) throws Exception {
        if (http != null) return port();
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", LaoStandIn::handle);
        http.start();
        System.setProperty("laomees.adminUrl", "http://127.0.0.1:" + port() + "/admin.php");
        return port();
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public static int port() { return http.getAddress().getPort(); }

    /** Drops every change and loads the seed file again. */
    public static void reset() throws Exception {
        synchronized (LOCK) {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), UTF_8));
            store = new HashMap<>();
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray a = seed.getJSONArray(name);
                for (int i = 0; i < a.length(); i++) records(name).add(a.getJSONObject(i));
            }
            lastId = 1000;
        }
    }

    /** The live records of one collection (empty and kept when it does not exist yet). */
    public static List<JSONObject> records(String name) {
        return store.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) seedFile = args[0];
        int port = start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("LaoStandIn on http://127.0.0.1:" + port + "/  (admin: /admin.php, warehouse: /laomees.php)");
    }

    // ---- HTTP

    static void handle(HttpExchange x) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            JSONObject req = new JSONObject(jsonPart(x));
            Object reply;
            synchronized (LOCK) {
                reply = x.getRequestURI().getPath().endsWith("laomees.php") ? warehouse(req) : admin(req);
            }
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = "application/octet-stream";
            } else {
                out = reply.toString().getBytes(UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = ("{\"kood\":2,\"tekst\":" + JSONObject.quote(String.valueOf(e)) + ",\"veanr\":0}").getBytes(UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        if (out.length > 0) x.getResponseBody().write(out);
        x.close();
    }

    /** The multipart field "json" as the client posts it (also json=... url-encoded, or bare JSON). */
    static String jsonPart(HttpExchange x) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) {
            String text = new String(body, UTF_8).trim();
            return text.startsWith("json=") ? URLDecoder.decode(text.substring(5), UTF_8) : text;
        }
        String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).contains("name=\"json\"")) continue;
            String value = part.substring(h + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            return new String(value.getBytes(ISO_8859_1), UTF_8);
        }
        throw new IOException("no json part");
    }

    // ---- dispatch

    static Object warehouse(JSONObject req) throws Exception {
        String op = String.valueOf(req.optInt("op"));
        JSONObject a = req.optJSONObject("andmed") != null ? req.getJSONObject("andmed") : new JSONObject();
        a.remove("sektsioon");
        return dispatch(TABLE.get(op), op, req, a);
    }

    static Object admin(JSONObject req) throws Exception {
        String op = String.valueOf(req.optInt("op"));
        JSONObject a = req.optJSONObject("andmed") != null ? req.getJSONObject("andmed") : new JSONObject(req.toString());
        if (op.equals("3")) System.err.println("VEA_LOG " + req.optString("omanik") + ": " + req.optString("viga"));
        return dispatch(TABLE.get("A" + op), op, req, a);
    }

    static Object dispatch(String[] line, String op, JSONObject req, JSONObject a) throws Exception {
        if (line == null) return error("Tundmatu op " + op, 50000);
        String verb = line.length > 1 ? line[1] : "";
        String coll = line.length > 2 ? line[2] : "";
        String[] args = line.length > 3 ? java.util.Arrays.copyOfRange(line, 3, line.length) : new String[0];
        try {
            switch (verb) {
                case "read": return list(read(coll, a, args));
                case "insert": return idReply(insert(coll, req, a, args));
                case "save": {
                    List<JSONObject> found = str(a, reqKey(args[0])).isEmpty() ? List.of() : select(coll, a, args[0]);
                    if (found.isEmpty()) return idReply(insert(coll, req, a, args));
                    copyInto(found.get(0), a, args);
                    return idReply(found.get(0));
                }
                case "update": update(coll, a, args); return ok();
                case "each": {
                    JSONArray rows = a.optJSONArray("read") != null ? a.getJSONArray("read") : new JSONArray();
                    for (int i = 0; i < rows.length(); i++) update(coll, rows.getJSONObject(i), args);
                    return ok();
                }
                case "delete": records(coll).removeAll(need(coll, a, args[0])); return ok();
                case "action": insert("tegevused", req, a, new String[]{"op=" + op}); return ok();
                default: return special(verb, line, req, a);
            }
        } catch (Refusal r) {
            return error(r.getMessage(), 50000);
        }
    }

    // ---- the cases a generic verb cannot answer

    static Object special(String verb, String[] line, JSONObject req, JSONObject a) throws Exception {
        switch (verb) {
            case "signin": { // op 8: by user and password, or by badge; the flat user object, no envelope
                JSONObject out = new JSONObject().put("kasutajakood", "");
                for (JSONObject u : records("kasutajad")) {
                    boolean byName = !str(a, "kasutaja").isEmpty() && eq(u.opt("kasutaja"), a.opt("kasutaja"))
                            && str(u, "parool").equals(str(a, "parool"));
                    boolean byBadge = !str(a, "joonkood").isEmpty() && eq(u.opt("joonkood"), a.opt("joonkood"));
                    boolean owner = str(req, "profiil").isEmpty() || eq(u.opt("omanik"), req.opt("profiil"));
                    if ((byName || byBadge) && owner) {
                        out = copy(u).put("kasutajakood", str(u, "id"));
                        out.remove("parool");
                    }
                }
                return out;
            }
            case "check": { // op -1: the ops of this table and the functions the seed lists
                JSONArray ops = new JSONArray();
                for (String op : TABLE.keySet()) if (op.matches("\\d+")) ops.put(Integer.parseInt(op));
                return ok().put("andmed", new JSONObject().put("päringud", ops).put("funktsioonid", array(records("funktsioonid"))));
            }
            case "lookup": return list(index(str(a, "joonkood"), true));
            case "search": return list(index(str(a, "otsing"), false));
            case "addresses": { // op 16: a bare array [{aadress}] of the item's stock
                JSONArray out = new JSONArray();
                Set<String> seen = new HashSet<>();
                for (JSONObject r : records("laoseis"))
                    if (eq(r.opt("kaupid"), a.opt("kaupid")) && seen.add(str(r, "aadress"))) out.put(new JSONObject().put("aadress", str(r, "aadress")));
                return out;
            }
            case "sourcerows": { // op 29: "-1"/"-4" tare list, "-3" substitutes, else source-document rows
                String dok = str(a, "dokid");
                if (dok.equals("-1") || dok.equals("-4")) return list(read("taarad", a, "otsing"));
                if (dok.equals("-3")) return list(read("asenduskaubad", a, "otsing"));
                return list(dok.isEmpty() ? new JSONArray() : read("alusdokumendiread", a, "dokid", "otsing"));
            }
            case "candidates": { // op 6: stock of the pick row's item (a picking or a production row)
                JSONObject row = find("nopperead", "id", str(a, "dokreaid"));
                if (row == null) row = need("tootmisread", "id", str(a, "dokreaid"));
                JSONArray out = new JSONArray();
                for (JSONObject r : records("laoseis"))
                    if (eq(r.opt("kaupid"), row.opt("kaupid")))
                        out.put(describe(copy(r)).put("hetkeseis", r.opt("kogus")).put("alus", str(r, "pakkeüksus")));
                return list(out);
            }
            case "pallets": { // ops 86, 110: pallets of a lot at an address, and their sum
                JSONArray out = new JSONArray();
                double sum = 0;
                for (JSONObject r : stock(where("partiiid", str(a, "partii"), "aadress", str(a, "aadress"), "kaupid", str(a, "kaup")))) {
                    sum += r.optDouble("kogus", 0);
                    if (!str(r, "pakkeüksus").isEmpty())
                        out.put(new JSONObject().put("id", str(r, "pakkeüksus")).put("info", str(r, "pakkeüksus")).put("kogus", r.optDouble("kogus", 0)));
                }
                return ok().put("andmed", new JSONObject().put("list", out).put("väärtused", new JSONObject().put("kogus", sum)));
            }
            case "move": { // op 2: the quantity (all of it when none) leaves aadress for sihtaadress
                if (str(a, "aadress").isEmpty() && str(a, "sihtaadress").isEmpty()) { // no addresses: kaup made from the lot where it lies, printed
                    List<JSONObject> lot = stock(where("partiiid", str(a, "partii")));
                    if (lot.isEmpty()) throw new Refusal("Partii puudub: " + str(a, "partii"));
                    put(where("kaupid", str(a, "kaup"), "partiiid", str(a, "partii"), "aadress", str(lot.get(0), "aadress")).put("kogus", a.optDouble("kogus", 0)));
                    insert("tegevused", req, a, new String[]{"op=2"});
                    return ok();
                }
                String pallet = str(a, "alus").isEmpty() ? str(a, "pakkeüksus") : str(a, "alus");
                for (JSONObject p : take(where("kaupid", str(a, "kaup"), "partiiid", str(a, "partii"), "aadress", str(a, "aadress"), "pakkeüksus", pallet), a.optDouble("kogus", 0))) {
                    p.put("aadress", str(a, "sihtaadress"));
                    if (!str(a, "alusekood").isEmpty()) p.put("pakkeüksus", str(a, "alusekood"));
                    put(p);
                }
                return ok();
            }
            case "pick": { // op 7: stock out of aadress, the pick stored, the row's picked quantity up
                JSONObject row = need("nopperead", "id", str(a, "reaid"));
                double q = a.optDouble("kogus", 0);
                if (q > 0) take(where("kaupid", str(row, "kaupid"), "partiiid", str(a, "partii"), "aadress", str(a, "aadress"), "pakkeüksus", str(a, "alus")), q);
                insert("noppimised", req, a, new String[]{"kaupid=" + str(row, "kaupid")});
                row.put("komplekteeritud", row.optDouble("komplekteeritud", 0) + q);
                if (a.has("probleem")) row.put("probleem", a.get("probleem"));
                return ok();
            }
            case "unpick": { // op 35: the pick (id sent as reaid) undone
                JSONObject n = need("noppimised", "id", str(a, "reaid"));
                records("noppimised").remove(n);
                double q = n.optDouble("kogus", 0);
                JSONObject row = find("nopperead", "id", str(n, "reaid"));
                if (row != null) row.put("komplekteeritud", row.optDouble("komplekteeritud", 0) - q);
                if (q > 0) put(where("kaupid", str(n, "kaupid"), "partiiid", str(n, "partii"), "aadress", str(n, "aadress"), "pakkeüksus", str(n, "alus")).put("kogus", q));
                return ok();
            }
            case "unit": { // op 19: uus → a new handling unit, väärtus = its code; else the unit is closed, no code
                if (a.optBoolean("uus")) return idReply(insert("pakkeüksused", req, a));
                copyInto(need("pakkeüksused", "id", str(a, "id")), a, "suletud=true");
                return ok();
            }
            case "receive": { // op 23: the receipt row stored, its stock booked at aadress
                JSONObject lot = str(a, "partii").isEmpty() ? lot(str(a, "kaupid"), str(a, "partiinr"), str(a, "kpv")) : need("partiid", "id", str(a, "partii"));
                String[] renames = {"alusreaid>dokreaid", "kpv>parimenne", "partiinr>partiiinfo", "partiiid=" + (lot == null ? "" : str(lot, "id"))};
                JSONObject row = copyInto(new JSONObject(), a, renames);
                book(row, a.optDouble("kogus", 0));
                row = insert("sissetulekuread", req, a, renames);
                JSONObject src = find("alusdokumendiread", "id", str(a, "alusreaid"));
                if (src != null) src.put("loetudkogus", src.optDouble("loetudkogus", 0) + a.optDouble("kogus", 0));
                return idReply(row);
            }
            case "unreceive": { // op 36: the receipt row and its stock taken back
                JSONObject row = need("sissetulekuread", "id", str(a, "reaid"));
                book(row, -row.optDouble("kogus", 0));
                records("sissetulekuread").remove(row);
                JSONObject src = find("alusdokumendiread", "id", str(row, "dokreaid"));
                if (src != null) src.put("loetudkogus", src.optDouble("loetudkogus", 0) - row.optDouble("kogus", 0));
                return ok();
            }
            case "setstock": { // op 32: the lot at aadress now holds kogus (relabelled to sihtpartii)
                List<JSONObject> rows = stock(where("partiiid", str(a, "partii"), "aadress", str(a, "aadress")));
                JSONObject lot = find("partiid", "id", str(a, "partii"));
                if (lot != null && a.has("aegumiskpv")) lot.put("aegumiskpv", a.get("aegumiskpv"));
                JSONObject r = rows.isEmpty() ? where("kaupid", lot == null ? "" : str(lot, "kaupid"), "aadress", str(a, "aadress")) : copy(rows.get(0));
                records("laoseis").removeAll(rows);
                r.put("partiiid", str(a, "sihtpartii").isEmpty() ? str(a, "partii") : str(a, "sihtpartii")).put("kogus", a.optDouble("kogus", 0));
                if (r.optDouble("kogus", 0) > 0) put(r);
                return ok();
            }
            case "produce": { // op 57: a row of liik 2 (output) books stock in, any other out
                JSONObject row = null;
                for (JSONObject r : records("tootmisread")) if (row == null && eq(r.opt("dokid"), a.opt("dokid")) && eq(r.opt("kaupid"), a.opt("kaupid"))) row = r;
                if (row == null) throw new Refusal("Ei leitud: " + a.optString("kaupid"));
                double q = a.optDouble("kogus", 0);
                book(copy(a).put("partiiid", str(a, "partii")), row.optInt("liik") == 2 ? q : -q);
                row.put("kogusloetud", row.optDouble("kogusloetud", 0) + q);
                return ok();
            }
            case "label": { // op 79: the labelling stored; a write-off takes the stock
                if (a.optBoolean("mahakandmine")) take(where("partiiid", str(a, "partii"), "aadress", str(a, "aadress")), a.optDouble("kogus", 0));
                return idReply(insert("kleepimised", req, a));
            }
            case "palletcode": { // op 81: the quantity gets the pallet code alusekood
                for (JSONObject p : take(where("partiiid", str(a, "partii"), "aadress", str(a, "aadress")), a.optDouble("kogus", 0))) put(p.put("pakkeüksus", str(a, "alusekood")));
                return ok();
            }
            case "takeorder": { // op 78: the order is taken by the sender, or released
                need("paigutuskorraldused", "id", str(a, "id")).put("laomees", a.optBoolean("vali") ? str(req, "kasutaja") : "");
                return ok();
            }
            case "reading": { // op 12: the count stored, the row's counted quantity up
                JSONObject row = need("inventuuriread", "id", str(a, "reaid"));
                JSONObject r = insert("inventuurilugemised", req, a);
                row.put("loetud", row.optDouble("loetud", 0) + a.optDouble("kogus", 0));
                return idReply(r);
            }
            case "unreading": { // op 60
                JSONObject r = need("inventuurilugemised", "id", str(a, "id"));
                records("inventuurilugemised").remove(r);
                JSONObject row = find("inventuuriread", "id", str(r, "reaid"));
                if (row != null) row.put("loetud", row.optDouble("loetud", 0) - r.optDouble("kogus", 0));
                return ok();
            }
            case "lot": { // op 115: the lot of that item, number and date (made when missing)
                JSONObject lot = lot(str(a, "kaupid"), str(a, "partiinr"), str(a, "kpv"));
                if (lot == null) throw new Refusal("Partii number või kuupäev puudub");
                return idReply(lot);
            }
            case "fieldsof": { // op 64: the object's field rows; a new object (no id) gets its liik's empty rows (objektiid "")
                JSONArray out = new JSONArray();
                for (JSONObject r : records("laoobjektiväljad"))
                    if (eq(r.opt("objektiid"), a.opt("id")) && eq(r.opt("liik"), a.opt("liik"))) out.put(copy(r));
                return list(out);
            }
            case "fields": { // op 65: the object's field rows stored; väärtus = its id
                String id = null;
                JSONArray rows = a.optJSONArray("read") != null ? a.getJSONArray("read") : new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject in = rows.getJSONObject(i);
                    if (id == null) id = str(in, "objektiid").isEmpty() ? newId() : str(in, "objektiid");
                    JSONObject f = null;
                    for (JSONObject r : records("laoobjektiväljad")) if (eq(r.opt("objektiid"), id) && eq(r.opt("label"), in.opt("label"))) f = r;
                    if (f == null) records("laoobjektiväljad").add(f = copy(in));
                    f.put("objektiid", id).put("väärtus", in.opt("väärtus"));
                }
                if (id == null) throw new Refusal("Väljad puuduvad");
                return ok().put("väärtus", id).put("andmed", new JSONObject().put("väärtused", new JSONObject().put("id", id).put("dokid", id)));
            }
            case "extras": { // op 105: [the form] or [the answers] of the document, nothing else
                JSONObject r = find(a.optBoolean("vastused") ? "doklisavastused" : "doklisad", "dokid", str(a, "dokid"));
                return list(r != null && r.has("lisad") ? new JSONArray().put(r.get("lisad")) : new JSONArray());
            }
            case "mergeroutes": { // op 46: shipments of the other routes move to the first; those routes go
                String[] ids = str(a, "veoringid").split(",");
                for (int i = 1; i < ids.length; i++) {
                    for (JSONObject s : records("saadetised")) if (eq(s.opt("veoring"), ids[i].trim())) s.put("veoring", ids[0].trim());
                    records("veoringid").remove(find("veoringid", "id", ids[i].trim()));
                }
                return ok();
            }
            case "splitroute": { // op 48: the route's undelivered shipments (olek != 1) go to a new route
                JSONObject v = need("veoringid", "id", str(a, "veoring"));
                JSONObject n = copy(v).put("id", newId());
                records("veoringid").add(n);
                for (JSONObject s : records("saadetised")) if (eq(s.opt("veoring"), v.opt("id")) && s.optInt("olek") != 1) s.put("veoring", str(n, "id"));
                return ok();
            }
            case "count": { // ops 83, 102: how many records each collection holds; dokid = the first one
                StringBuilder info = new StringBuilder();
                String first = "";
                for (int i = 2; i < line.length; i++) {
                    info.append(line[i]).append(": ").append(records(line[i]).size()).append("<br>");
                    if (first.isEmpty() && !records(line[i]).isEmpty()) first = str(records(line[i]).get(0), "id");
                }
                return ok().put("andmed", new JSONObject().put("väärtused", new JSONObject().put("info", info.toString()).put("dokid", first)));
            }
            case "clock": { // op 111: a scan is stored; info = the sender's stored scans
                if (!str(a, "joonkood").isEmpty()) insert("tööajad", req, a);
                StringBuilder info = new StringBuilder();
                for (JSONObject t : records("tööajad")) if (eq(t.opt("kasutaja"), req.opt("kasutaja"))) info.append(str(t, "aeg")).append(" ").append(str(t, "joonkood")).append("<br>");
                return ok().put("andmed", new JSONObject().put("väärtused", new JSONObject().put("info", info.toString())));
            }
            case "admin": { // admin 1: the owner's settings; server = this stand-in
                JSONObject ad = find("admin", "omanik", str(req, "omanik"));
                if (ad == null) return error("Tundmatu omanik " + str(req, "omanik"), 0);
                return ok().put("andmed", new JSONObject().put("versioon", str(ad, "versioon")).put("minversioon", ad.optInt("minversioon"))
                        .put("server", "http://127.0.0.1:" + port() + "/").put("seadistused", String.valueOf(ad.opt("seadistused"))));
            }
            case "installer": { // admin 4: recorded; the dummy installer file of that version, if any
                insert("tegevused", req, a, "op=A4");
                JSONObject f = find("installikad", "versioon", str(req, "versiooniuuendus"));
                if (f == null) return new byte[0];
                byte[] file = new byte[f.optInt("suurus")];
                byte[] text = ("stand-in installer " + str(f, "failinimi")).getBytes(UTF_8);
                System.arraycopy(text, 0, file, 0, Math.min(text.length, file.length));
                return file;
            }
            default: throw new IllegalStateException("no verb " + verb);
        }
    }

    // ---- generic verbs

    static JSONArray read(String coll, JSONObject a, String... specs) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject r : records(coll)) {
            JSONObject d = describe(copy(r));
            if (!matches(d, a, specs)) continue;
            d.remove("parool");
            out.put(d);
        }
        return out;
    }

    static JSONObject insert(String coll, JSONObject req, JSONObject a, String... specs) throws Exception {
        JSONObject r = copyInto(new JSONObject(), a, specs);
        if (str(r, "id").isEmpty()) r.put("id", newId());
        if (!str(req, "kasutaja").isEmpty()) r.put("kasutaja", str(req, "kasutaja"));
        r.put("aeg", LocalDateTime.now().withNano(0).toString());
        records(coll).add(r);
        return r;
    }

    static void update(String coll, JSONObject a, String[] specs) throws Exception {
        String skip = reqKey(specs[0]);
        for (JSONObject r : need(coll, a, specs[0])) {
            JSONObject in = copy(a);
            in.remove(skip);
            copyInto(r, in, specs);
        }
    }

    /** The records the key spec finds; none (or no key value) is refused. */
    static List<JSONObject> need(String coll, JSONObject a, String keySpec) throws Refusal {
        List<JSONObject> found = str(a, reqKey(keySpec)).isEmpty() ? List.of() : select(coll, a, keySpec);
        if (found.isEmpty()) throw new Refusal("Ei leitud: " + coll + " " + str(a, reqKey(keySpec)));
        return found;
    }

    static JSONObject need(String coll, String field, String value) throws Refusal {
        JSONObject r = find(coll, field, value);
        if (r == null) throw new Refusal("Ei leitud: " + coll + " " + value);
        return r;
    }

    static List<JSONObject> select(String coll, JSONObject a, String... specs) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : records(coll)) if (matches(r, a, specs)) out.add(r);
        return out;
    }

    static JSONObject find(String coll, String field, String value) {
        if (value.isEmpty()) return null;
        for (JSONObject r : records(coll)) if (eq(r.opt(field), value)) return r;
        return null;
    }

    /** Every non-empty request key must equal its field (present in the record), every constant too. */
    static boolean matches(JSONObject r, JSONObject a, String... specs) {
        for (String s : specs) {
            if (s.contains("=")) {
                if (!eq(r.opt(s.substring(0, s.indexOf('='))), s.substring(s.indexOf('=') + 1))) return false;
                continue;
            }
            String v = str(a, reqKey(s));
            if (v.isEmpty()) continue;
            if (s.equals("otsing")) {
                boolean found = false;
                for (Iterator<String> it = r.keys(); it.hasNext(); ) found |= text(r.opt(it.next())).toLowerCase().contains(v.toLowerCase());
                if (!found) return false;
            } else if (!eq(r.opt(field(s)), v)) {
                return false;
            }
        }
        return true;
    }

    /** Copies the request into r under the renamed keys, then the constants. */
    static JSONObject copyInto(JSONObject r, JSONObject a, String... specs) throws Exception {
        for (Iterator<String> it = a.keys(); it.hasNext(); ) {
            String k = it.next();
            String to = k;
            for (String s : specs) if (!s.contains("=") && reqKey(s).equals(k)) to = field(s);
            r.put(to, a.opt(k));
        }
        for (String s : specs) {
            if (!s.contains("=")) continue;
            String v = s.substring(s.indexOf('=') + 1);
            r.put(s.substring(0, s.indexOf('=')), v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v);
        }
        return r;
    }

    static String reqKey(String spec) { return spec.split("[>=]")[0]; }

    static String field(String spec) { return spec.contains(">") ? spec.substring(spec.indexOf('>') + 1) : spec; }

    /** Fills in the item's and the lot's descriptive fields a record lacks (for output only). */
    static JSONObject describe(JSONObject r) throws Exception {
        JSONObject k = find("kaubad", "id", str(r, "kaupid"));
        if (k != null) {
            if (!r.has("nimetus")) r.put("nimetus", k.opt("nimetus"));
            if (!r.has("kirjeldus")) r.put("kirjeldus", k.opt("nimetus"));
            if (!r.has("joonkood")) r.put("joonkood", k.opt("joonkood"));
        }
        JSONObject p = find("partiid", "id", str(r, "partiiid").isEmpty() ? str(r, "partii") : str(r, "partiiid"));
        if (p != null) {
            if (!r.has("partiiinfo")) r.put("partiiinfo", p.opt("info"));
            if (!r.has("partiinr")) r.put("partiinr", p.opt("partiinr"));
            if (!r.has("aegumiskpv")) r.put("aegumiskpv", p.opt("aegumiskpv"));
            if (!r.has("parimenne")) r.put("parimenne", p.opt("aegumiskpv"));
        }
        return r;
    }

    // ---- stock rows (laoseis: kaupid, partiiid, aadress, pakkeüksus, kogus)

    static JSONObject where(String... kv) throws Exception {
        JSONObject w = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null && !kv[i + 1].isEmpty()) w.put(kv[i], kv[i + 1]);
        return w;
    }

    static List<JSONObject> stock(JSONObject where) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : records("laoseis")) {
            boolean fits = true;
            for (Iterator<String> it = where.keys(); it.hasNext(); ) { String k = it.next(); fits &= eq(r.opt(k), where.opt(k)); }
            if (fits) out.add(r);
        }
        return out;
    }

    /** Takes qty (all when qty <= 0) from the rows that fit; returns the parts taken. Refuses when short. */
    static List<JSONObject> take(JSONObject where, double qty) throws Exception {
        List<JSONObject> rows = stock(where), out = new ArrayList<>();
        double have = 0;
        for (JSONObject r : rows) have += r.optDouble("kogus", 0);
        if (rows.isEmpty() || have < qty - 1e-9) throw new Refusal("Laos ei ole " + (qty > 0 ? text(qty) + " " : "") + where.toString().replaceAll("[{}\"]", ""));
        double left = qty > 0 ? qty : have;
        for (JSONObject r : rows) {
            double k = Math.min(left, r.optDouble("kogus", 0));
            if (k <= 0) continue;
            out.add(copy(r).put("kogus", k));
            r.put("kogus", r.optDouble("kogus", 0) - k);
            if (r.optDouble("kogus", 0) <= 1e-9) records("laoseis").remove(r);
            left -= k;
        }
        return out;
    }

    /** Adds the part to the row of the same item, lot, address and pallet, or as a new row. */
    static void put(JSONObject part) throws Exception {
        for (JSONObject r : records("laoseis")) {
            if (eq(r.opt("kaupid"), part.opt("kaupid")) && eq(r.opt("partiiid"), part.opt("partiiid"))
                    && eq(r.opt("aadress"), part.opt("aadress")) && eq(r.opt("pakkeüksus"), part.opt("pakkeüksus"))) {
                r.put("kogus", r.optDouble("kogus", 0) + part.optDouble("kogus", 0));
                return;
            }
        }
        records("laoseis").add(where("kaupid", str(part, "kaupid"), "partiiid", str(part, "partiiid"), "aadress", str(part, "aadress"),
                "pakkeüksus", str(part, "pakkeüksus"), "id", newId()).put("kogus", part.optDouble("kogus", 0)));
    }

    /** Books qty of a row (kaupid, partiiid, aadress, alusekood "code|size") in (qty > 0) or out. */
    static void book(JSONObject row, double qty) throws Exception {
        if (str(row, "aadress").isEmpty() || qty == 0) return;
        JSONObject key = where("kaupid", str(row, "kaupid"), "partiiid", str(row, "partiiid"), "aadress", str(row, "aadress"),
                "pakkeüksus", str(row, "alusekood").split("\\|")[0]);
        if (qty > 0) put(key.put("kogus", qty));
        else take(key, -qty);
    }

    static JSONObject lot(String kaupid, String nr, String kpv) throws Exception {
        if (nr.isEmpty() && kpv.isEmpty()) return null;
        for (JSONObject p : records("partiid"))
            if (eq(p.opt("kaupid"), kaupid) && eq(p.opt("partiinr"), nr) && eq(p.opt("aegumiskpv"), kpv)) return p;
        JSONObject p = new JSONObject().put("id", newId()).put("kaupid", kaupid).put("partiinr", nr).put("aegumiskpv", kpv).put("info", (nr + " " + kpv).trim());
        records("partiid").add(p);
        return p;
    }

    // ---- index (ops 3, 43)

    static JSONArray index(String text, boolean exact) throws Exception {
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        if (text.isEmpty()) return out;
        for (String[] ix : INDEX) {
            for (JSONObject r0 : records(ix[1])) {
                JSONObject r = describe(copy(r0));
                boolean hit = false;
                for (String f : ix[4].split(" ")) {
                    String v = str(r, f);
                    hit |= !v.isEmpty() && (exact ? v.equalsIgnoreCase(text) : v.toLowerCase().contains(text.toLowerCase()));
                }
                String id = str(r, ix[2]);
                String liik = ix[0].isEmpty() ? str(r, "liik") : ix[0];
                if (!hit || id.isEmpty() || liik.isEmpty() || !seen.add(liik + "/" + id)) continue;
                JSONObject o = new JSONObject().put("liik", Integer.parseInt(liik)).put("id", id).put("info", str(r, ix[3]));
                if (liik.equals("1")) o.put("kaup", find("kaubad", "id", id));
                if (liik.equals("3")) o.put("alus", r.put("id", id));
                out.put(o);
            }
        }
        return out;
    }

    // ---- replies and small helpers

    static JSONObject ok() throws Exception { return new JSONObject().put("kood", 1).put("tekst", "").put("veanr", 0); }

    static JSONObject error(String text, int veanr) throws Exception { return new JSONObject().put("kood", 2).put("tekst", text).put("veanr", veanr); }

    static JSONObject list(JSONArray list) throws Exception { return ok().put("andmed", list); }

    static JSONObject idReply(JSONObject r) throws Exception {
        String id = str(r, "id");
        return ok().put("väärtus", id).put("andmed", new JSONObject().put("list", new JSONArray().put(describe(copy(r))))
                .put("väärtused", new JSONObject().put("id", id).put("dokid", id)));
    }

    static JSONArray array(List<JSONObject> l) {
        JSONArray out = new JSONArray();
        for (JSONObject r : l) out.put(r);
        return out;
    }

    static JSONObject copy(JSONObject r) throws Exception { return new JSONObject(r.toString()); }

    static String newId() { return String.valueOf(++lastId); }

    static String str(JSONObject o, String key) { return text(o.opt(key)); }

    static String text(Object o) {
        if (o == null || o == JSONObject.NULL) return "";
        if (o instanceof Number && ((Number) o).doubleValue() == Math.rint(((Number) o).doubleValue())) return String.valueOf(((Number) o).longValue());
        return String.valueOf(o).trim();
    }

    static boolean eq(Object a, Object b) { return text(a).equalsIgnoreCase(text(b)); }
}
