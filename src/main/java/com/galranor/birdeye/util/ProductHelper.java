/*
 * Fetches reference tables and product data over HTTP, parses the XML and HTML replies into JSON
 * and model objects, and estimates fulfillment and referral fees from a product's JSON. The
 * category tables come from whitespace-separated text files: fillCatNames must run before
 * fillCatVolumes, which resolves names through the map it fills. The product, pricing and
 * offer-listing lookups each pair a profile-based method with a stream-based one. The
 * profile-based method opens the request and maps every checked failure to a MessageException, and
 * the stream-based one drives an XmlPullParser. The fee code reads package dimensions from the
 * product JSON, sorts them into a size tier, and indexes the static fee tables by that tier.
 * Referral fees also consult the shared CATEGORY_RATES list.
 */
package com.galranor.birdeye.util;

import android.util.Log;

import com.galranor.birdeye.model.AwsProfile;
import com.galranor.birdeye.model.CatVolume;
import com.galranor.birdeye.model.CategoryRate;
import com.galranor.birdeye.model.Offer;
import com.galranor.birdeye.model.OfferPage;
import com.galranor.birdeye.model.PricingSummary;
import com.galranor.birdeye.model.ProductType;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stateless static helpers, apart from the mutable CATEGORY_RATES list that referral fees read and
 * that callers fill.
 */
public class ProductHelper {

    private static final String CHARACTER_ENCODING = "UTF-8";

