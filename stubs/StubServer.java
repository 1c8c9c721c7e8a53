/*
 * STAND-IN, not part of the app: the servers Bird-Eye talks to, for its tests and tries here.
 *
 * One program answers on this machine for every host the app names, telling them apart by the
 * Host header (stubs/hosts maps those names to 127.0.0.1):
 *   HTTPS 443  data.example            the category data files catrates.txt, catnames.txt, categories.txt
 *              app.vendor.example      sign-in and subscription service (a plain stand-in): checks user and
 *                                      password against accounts.txt and answers the vault; every account is
 *                                      unpaid, its subscription ended a day ago
 *              mws.amazonservices.com  product API replacement: checks each request's HmacSHA256 signature
 *                                      and answers its Action from catalog.txt
 *              www.amazon.com          review and offer-listing pages built from catalog.txt
 *              webservices.amazon.com  cart replacement: CartCreate, each offer's stock from catalog.txt
 *   HTTP 80    offers.example          stock service: each posted offering's stock from catalog.txt
 * Every answer is worked out from the request and the data files in this folder.
 *
 * Start it from the project root: java stubs/StubServer.java   (the tests start it themselves)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final Path DIR = Path.of("stubs");
    static final String MWS_NS = "http://mws.amazonservices.com/schema/Products/2011-10-01";
    static final char[] PASSWORD = "birdeye".toCharArray();

    record Reply(int status, String type, String body) {}

    static class Product {
        String asin, upc, ean, parent, group, typeName, brand, binding, listPrice, stars, reviews, color, title;
        String[] pkg, item;
        List<String[]> ranks = new ArrayList<>();
        List<String> features = new ArrayList<>();
        List<Offer> offers = new ArrayList<>();
    }

    static class Offer {
        String id, seller, sellerId, condition, delivery;
        boolean prime;
        double price, shipping;
        int stock;

        String major() {
            return condition.split(" ")[0];
        }

        String channel() {
            return prime ? "Amazon" : "Merchant";
        }

        double landed() {
            return price + shipping;
        }
    }

    static final Map<String, Product> products = new LinkedHashMap<>();
    static final Map<String, Offer> offers = new LinkedHashMap<>();
    static final Map<String, String[]> accounts = new LinkedHashMap<>();
    static final Map<String, String> secretKeys = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        load();
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("keystore.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
            server.start();
        }
        System.out.println("Stand-in servers listening on 127.0.0.1:443 and :80");
    }

    static void load() throws Exception {
        for (String line : Files.readAllLines(DIR.resolve("catalog.txt"))) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("P")) {
                Product p = new Product();
                p.asin = f[1]; p.upc = f[2]; p.ean = f[3]; p.parent = f[4]; p.group = f[5]; p.typeName = f[6];
                p.brand = f[7]; p.binding = f[8]; p.listPrice = f[9]; p.pkg = f[10].split(" "); p.item = f[11].split(" ");
                p.stars = f[12]; p.reviews = f[13]; p.color = f[14]; p.title = f[15];
                products.put(p.asin, p);
            } else if (f[0].equals("R")) {
                products.get(f[1]).ranks.add(new String[] {f[2], f[3]});
            } else if (f[0].equals("F")) {
                products.get(f[1]).features.add(f[2]);
            } else if (f[0].equals("O")) {
                Offer o = new Offer();
                o.id = f[2]; o.seller = f[3]; o.sellerId = f[4]; o.condition = f[5]; o.prime = f[6].equals("prime");
                o.price = Double.parseDouble(f[7]); o.shipping = Double.parseDouble(f[8]);
                o.stock = Integer.parseInt(f[9]); o.delivery = f[10];
                products.get(f[1]).offers.add(o);
                offers.put(o.id, o);
            }
        }
        for (String line : Files.readAllLines(DIR.resolve("accounts.txt"))) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("U")) {
                accounts.put(f[1], f);
            } else if (f[0].equals("K")) {
                secretKeys.put(f[1], f[2]);
            }
        }
    }

    static void handle(HttpExchange exchange) {
        Reply reply;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "").toLowerCase(Locale.US);
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            reply = switch (host) {
                case "data.example" -> dataFile(path);
                case "app.vendor.example" -> path.equals("/scan1/login.php") ? login(body) : notFound();
                case "mws.amazonservices.com" -> path.equals("/Products/2011-10-01")
                    ? productApi(method, host, path, params(query, body)) : notFound();
                case "www.amazon.com" -> page(path, params(query, ""));
                case "webservices.amazon.com" -> path.equals("/onca/xml")
                    ? cart(method, host, path, params(query, body)) : notFound();
                case "offers.example" -> path.equals("/birdeye/aws-instock2.php") ? stock(body) : notFound();
                default -> notFound();
            };
        } catch (Exception ex) {
            ex.printStackTrace();
            reply = new Reply(500, "text/plain", "Stand-in failed: " + ex);
        }
        try {
            byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    static Reply notFound() {
        return new Reply(404, "text/html", "<html><body>Not found</body></html>");
    }

    /** Parameters as sent, still percent-encoded, sorted by name as the signature needs them. */
    static Map<String, String> params(String... parts) {
        Map<String, String> params = new TreeMap<>();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return params;
    }

    static String decode(String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    // ---- data.example

    static Reply dataFile(String path) throws Exception {
        String name = path.replaceFirst("^/catalog1/json/", "");
        if (!name.matches("catrates\\.txt|catnames\\.txt|categories\\.txt")) {
            return notFound();
        }
        return new Reply(200, "text/plain", Files.readString(DIR.resolve(name)));
    }

    // ---- app.vendor.example

    static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static String jsonString(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Reply login(String body) {
        String[] account = accounts.get(jsonField(body, "username"));
        if (account == null || !account[2].equals(jsonField(body, "password"))) {
            return new Reply(200, "application/json", "{\"error\":\"Wrong user name or password.\"}");
        }
        String[] names = {"sellerId", "marketplaceId", "awsAccessKey", "awsSecretKey", "mwsAuthToken",
            "buyerAccessKey", "buyerSecretKey"};
        // Unpaid: the subscription ended a day ago.
        StringBuilder vault = new StringBuilder("{\"birdeye_ts\":\"" + (System.currentTimeMillis() - 86400000L) + "\"");
        for (int i = 0; i < names.length; i++) {
            String value = account[3 + i];
            vault.append(",\"").append(names[i]).append("\":").append(jsonString(value.equals("-") ? "" : value));
        }
        return new Reply(200, "application/json", vault.append("}").toString());
    }

    // ---- request signatures, for the product API and the cart

    /** Returns null for a good signature, else the reason. */
    static String signatureFault(String method, String host, String path, Map<String, String> params) throws Exception {
        // Only the HMAC over method, host, path and sorted parameters is checked here; the
        // Timestamp is never compared with the clock, so an old request passes, unlike MWS, which
        // refuses an expired one.
        String secret = secretKeys.get(params.get("AWSAccessKeyId"));
        if (secret == null) {
            return "The AWS Access Key Id you provided does not exist in our records.";
        }
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("Signature")) {
                data.append(data.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
            }
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(
            (method + "\n" + host + "\n" + path + "\n" + data).getBytes(StandardCharsets.UTF_8)));
        return expected.equals(decode(params.get("Signature"))) ? null
            : "The request signature we calculated does not match the signature you provided.";
    }

    static Reply error(int status, String code, String message) {
        return new Reply(status, "text/xml", "<?xml version=\"1.0\"?><ErrorResponse xmlns=\"" + MWS_NS + "\"><Error>"
            + "<Type>Sender</Type><Code>" + code + "</Code><Message>" + esc(message) + "</Message></Error></ErrorResponse>");
    }

    // ---- mws.amazonservices.com

    static Reply productApi(String method, String host, String path, Map<String, String> params) throws Exception {
        String fault = signatureFault(method, host, path, params);
        if (fault != null) {
            return error(403, "SignatureDoesNotMatch", fault);
        }
        String action = params.get("Action");
        StringBuilder results = new StringBuilder();
        switch (action) {
            case "ListMatchingProducts" -> {
                // Here a product matches only when its title contains every word, and every match
                // is returned, unlike MWS, whose ListMatchingProducts searches more than titles
                // and returns at most ten products.
                String[] words = decode(params.get("Query")).toLowerCase(Locale.US).split("\\s+");
                results.append("<ListMatchingProductsResult><Products>");
                for (Product p : products.values()) {
                    String title = p.title.toLowerCase(Locale.US);
                    if (List.of(words).stream().allMatch(title::contains)) {
                        results.append(productXml(p));
                    }
                }
                results.append("</Products></ListMatchingProductsResult>");
            }
            case "GetMatchingProductForId" -> {
                String idType = params.get("IdType");
                for (String id : numbered(params, "IdList.Id.")) {
                    Predicate<Product> match = switch (idType) {
                        case "UPC" -> p -> p.upc.equals(id);
                        case "EAN" -> p -> p.ean.equals(id);
                        // Any IdType other than UPC or EAN is matched against the ASIN here, while
                        // MWS also knows other types such as ISBN and JAN.
                        default -> p -> p.asin.equals(id);
                    };
                    Product found = products.values().stream().filter(match).findFirst().orElse(null);
                    results.append("<GetMatchingProductForIdResult Id=\"").append(esc(id)).append("\" IdType=\"")
                        .append(idType).append(found == null ? "\" status=\"ClientError\">" : "\" status=\"Success\">");
                    results.append(found == null
                        ? "<Error><Type>Sender</Type><Code>InvalidParameterValue</Code><Message>Invalid " + idType
                            + " identifier " + esc(id) + "</Message></Error>"
                        : "<Products>" + productXml(found) + "</Products>");
                    results.append("</GetMatchingProductForIdResult>");
                }
            }
            case "GetLowestOfferListingsForASIN" -> {
                for (String asin : numbered(params, "ASINList.ASIN.")) {
                    results.append(lowestOfferListings(asin, products.get(asin)));
                }
            }
            case "GetCompetitivePricingForASIN" -> {
                for (String asin : numbered(params, "ASINList.ASIN.")) {
                    results.append(competitivePricing(asin, products.get(asin), decode(params.get("SellerId"))));
                }
            }
            case "GetLowestPricedOffersForASIN" -> results.append(lowestPricedOffers(products.get(params.get("ASIN")),
                params.get("ItemCondition")));
            default -> {
                return error(400, "InvalidParameterValue", "Unknown Action");
            }
        }
        return new Reply(200, "text/xml", "<?xml version=\"1.0\"?><" + action + "Response xmlns=\"" + MWS_NS
            + "\" xmlns:ns2=\"" + MWS_NS + "/default.xsd\">" + results + "<ResponseMetadata><RequestId>"
            + Long.toHexString(System.nanoTime()) + "</RequestId></ResponseMetadata></" + action + "Response>");
    }

    static List<String> numbered(Map<String, String> params, String prefix) {
        List<String> values = new ArrayList<>();
        for (int i = 1; params.containsKey(prefix + i); i++) {
            values.add(decode(params.get(prefix + i)));
        }
        return values;
    }

    /**
     * Every product is given this one marketplace, whatever MarketplaceId the request names,
     * unlike MWS, which answers for the marketplace asked.
     */
    static String identifiers(String asin) {
        return "<Identifiers><MarketplaceASIN><MarketplaceId>ATVPDKIKX0DER</MarketplaceId><ASIN>" + asin
            + "</ASIN></MarketplaceASIN></Identifiers>";
    }

    static String attribute(String name, String value) {
        return value.isEmpty() ? "" : "<ns2:" + name + ">" + esc(value) + "</ns2:" + name + ">";
    }

    static String dimensions(String name, String[] d) {
        return "<ns2:" + name + "><ns2:Height Units=\"inches\">" + d[2] + "</ns2:Height><ns2:Length Units=\"inches\">"
            + d[0] + "</ns2:Length><ns2:Width Units=\"inches\">" + d[1] + "</ns2:Width><ns2:Weight Units=\"pounds\">"
            + d[3] + "</ns2:Weight></ns2:" + name + ">";
    }

    static String productXml(Product p) {
        StringBuilder x = new StringBuilder("<Product>").append(identifiers(p.asin));
        x.append("<AttributeSets><ns2:ItemAttributes xml:lang=\"en-US\">");
        x.append(attribute("Binding", p.binding)).append(attribute("Brand", p.brand)).append(attribute("Color", p.color));
        for (String feature : p.features) {
            x.append(attribute("Feature", feature));
        }
        x.append(dimensions("ItemDimensions", p.item));
        x.append("<ns2:ListPrice><ns2:Amount>").append(p.listPrice).append("</ns2:Amount><ns2:CurrencyCode>USD")
            .append("</ns2:CurrencyCode></ns2:ListPrice>");
        x.append(dimensions("PackageDimensions", p.pkg));
        x.append(attribute("ProductGroup", p.group)).append(attribute("ProductTypeName", p.typeName));
        x.append("<ns2:SmallImage><ns2:URL>https://images.example/").append(p.asin)
            .append(".jpg</ns2:URL><ns2:Height Units=\"pixels\">75</ns2:Height><ns2:Width Units=\"pixels\">75")
            .append("</ns2:Width></ns2:SmallImage>");
        x.append(attribute("Title", p.title)).append("</ns2:ItemAttributes></AttributeSets><Relationships>");
        if (!p.parent.isEmpty()) {
            x.append("<VariationParent>").append(identifiers(p.parent)).append("</VariationParent>");
        }
        for (Product child : products.values()) {
            if (child.parent.equals(p.asin)) {
                x.append("<VariationChild>").append(identifiers(child.asin)).append(attribute("Color", child.color))
                    .append("</VariationChild>");
            }
        }
        return x.append("</Relationships>").append(salesRankings(p)).append("</Product>").toString();
    }

    static String salesRankings(Product p) {
        StringBuilder x = new StringBuilder("<SalesRankings>");
        for (String[] rank : p.ranks) {
            x.append("<SalesRank><ProductCategoryId>").append(rank[0]).append("</ProductCategoryId><Rank>")
                .append(rank[1]).append("</Rank></SalesRank>");
        }
        return x.append("</SalesRankings>").toString();
    }

    /** The offers grouped by condition and fulfilment channel, e.g. "Used:Merchant". */
    static Map<String, List<Offer>> offerGroups(Product p) {
        Map<String, List<Offer>> groups = new TreeMap<>();
        for (Offer o : p.offers) {
            groups.computeIfAbsent(o.major() + ":" + o.channel(), key -> new ArrayList<>()).add(o);
        }
        return groups;
    }

    static Offer lowest(List<Offer> group) {
        return group.stream().min((a, b) -> Double.compare(a.landed(), b.landed())).get();
    }

    static String prices(Offer o) {
        return "<LandedPrice><CurrencyCode>USD</CurrencyCode><Amount>" + money(o.landed()) + "</Amount></LandedPrice>"
            + "<ListingPrice><CurrencyCode>USD</CurrencyCode><Amount>" + money(o.price) + "</Amount></ListingPrice>"
            + "<Shipping><CurrencyCode>USD</CurrencyCode><Amount>" + money(o.shipping) + "</Amount></Shipping>";
    }

    static String invalidAsin(String result, String asin) {
        return "<" + result + " ASIN=\"" + esc(asin) + "\" status=\"ClientError\"><Error><Type>Sender</Type>"
            + "<Code>InvalidParameterValue</Code><Message>Invalid ASIN</Message></Error></" + result + ">";
    }

    static String lowestOfferListings(String asin, Product p) {
        if (p == null) {
            return invalidAsin("GetLowestOfferListingsForASINResult", asin);
        }
        StringBuilder x = new StringBuilder("<GetLowestOfferListingsForASINResult ASIN=\"" + asin
            + "\" status=\"Success\"><AllOfferListingsConsidered>true</AllOfferListingsConsidered><Product>"
            + identifiers(asin) + "<LowestOfferListings>");
        for (Map.Entry<String, List<Offer>> group : offerGroups(p).entrySet()) {
            String[] key = group.getKey().split(":");
            x.append("<LowestOfferListing><Qualifiers><ItemCondition>").append(key[0])
                .append("</ItemCondition><FulfillmentChannel>").append(key[1])
                .append("</FulfillmentChannel></Qualifiers><NumberOfOfferListingsConsidered>")
                .append(group.getValue().size()).append("</NumberOfOfferListingsConsidered><Price>")
                .append(prices(lowest(group.getValue()))).append("</Price></LowestOfferListing>");
        }
        return x.append("</LowestOfferListings></Product></GetLowestOfferListingsForASINResult>").toString();
    }

    /** The buy-box price is the lowest landed New offer; the counts are per condition. */
    static String competitivePricing(String asin, Product p, String sellerId) {
        if (p == null) {
            return invalidAsin("GetCompetitivePricingForASINResult", asin);
        }
        List<Offer> fresh = p.offers.stream().filter(o -> o.major().equals("New")).toList();
        StringBuilder x = new StringBuilder("<GetCompetitivePricingForASINResult ASIN=\"" + asin
            + "\" status=\"Success\"><Product>" + identifiers(asin) + "<CompetitivePricing><CompetitivePrices>");
        if (!fresh.isEmpty()) {
            // The buy box here is simply the lowest landed New offer, and belongsToRequester only
            // compares seller IDs; on Amazon the buy-box winner is chosen on more than price.
            Offer buyBox = lowest(fresh);
            x.append("<CompetitivePrice belongsToRequester=\"").append(buyBox.sellerId.equals(sellerId))
                .append("\" condition=\"New\" subcondition=\"New\"><CompetitivePriceId>1</CompetitivePriceId><Price>")
                .append(prices(buyBox)).append("</Price></CompetitivePrice>");
        }
        x.append("</CompetitivePrices><NumberOfOfferListings>");
        Map<String, Integer> counts = new TreeMap<>();
        p.offers.forEach(o -> counts.merge(o.major(), 1, Integer::sum));
        counts.forEach((condition, count) -> x.append("<OfferListingCount condition=\"").append(condition).append("\">")
            .append(count).append("</OfferListingCount>"));
        return x.append("</NumberOfOfferListings></CompetitivePricing>").append(salesRankings(p))
            .append("</Product></GetCompetitivePricingForASINResult>").toString();
    }

    static String lowestPricedOffers(Product p, String itemCondition) {
        StringBuilder counts = new StringBuilder(), lows = new StringBuilder(), eligible = new StringBuilder();
        Offer buyBox = null;
        for (Map.Entry<String, List<Offer>> group : offerGroups(p).entrySet()) {
            String[] key = group.getKey().split(":");
            String attributes = " condition=\"" + key[0].toLowerCase(Locale.US) + "\" fulfillmentChannel=\"" + key[1] + "\"";
            Offer low = lowest(group.getValue());
            counts.append("<OfferCount").append(attributes).append('>').append(group.getValue().size()).append("</OfferCount>");
            lows.append("<LowestPrice").append(attributes).append('>').append(prices(low)).append("</LowestPrice>");
            // Only offers in the asked condition compete for the buy box.
            boolean competes = key[0].equals(itemCondition);
            eligible.append("<OfferCount").append(attributes).append('>').append(competes ? group.getValue().size() : 0)
                .append("</OfferCount>");
            // As above, the buy box here is the cheapest landed group in the asked condition, and
            // every offer in that condition counts as eligible, which Amazon decides on more than
            // condition.
            if (competes && (buyBox == null || low.landed() < buyBox.landed())) {
                buyBox = low;
            }
        }
        return "<GetLowestPricedOffersForASINResult MarketplaceID=\"ATVPDKIKX0DER\" ItemCondition=\"" + itemCondition
            + "\" status=\"Success\"><Identifier><MarketplaceId>ATVPDKIKX0DER</MarketplaceId><ASIN>" + p.asin
            + "</ASIN><ItemCondition>" + itemCondition + "</ItemCondition></Identifier><Summary><TotalOfferCount>"
            + p.offers.size() + "</TotalOfferCount><NumberOfOffers>" + counts + "</NumberOfOffers><LowestPrices>" + lows
            + "</LowestPrices>" + (buyBox == null ? "" : "<BuyBoxPrices><BuyBoxPrice condition=\"" + itemCondition + "\">"
            + prices(buyBox) + "</BuyBoxPrice></BuyBoxPrices>") + "<BuyBoxEligibleOffers>" + eligible
            + "</BuyBoxEligibleOffers></Summary></GetLowestPricedOffersForASINResult>";
    }

    // ---- www.amazon.com

    static Reply page(String path, Map<String, String> params) {
        Matcher m = Pattern.compile("^/(product-reviews|gp/offer-listing)/([A-Z0-9]{10})/.*").matcher(path);
        Product p = m.matches() ? products.get(m.group(2)) : null;
        if (p == null) {
            return notFound();
        }
        if (m.group(1).equals("product-reviews")) {
            return new Reply(200, "text/html", "<html><body><h1>" + esc(p.title) + "</h1><div class=\"reviewSummary\">"
                + "<span class=\"arp-rating-out-of-text\">" + p.stars + " out of 5 stars</span>"
                + "<span class=\"totalReviewCount\">" + p.reviews + "</span></div></body></html>");
        }
        return offerListing(p, path, params);
    }

    static Reply offerListing(Product p, String path, Map<String, String> params) {
        Predicate<Offer> wanted;
        if ("used".equals(params.get("condition")) || "true".equals(params.get("f_used"))) {
            wanted = o -> !o.major().equals("New");
        } else if ("true".equals(params.get("f_primeEligible"))) {
            wanted = o -> o.major().equals("New") && o.prime;
        } else {
            wanted = o -> o.major().equals("New");
        }
        List<Offer> selected = p.offers.stream().filter(wanted).toList();
        int start = Integer.parseInt(params.getOrDefault("startIndex", "0"));
        String reviews = "/product-reviews/" + p.asin + "/ref=olp_cr";
        StringBuilder html = new StringBuilder("<html><body><div id=\"olpProductDetails\" class=\"offerListingPage a-section\">"
            + "<h1>" + esc(p.title) + "</h1><div class=\"a-declarative\"><a class=\"a-link-normal a-text-normal\" href=\""
            + reviews + "_stars\"><i class=\"a-icon a-icon-star\"><span class=\"a-icon-alt\">" + p.stars
            + " out of 5 stars</span></i></a></div><span class=\"a-size-small\"><a class=\"a-link-normal\" href=\""
            + reviews + "_count\">" + p.reviews + " customer reviews</a></span></div><div id=\"olpOfferList\">");
        for (Offer o : selected.subList(Math.min(start, selected.size()), Math.min(start + 10, selected.size()))) {
            html.append("<div class=\"a-row a-spacing-mini olpOffer\"><div class=\"a-column a-span2 olpPriceColumn\">")
                .append("<span class=\"a-size-large a-color-price olpOfferPrice a-text-bold\">$")
                .append(String.format(Locale.US, "%,.2f", o.price)).append("</span><p class=\"olpShippingInfo\">")
                .append(o.shipping > 0 ? "+ <span class=\"olpShippingPrice\">$" + money(o.shipping) + "</span> shipping"
                    : "<b>FREE Shipping</b>").append("</p>")
                .append(o.prime ? "<span class=\"supersaver\"><span>Amazon Prime TM</span></span>" : "")
                .append("</div><div class=\"a-column a-span3 olpConditionColumn\"><span class=\"a-size-medium olpCondition")
                .append(" a-text-bold\">").append(esc(o.condition)).append("</span></div>")
                .append("<div class=\"a-column a-span3 olpDeliveryColumn\">").append(o.delivery.isEmpty() ? ""
                    : "<ul class=\"a-unordered-list a-vertical olpFastTrack\"><li><span class=\"a-list-item\">"
                    + esc(o.delivery) + "</span></li></ul>")
                .append("</div><div class=\"a-column a-span2 olpSellerColumn\">")
                .append("<h3 class=\"a-spacing-none olpSellerName\">")
                .append(o.sellerId.isEmpty() ? "<img alt=\"" + esc(o.seller) + "\" src=\"/images/seller-logo.png\">"
                    : "<span class=\"a-size-medium a-text-bold\"><a href=\"/gp/aag/main/ref=olp_merch_name?seller="
                    + o.sellerId + "\">" + esc(o.seller) + "</a></span>")
                .append("</h3></div><div class=\"a-column a-span2 olpBuyColumn\"><form method=\"post\" action=\"")
                .append("/gp/item-dispatch\"><input type=\"hidden\" name=\"offeringID.1\" value=\"").append(o.id)
                .append("\"><input type=\"hidden\" name=\"isAddon\" value=\"0\"></form></div></div>");
        }
        html.append("</div><ul class=\"a-pagination\">");
        if (start + 10 < selected.size()) {
            String next = path.replaceFirst("/ref=[^/]*$", "/ref=olp_page_next") + "?"
                + String.join("&", params.entrySet().stream().filter(e -> !e.getKey().equals("startIndex"))
                    .map(e -> e.getKey() + "=" + e.getValue()).toList()) + "&startIndex=" + (start + 10);
            html.append("<li class=\"a-last\"><a href=\"").append(esc(next)).append("\">Next</a></li>");
        } else {
            html.append("<li class=\"a-disabled a-last\">Next</li>");
        }
        html.append("</ul><div id=\"olpRefinements\">olpRefinements</div></body></html>");
        return new Reply(200, "text/html", html.toString());
    }

    // ---- webservices.amazon.com

    static Reply cart(String method, String host, String path, Map<String, String> params) throws Exception {
        String fault = signatureFault(method, host, path, params);
        if (fault != null) {
            return error(403, "SignatureDoesNotMatch", fault);
        }
        if (!"CartCreate".equals(params.get("Operation"))) {
            return error(400, "AWS.InvalidOperationParameter", "Only CartCreate is offered here.");
        }
        StringBuilder items = new StringBuilder();
        for (int i = 1; params.containsKey("Item." + i + ".OfferListingId"); i++) {
            Offer o = offers.get(decode(params.get("Item." + i + ".OfferListingId")));
            if (o != null) {
                int asked = Integer.parseInt(params.getOrDefault("Item." + i + ".Quantity", "1"));
                items.append("<CartItem><CartItemId>").append(o.id).append("</CartItemId><SellerNickname>")
                    .append(esc(o.seller)).append("</SellerNickname><Quantity>").append(Math.min(asked, o.stock))
                    .append("</Quantity><Price><Amount>").append(Math.round(o.price * 100))
                    .append("</Amount><CurrencyCode>USD</CurrencyCode><FormattedPrice>$").append(money(o.price))
                    .append("</FormattedPrice></Price></CartItem>");
            }
        }
        return new Reply(200, "text/xml", "<?xml version=\"1.0\"?><CartCreateResponse><Cart><Request><IsValid>True"
            + "</IsValid></Request><CartItems>" + items + "</CartItems></Cart></CartCreateResponse>");
    }

    // ---- offers.example

    static Reply stock(String body) {
        Matcher m = Pattern.compile("\"offeringID\":\"([^\"]*)\"").matcher(body);
        List<String> entries = new ArrayList<>();
        while (m.find()) {
            Offer o = offers.get(m.group(1));
            entries.add(jsonString(m.group(1)) + ":" + (o == null ? 0 : o.stock));
        }
        return new Reply(200, "application/json", "{" + String.join(",", entries) + "}");
    }
}