    /**
     * Clears the given list and then appends one CategoryRate per well-formed line of four
     * whitespace-separated tokens: type-name pattern, group pattern, fee rate and minimum fee. A
     * line that fails to parse is skipped with nextLine(). On a network error the list keeps
     * whatever was read before the failure.
     */
    public static void fillCatRates(final List<CategoryRate> rates) {
        rates.clear();
        try {
            URL url = new URL("https://data.example/catalog1/json/catrates.txt");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");

            connection.setDoOutput(true);
            String matchProductTypeName;
            String matchProductGroup;
            double feeRate;
            double minFee;

            try {
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    Scanner in = new Scanner(new BufferedInputStream(connection.getInputStream()));
                    while (in.hasNext()) {
                        try {
                            matchProductTypeName = in.next();
                            matchProductGroup = in.next();
                            feeRate = in.nextDouble();
                            minFee = in.nextDouble();
                            // Discards the rest of the line so that any trailing tokens are not
                            // read as the next rate's type name.
                            in.nextLine();
                            rates.add(new CategoryRate(matchProductTypeName, matchProductGroup, feeRate, minFee));
                        } catch (Exception e) {
                            in.nextLine();
                        }
                    }
                } else {
                    // This exception is thrown inside the outer try, so the outer catch wraps it
                    // again with the same message.
                    throw new MessageException("Unable to retrieve category names.", null);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            throw new MessageException("Unable to retrieve category names.", ex);
        }
    }

    /**
     * Clears the map and reads alternating name and numeric-code tokens. After a successful read
     * no nextLine() follows, so pairs may span lines. A later duplicate name overwrites the
     * earlier code. When the code token is not a long, the rest of that line is dropped.
     */
    public static void fillCatNames(final Map<String, Long> catNames) {
        catNames.clear();
        try {
            URL url = new URL("https://data.example/catalog1/json/catnames.txt");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");

            connection.setDoOutput(true);
            String name;
            long code;

            try {
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Scanner in = new Scanner(new BufferedInputStream(connection.getInputStream()));
                    while (in.hasNext()) {
                        try {
                            name = in.next();
                            code = in.nextLong();
                            catNames.put(name, code);
                        } catch (Exception e) {
                            in.nextLine();
                        }
                    }
                } else {
                    throw new MessageException("Unable to retrieve category names.", null);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            throw new MessageException("Unable to retrieve category names.", ex);
        }
    }

    /**
     * Rebuilds catVolumes from lines of the form "nameOrNode sales category". The first token is
     * looked up in catNames, so that map should already be filled. If the name is unknown, the
     * token is parsed as a numeric node instead. An unknown non-numeric token is logged and its
     * whole line skipped.
     */
    public static void fillCatVolumes(final Map<Long, CatVolume> catVolumes, final Map<String, Long> catNames) {
        catVolumes.clear();
        try {
            URL url = new URL("https://data.example/catalog1/json/categories.txt");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");

            connection.setDoOutput(true);
            String nameOrNode;
            Long node;
            Long sales;
            String category;

            try {
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    Scanner in = new Scanner(new BufferedInputStream(connection.getInputStream()));
                    while (in.hasNext()) {
                        nameOrNode = in.next();
                        node = null;
                        if(catNames.containsKey(nameOrNode)) node = catNames.get(nameOrNode);
                        else {
                            try {
                                node = Long.parseLong(nameOrNode);
                            } catch(NumberFormatException nfe) {
                                Flog.developer("CATEG", nameOrNode);
                                in.nextLine();
                            }
                        }
                        if(node!=null) {
                            sales = in.nextLong();
                            // nextLine() returns the remainder after the sales number, so a
                            // category made of several words is kept whole, including the
                            // separator that precedes it.
                            category = in.nextLine();
                            final CatVolume catVol = new CatVolume(node, sales, category);
                            catVolumes.put(catVol.getId(), catVol);
                        }
                    }
                } else {
                    throw new MessageException("Unable to retrieve category data.", null);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            throw new MessageException("Unable to retrieve category data.", ex);
        }
    }

    /**
     * A null stream yields null rather than an empty array. The reader uses the platform default
     * charset, and the stream is closed only after a successful parse. An IOException is logged
     * and rethrown so that the caller can map it.
     */
    public static JSONArray extractLowestOfferListings(final InputStream xmlIn, final JSONArray products)
            throws XmlPullParserException, IOException {
        if (null == xmlIn) {
            return null;
        }
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(xmlIn));
            final JSONArray array = LowestOfferListingsParser.parseLowestOfferListings(parser, products, new Date());
            xmlIn.close();
            return array;
        } catch (IOException ex) {
            Log.d("extractPricing", ex.toString());
            throw ex;
        }
    }

    /**
     * Collects the "ASIN" of every product object, in array order, into one request. A product
     * without an ASIN raises JSONException, which is declared rather than mapped.
     */
    public static JSONArray extractLowestOfferListings(final AwsProfile prof, final JSONArray products) throws JSONException {
        final MWSConnection conn = new MWSConnection(prof);
        InputStream xmlIn = null;
        JSONArray outProducts = null;
        String asins[];
        try {
            asins = new String[products.length()];
            for (int i = 0; i < products.length(); i++) {
                asins[i] = products.getJSONObject(i).getString("ASIN");
            }
            xmlIn = conn.fetchLowestOfferListingsForASINs(asins, prof.getSellerId());
            outProducts = extractLowestOfferListings(xmlIn, products);
        } catch (FileNotFoundException ex) {
            throw new MessageException("Protocol error; Please ensure your device's date, time, and timezone are correct.",
                    ex);
        } catch (EOFException ex) {
            // a truncated response leaves the results empty
        } catch (IOException ex) {
            throw new MessageException(
                    "IO Exception calling GetLowestPricedOffersForASIN.  Please check your network connectivity.",
                    ex);
        } catch (SignatureException ex) {
            throw new MessageException("Signature Exception.  Please verify your profile.", ex);
        } catch (URISyntaxException ex) {
            throw new MessageException("URI Syntax Exception.  Probably the developer's fault.", ex);
        } catch (XmlException ex) {
            throw new MessageException(ex.getMessage(), ex);
        } catch (XmlPullParserException ex) {
            throw new MessageException("Parser Exception.  Unexpected content in document.", ex);
        } finally {
            // The stream may already have been closed by the parser helper; closing it again here
            // covers the paths where parsing threw.
            if (xmlIn != null)
                try {
                    xmlIn.close();
                } catch (IOException e) {
                    throw new MessageException(e.getMessage(), e);
                }
        }
        return outProducts;
    }

    /**
     * Builds a PricingSummary the same way the listing parser does, stamping it with the current
     * time. A null stream returns null.
     */
    public static PricingSummary extractPricing(final InputStream xmlIn, final JSONObject product)
            throws XmlPullParserException, IOException {
        if (null == xmlIn) {
            return null;
        }
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(xmlIn));
            final PricingSummary summary = PricingSummaryParser.parsePricing(parser, product, new Date());
            xmlIn.close();
            return summary;
        } catch (IOException ex) {
            Log.d("extractPricing", ex.toString());
            throw ex;
        }
    }

    /**
     * condition ("new", "used", ...) is passed on to the request, and the product's ASIN is
     * copied onto the parsed summary.
     */
    public static PricingSummary extractPricing(final AwsProfile prof, final JSONObject product, final String condition)
            throws JSONException {
        final MWSConnection conn = new MWSConnection(prof);
        InputStream xmlIn = null;
        PricingSummary outProduct = null;
        try {
            xmlIn = conn.fetchLowestPricedOffersForASIN(product.getString("ASIN"), prof.getSellerId(), condition);
            outProduct = extractPricing(xmlIn, product);
            outProduct.setAsin(product.getString("ASIN"));
        } catch (FileNotFoundException ex) {
            throw new MessageException("Protocol error; Please ensure your device's date, time, and timezone are correct.",
                    ex);
        } catch (IOException ex) {
            throw new MessageException(
                    "IO Exception calling GetLowestPricedOffersForASIN.  Please check your network connectivity.",
                    ex);
        } catch (SignatureException ex) {
            throw new MessageException("Signature Exception.  Please verify your profile.", ex);
        } catch (URISyntaxException ex) {
            throw new MessageException("URI Syntax Exception.  Probably the developer's fault.", ex);
        } catch (XmlException ex) {
            throw new MessageException(ex.getMessage(), ex);
        } catch (XmlPullParserException ex) {
            throw new MessageException("Parser Exception.  Unexpected content in document.", ex);
        } finally {
            if (xmlIn != null)
                try {
                    xmlIn.close();
                } catch (IOException e) {
                    throw new MessageException(e.getMessage(), e);
                }
        }
        return outProduct;
    }

    /**
     * Unlike the pricing parsers, a null stream gives an empty array here. The XML is read as
     * UTF-8, and the parsed products are then enriched using the category volume and name maps.
     * Any failure, including one during enrichment, becomes a single MessageException.
     */
    public static JSONArray extractProducts(final InputStream xmlIn, final Map<Long, CatVolume> catVolumes,
                                            Map<String, Long> catNames) {
        JSONArray productsJSON;
        if (null == xmlIn) {
            productsJSON = new JSONArray();
        } else {
            try {
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                final XmlPullParser parser = factory.newPullParser();
                parser.setInput(xmlIn, CHARACTER_ENCODING);
                productsJSON = ProductParser.parseProducts(parser, new Date());
                ProductParser.enrichProducts(productsJSON, catVolumes, catNames);
            } catch (Exception e) {
                throw new MessageException("Error parsing products.  Please retry.", e);
            }
        }
        return productsJSON;
    }

    /**
     * A missing element reads as the empty string, so optional page parts never raise a null
     * error.
     */
    private static String trimText(final Element elem) {
        return null == elem ? "" : elem.text().trim();
    }

    private static String trimAttr(final Element elem, final String attr) {
        return null == elem ? "" : elem.attr(attr).trim();
    }

    /**
     * 27 is the length of the prefix "Back-ordered. Due in stock ". For example "Back-ordered. Due
     * in stock soon -- details" yields "soon". Any other text gives "".
     */
    private static String backorderDate(String backorder) {
        return null == backorder ? "" : backorder.startsWith("Back-ordered. Due in stock ") ? backorder.substring(27).replaceAll(" --.*", "")
                : "";
    }

    /**
     * Turns a star label into a 0–1 ratio from its first word, e.g. "4.5 out of 5 stars" gives 4.5
     * / 5 = 0.9.
     */
    private static double reviewRatio(final String stars) {
        return Double.parseDouble(stars.split(" ")[0]) / 5.0;
    }

    /**
     * Returns null when the page has no rating span. Otherwise it returns the raw texts of the
     * rating and review-count spans, unparsed.
     */
    public static JSONObject extractReview(final String html) throws JSONException {
        final Document doc = Jsoup.parse(html);
        final Element ratings = doc.select("span.arp-rating-out-of-text").first();
        final Element reviewCount = doc.select("span.totalReviewCount").first();
        JSONObject obj;
        if (null == ratings) {
            obj = null;
        } else {
            obj = new JSONObject();
            obj.put("Ratings", ratings.text());
            obj.put("ReviewCount", reviewCount.text());
        }
        return obj;
    }

    /**
     * Parses one page of an offer listing. The offer count sizes the OfferPage, the header
     * supplies review data, each olpOffer div becomes an Offer, and the presence of a next-page
     * anchor decides whether there is another page.
     */
    public static OfferPage extractOfferPage(final String html) {
        final Document doc = Jsoup.parse(html);
        final Elements elOffers = doc.select("div.olpOffer");
        final OfferPage offerPage = new OfferPage(elOffers.size());
        final Element listingPage = doc.select("[class^='offerListingPage']").first();
        final Double ratings = reviewRatio(listingPage.select("span.a-icon-alt").first().text());
        final Elements links = listingPage.select("a.a-link-normal");
        // The review fields are set only when the header has links. The first link gives the
        // review URL and the last link's leading number gives the count, e.g. "37 customer
        // reviews" gives 37.
        if (!links.isEmpty()) {
            final String reviewUrl = links.first().attr("href");
            final String reviewCount = links.last().text();
            offerPage.setReviewRatio(ratings);
            offerPage.setReviewUrl(reviewUrl);
            offerPage.setReviewCount(Integer.parseInt(reviewCount.split(" ")[0]));
        }
        for (final Element elOffer : elOffers) {
            // The dollar sign and thousands separators are stripped before the price is parsed.
            final String price = trimText(elOffer.select("span.olpOfferPrice").first()).replace("$", "").replace(",", "");
            final String supersaver = trimText(elOffer.select("span.supersaver span").first());
            final String condition = trimText(elOffer.select("span.olpCondition").first());
            String sellerName = trimText(elOffer.select(".olpSellerName a").first());
            // Some sellers show a logo instead of a text link, so the image's alt text is used as
            // the name.
            if ("".equals(sellerName)) {
                sellerName = trimAttr(elOffer.select(".olpSellerName img").first(), "alt");
            }
            final String offeringId = trimAttr(elOffer.select("input[name=offeringID.1]").first(), "value");
            // The offer is an add-on only when the hidden isAddon input's value is exactly "1"; a
            // missing input gives "" and so false.
            final boolean isAddon = "1".equals(trimAttr(elOffer.select("input[name=isAddon]").first(), "value"));
            final String backorder = backorderDate(trimText(elOffer.select("ul.olpFastTrack").select("span.a-list-item")
                    .first()));
            final Offer offer = new Offer();
            offer.setAddon(isAddon);
            offer.setBackorder(backorder);
            offer.setCondition(condition);
            offer.setOfferingId(offeringId);
            offer.setOfferPrice(Float.parseFloat(price));
            offer.setSellerName(sellerName);
            offer.setSupersaver(supersaver);
            offerPage.addOffer(offer);
        }
        final Element nextAnchor = doc.select(".a-last a").first();
        offerPage.setLastPage(null == nextAnchor);
        if (null != nextAnchor) {
            // The anchor's href is relative, so the site host is prepended to make the next page
            // fetchable.
            offerPage.setNextPath("https://www.amazon.com" + nextAnchor.attr("href"));
        } else {
            offerPage.setNextPath(null);
        }
        return offerPage;
    }

    /**
     * Classifies the typed id and sends the matching request. For example "b00abc1234" becomes
     * "B00ABC1234" and is treated as an ASIN. Thirteen digits count as an EAN, other digit strings
     * as a UPC, and "B00ABC1234,B00XYZ5678" as a LIST. Text matching none of the patterns, such as
     * "harry potter", stays a keyword search.
     */
    public static JSONArray extractProducts(final AwsProfile prof, final String productId,
                                            final Map<Long, CatVolume> catVolumes, final Map<String, Long> catNames) {
        final MWSConnection conn = new MWSConnection(prof);
        // The profile is checked before any request is made, so a missing seller id or token fails
        // fast with setup instructions.
        if (StringUtil.isBlank(prof.getMwsAuthToken()) || StringUtil.isBlank(prof.getSellerId())) {
            throw new MessageException(
                    "ERROR: Please log into https://seller-portal.example and fill in your SellerID and MWSAuthToken.", null);
        }
        try {
            final String productIdTrimmed = productId.trim().toUpperCase();
            InputStream xmlIn = null;
            ProductType productType = ProductType.WORD;
            // The patterns are tested in order, so ten digits match the ASIN pattern before the
            // UPC one.
            if(productIdTrimmed.matches("^[A-Z]{10}$")) {
                productType = ProductType.WORD;
            }
            else if(productIdTrimmed.matches("^[A-Z0-9]{10}$")) {
                productType = ProductType.ASIN;
            }
            else if(productIdTrimmed.matches("^[0-9]{13}$")) {
                productType = ProductType.EAN;
            }
            else if(productIdTrimmed.matches("^[0-9]+$")) {
                productType = ProductType.UPC;
            }
            else if(productIdTrimmed.matches("^[A-Z0-9]{10}(.[A-Z0-9]{10})+$")) {
                productType = ProductType.LIST;
            }
            switch (productType) {
                case WORD:
                    xmlIn = conn.fetchMatchingProductForKeywords(productIdTrimmed);
                    break;
                case ASIN:
                case UPC:
                case EAN:
                    xmlIn = conn.fetchMatchingProductForId(productType, productIdTrimmed);
                    break;
                case LIST:
                    // Split on whatever single character the LIST pattern accepted between the ids.
                    xmlIn = conn.fetchMatchingProductForIdList(productType, productIdTrimmed.split("[^A-Z0-9]"));
                    break;
                default:
                    break;
            }
            return extractProducts(xmlIn, catVolumes, catNames);
        } catch (FileNotFoundException ex) {
            throw new MessageException("Protocol error; Please ensure your device's date, time, and timezone are correct.",
                    ex);
        } catch (IOException ex) {
            throw new MessageException("IO Exception.  Please check your network connectivity. [1]", ex);
        } catch (SignatureException ex) {
            throw new MessageException("Signature Exception.  Please verify your profile.", ex);
        } catch (URISyntaxException ex) {
            throw new MessageException("URI Syntax Exception.  Probably the developer's fault.", ex);
        }
    }

    /**
     * The tier numbers rise with package size, so "tier >= TIER_OVER_SMALL" means any oversize
     * tier. They also index the seven-entry fee arrays below.
     */
    public static final int TIER_STD_SMALL =   0;
    public static final int TIER_STD_LARGE_1 = 1;
    public static final int TIER_STD_LARGE_2 = 2;
    public static final int TIER_OVER_SMALL =  3;
    public static final int TIER_OVER_MEDIUM = 4;
    public static final int TIER_OVER_LARGE =  5;
    public static final int TIER_OVER_SPECIAL =6;

    /**
     * Prefers PackageDimensions, then ProductDimensions, and fills any missing value with the
     * string "1". The values stay strings and are parsed later.
     */
    private static JSONObject getPackageDimensions(final JSONObject product) throws JSONException {
        final JSONObject calc = new JSONObject();
        JSONObject packageDimensions;
        if(product.has("PackageDimensions")) {
            packageDimensions = product.getJSONObject("PackageDimensions");
            calc.put("Length", packageDimensions.has("Length") ? packageDimensions.getString("Length") : "1");
            calc.put("Width", packageDimensions.has("Width") ? packageDimensions.getString("Width") : "1");
            calc.put("Height", packageDimensions.has("Height") ? packageDimensions.getString("Height") : "1");
            calc.put("Weight", packageDimensions.has("Weight") ? packageDimensions.getString("Weight") : "1");
        } else if(product.has("ProductDimensions")) {
            packageDimensions = product.getJSONObject("ProductDimensions");
            calc.put("Length", packageDimensions.has("Length") ? packageDimensions.getString("Length") : "1");
            calc.put("Width", packageDimensions.has("Width") ? packageDimensions.getString("Width") : "1");
            calc.put("Height", packageDimensions.has("Height") ? packageDimensions.getString("Height") : "1");
            calc.put("Weight", packageDimensions.has("Weight") ? packageDimensions.getString("Weight") : "1");
        } else {
            calc.put("Length", "1");
            calc.put("Width", "1");
            calc.put("Height", "1");
            calc.put("Weight", "1");
        }
        return calc;
    }

    /**
     * The tests are nested, so each larger tier is reached only through the smaller ones. For
     * example, 16x10x4 in at 2 lb exceeds 15 in length (large 1). Its weight is over 1 lb (large
     * 2), and its dimensional weight is 640/166 ≈ 3.86 lb. It stays at large 2 because no oversize
     * limit is passed. The dimensions are sorted largest first, so d[0] is the length.
     */
    private static int calculateTier2017(final JSONObject product,final double lbs) throws JSONException {
        final JSONObject packageDimensions = getPackageDimensions(product);
        final Double[] d = orderedDimensions(packageDimensions);
        int tier = TIER_STD_SMALL;
        double smallStandardMax = 0.75;
        double length = d[0];
        double width = d[1];
        double height = d[2];
        double weight = lbs;
        if (length > 15.0 || width > 12.0 || height > smallStandardMax || weight > smallStandardMax) {
            tier = TIER_STD_LARGE_1;
            if (weight > 1.0) {
                tier = TIER_STD_LARGE_2;
                // dimensional weight: cubic inches / 166
                weight = Math.max(weight,length*width*height/166.0);
            }
            if (length > 18.0 || width > 14.0 || height > 8.0 || weight > 20.0) {
                tier = TIER_OVER_SMALL;
                if (length > 60.0 || width > 30.0 || 2.0 * (width + height) + length > 130.0 || weight > 70.0) {
                    tier = TIER_OVER_MEDIUM;
                    // This repeats the length-plus-girth test, so large oversize is reached only
                    // when length + 2·(width + height) exceeds 130, not by weight or length alone.
                    if (length + 2.0 * (width + height) > 130.0) {
                        tier = TIER_OVER_LARGE;
                        if (length > 108.0 || 2.0 * (width + height) + length > 165.0 || weight > 150.0) {
                            tier = TIER_OVER_SPECIAL;
                        }
                    }
                }
            }
        }
        return tier;
    }

    /**
     * Parses the three dimensions and sorts them in descending order.
     */
    private static Double[] orderedDimensions(final JSONObject d) {
        try {
            final double l =  Double.parseDouble(d.getString("Length"));
            final double w =  Double.parseDouble(d.getString("Width"));
            final double h =  Double.parseDouble(d.getString("Height"));
            final Double[] dimensions = new Double[]{l,w,h};
            // largest dimension first
            Arrays.sort(dimensions, new Comparator<Double>() {
                public int compare(Double lhs, Double rhs) {
                    return rhs.compareTo(lhs);
                }
            });
            return dimensions;
        } catch(JSONException ex) {
            throw new MessageException("Invalid dimensions.  Cannot calculate costs.",ex);
        }
    }

    /**
     * The weight falls back to 1 lb when absent or unparseable. The tier is computed from that
     * weight, the dimensional weight is applied unless the tier is special oversize, and a
     * packaging weight is added. For example, 20x10x6 in at 5 lb is small oversize, and max(5,
     * 1200/166 ≈ 7.23) + 1.0 gives ≈ 8.23 lb.
     */
    private static double calculateShippingWeight2017(final JSONObject product, final JSONObject packageDimensions) throws JSONException {
        final Double[] d = orderedDimensions(packageDimensions);
        final double length = d[0];
        final double width = d[1];
        final double height = d[2];
        double weight = 1.0;
        double box_weight = 0.25;
        try {
            weight = Double.parseDouble(packageDimensions.getString("Weight"));
        } catch(Exception e) {
            // missing weight defaults to 1 lb
        }

        int tier = calculateTier2017(product, weight);

        // when weight > 1 and tier != special
        if(weight > 1.0 && tier != TIER_OVER_SPECIAL) {
            weight = Math.max(weight,length*width*height/166.0);
        }
        // Oversize tiers add 1 lb of packaging instead of 0.25 lb.
        if(tier >= TIER_OVER_SMALL) {
            box_weight = 1.0;
        }
        return weight+box_weight;
    }

    /**
     * 1728 is the number of cubic inches in a cubic foot.
     */
    private static double calculateCubicFeet(final JSONObject packageDimensions) {
        Double[] dim = orderedDimensions(packageDimensions);
        return dim[0]*dim[1]*dim[2]/1728f;
    }


    /**
     * Sums the referral fee, the tier's base fee, a per-pound fee on shipping weight above the
     * tier's included pounds, and any closing fee. It also stores the tier on the product as
     * "Tier". For the 8.23 lb small-oversize example in January to September: 6.85 + (8.23 − 2) ×
     * 0.39 ≈ 9.28, plus the referral and closing fees.
     */
    public static double calculateFulfillmentFees(double sellPrice, Date dt, JSONObject product) {
        try {
            JSONObject packageDimensions = getPackageDimensions(product);
            double weight = calculateShippingWeight2017(product,packageDimensions);
            calculateCubicFeet(packageDimensions);
            int calculatedTier;
            try {
                // As in calculateShippingWeight2017, the tier comes from the package's own weight,
                // before box and dimensional weight are added (a missing weight counts as 1 lb).
                calculatedTier = calculateTier2017(product, packageDimensions.optDouble("Weight", 1.0));
                product.put("Tier", calculatedTier);
            } catch(JSONException ex2) {
                throw new MessageException("Error calculating tier.",ex2);
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);
            // Calendar.MONTH is zero-based, so month < 9 selects the January–September tables and
            // 9–11 the October–December ones.
            int month = cal.get(Calendar.MONTH);
            double referral = calculateReferralFees(sellPrice,product);
            double perLbWeight = Math.max(0, weight - FLAT_FEE_LBS[calculatedTier]);

            double base = (month < 9) ? BASE_JAN_SEP[calculatedTier] : BASE_OCT_DEC[calculatedTier];
            double perLbFee = (month < 9) ? OVER_JAN_SEP[calculatedTier]*perLbWeight : OVER_OCT_DEC[calculatedTier]*perLbWeight;

            double closingFees = calculateClosingFees(weight,product);
            return referral + base + perLbFee + closingFees;
        } catch(JSONException ex) {
            throw new MessageException("Error parsing PackageDimensions",ex);
        }
    }


    /**
     * Scans CATEGORY_RATES in order, and the first rate whose type and group patterns both match
     * wins. A stored "null" pattern matches anything, and matches() must cover the whole string.
     * When no rate matches, or the list is empty, the hard-coded rules apply. If ProductTypeName
     * or ProductGroup is missing, the fee is 15% with a $1 minimum.
     */
    private static double calculateReferralFees(double sellPrice, JSONObject product) {
        double referral;


        String productTypeName, productGroup;
        try {
            productTypeName = product.getString("ProductTypeName");
            productGroup = product.getString("ProductGroup");
            for(CategoryRate catRate : CATEGORY_RATES) {
                String matchProductGroup = catRate.getMatchProductGroup();
                String matchProductTypeName = catRate.getMatchProductTypeName();
                if (("null".equals(matchProductTypeName)) || (productTypeName.matches(matchProductTypeName))) {
                    if (("null".equals(matchProductGroup)) || (productGroup.matches(matchProductGroup))) {
                        // The fee is the larger of the percentage of the price and the category
                        // minimum, e.g. max(0.15 × 4.00, 1.00) = 1.00.
                        return Math.max(catRate.getFeeRate() * sellPrice, catRate.getFeeMinimum());
                    }
                }
            }
            if(productTypeName.matches("AUTO_PART|AUTO_ACCESSORY")) {
                referral = Math.max(.12 * sellPrice,1.0);
            }
            else if(productTypeName.matches(".*_COMPUTER")) {
                referral = Math.max(.06 * sellPrice,1.0);
            }
            else if(productTypeName.equals("VIDEO_GAME_HARDWARE")) {
                referral = .08 * sellPrice; //no minimum specified
            }
            else if(productTypeName.matches(".*BOOK.*")) {
                referral = .15 * sellPrice; //no minimum specified
            }
            else if(productGroup.matches("Photography|CE|Wireless")) {
                referral = Math.max(.08 * sellPrice,1.0);
            }
            else if(productGroup.equals("Jewelry")) {
                referral = Math.max(.20 * sellPrice,2.0);
            }
            else if(productTypeName.equals("WATCH")) {
                //first $1500 at 16%, remainder at 3%
                double first = Math.min(sellPrice,1500.0) *.16;
                double second = Math.max(0.0,sellPrice-1500.0) *.03;
                referral = Math.max(2.0,first+second);
            }
            else if(productTypeName.equals("SPORTS_MEMORABILIA")) {
                // At $1500: 20 + 900 × 0.10 + 500 × 0.06 = 20 + 90 + 30 = 140.
                double first = Math.min(sellPrice,100.0) *.20;
                // 20% up to 100, 10% from 100 to 1000 and 6% above 1000
                double second = Math.min(900.0, Math.max(0,sellPrice-100.0)) *.10;
                double third = Math.max(0,sellPrice-1000.0) *.06;
                referral = first+second+third;
            }
            else {
                referral = Math.max(.15 * sellPrice,1.0);
            }
        } catch (JSONException e) {
            referral = Math.max(.15 * sellPrice,1.0);
        }
        return referral;
    }

    /**
     * Adds a flat 1.80 for media product types and 0 otherwise. It also returns 0 when
     * ProductTypeName is absent. The weight argument does not affect the result.
     */
    private static double calculateClosingFees(double weight, JSONObject product) {
        double fee = 0;
        try {
            // Because of the leading ".*", the "^AUDIO" alternative matches only type names that
            // start with AUDIO.
            if (product.getString("ProductTypeName").matches("^.*(BOOK|VIDEO_GAME|MOVIE|DVD|MUSIC|^AUDIO|ABIS).*")) {
                fee = 1.8;
            }
        } catch(JSONException e) {
        }
        return fee;
    }

    /**
     * Each fee array has one entry per tier, in TIER_* order. BASE is the flat fee covering the
     * first FLAT_FEE_LBS pounds, and OVER is the rate for each further pound.
     */
    public static final double[] BASE_JAN_SEP = {2.41,2.99,4.18 ,6.85 ,9.20,  75.06, 138.08};
    public static final double[] OVER_JAN_SEP = {0.00,0.00,0.39, 0.39, 0.39,  0.80, 0.92};
    public static final double[] BASE_OCT_DEC = {2.39,2.88,3.96 ,6.69 ,8.73,  69.50, 131.44};
    public static final double[] OVER_OCT_DEC = {0.00,0.00,0.35, 0.35, 0.35,  0.76, 0.88};
    public static final double[] FLAT_FEE_LBS = {1  , 1  , 2   , 2   , 2   ,  90  , 90};

    /**
     * Shared and mutable, with no synchronization. calculateReferralFees iterates over it, so
     * filling it while fees are being computed can interleave with that loop.
     */
    public static final List<CategoryRate> CATEGORY_RATES = new ArrayList<>();

}
