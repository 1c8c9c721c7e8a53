/*
 * Builds Product objects from an XML product listing through the PullProcessor start and end
 * callbacks, which receive the open-tag stack with the current tag on top. Entering a trigger
 * element adds entries to subs that pair a child tag name with a qualified name such as
 * ItemDimensions.Height, and leaving it removes them again. Each Product start clears fieldMap and
 * the list counters and adds a new Product, which its end tag fills from fieldMap. Repeated
 * Feature and SalesRank elements get indexed names and a running count in fieldMap.
 */
package com.galranor.birdeye.util;

import com.galranor.birdeye.junk.PullProcessor;
import com.galranor.birdeye.junk.XmlParserControls;
import com.galranor.birdeye.model.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class ProductForIdPuller implements PullProcessor {
    
    /**
     * The constructor fills its trigger list, which names the tags handled by processStart and
     * processEnd below.
     */
    XmlParserControls controls = new XmlParserControls();
    
    /**
     * Holds the names of trigger tags whose start has been seen and whose end has not.
     */
    private Set<String> flags = new HashSet<String>();
    /**
     * Per-product counters for Features and SalesRanks, reset at every Product start.
     */
    private Map<String, Integer> counters = new HashMap<String, Integer>();
    private JSONArray variations = new JSONArray();
    private List<Product> products = new ArrayList<Product>();
    
    public ProductForIdPuller() {
        // Tags that cause processing. 
        controls.getTriggers().addAll(Arrays.asList(
            new String[] {
                "Product", "Feature", "VariationParent", "ItemDimensions", 
                "PackageDimensions", "ListPrice", "SalesRank", "SmallImage"}));
    }
    
    /**
     * Increment a counter for lists, starting it at zero on first use.
     * @param name Counter name.
     * @return The counter's new value.
     */
    private Integer increment(String name) {
        Integer counter = counters.get(name);
        if (counter == null) {
            counters.put(name, 0);
        } else {
            counters.put(name, counter + 1); 
        }
        // Trace: the first call stores and returns 0, the next stores and returns 1, and so on.
        return counter == null ? 0 : counter + 1;
    }
    
    @Override
    public XmlParserControls getControls() {
        return controls;
    }

    @Override
    public void processStart(XmlPullParser parser, Map<String, String> fieldMap, Stack<String> tags,
            Map<String, String> subs) {
        flags.add(tags.peek());
        switch(tags.peek()) {
        // Clearing fieldMap and the counters keeps one product's fields and indexes out of the
        // next.
        case("Product"):
            fieldMap.clear();
            counters.clear();
            products.add(new Product());
            break;
        case("VariationParent"):
            subs.put("ASIN", "ParentASIN");
            subs.put("MarketplaceId", "ParentMarketplaceId");
            break;
        case("Feature"):
            // The first Feature sets the count to "0" and uses index 0, and each Feature end
            // increments the counter. So the second Feature uses index 1, and after two features
            // Features(count) is "2".
            Integer featureIndex = counters.get("Features");
            if (featureIndex == null) {
                featureIndex = increment("Features");
                fieldMap.put("Features(count)", featureIndex.toString());
            }
            subs.put("Feature", String.format("Features[%d]", featureIndex));
            break;
        case("ItemDimensions"):
            subs.put("Height", "ItemDimensions.Height");
            subs.put("Length", "ItemDimensions.Length");
            subs.put("Width", "ItemDimensions.Width");
            subs.put("Weight", "ItemDimensions.Weight");
            break;
        case("PackageDimensions"):
            subs.put("Height", "PackageDimensions.Height");
            subs.put("Length", "PackageDimensions.Length");
            subs.put("Width", "PackageDimensions.Width");
            subs.put("Weight", "PackageDimensions.Weight");
            break;
        case("ListPrice"):
            subs.put("Amount", "ListPrice");
            break;
        case("SalesRank"):
            // Indexed the same way as Feature, giving keys such as SalesRanks[0].Rank and
            // SalesRanks[1].Rank.
            Integer rankIndex = counters.get("SalesRanks");
            if (rankIndex == null) {
                rankIndex = increment("SalesRanks");
                fieldMap.put("SalesRanks(count)", rankIndex.toString());
            }
            subs.put("ProductCategoryId", String.format("SalesRanks[%d].ProductCategoryId", rankIndex));
            subs.put("Rank", String.format("SalesRanks[%d].Rank", rankIndex));
            break;
        case("SmallImage"):
            subs.put("URL", "SmallImage.URL");
            subs.put("Width", "SmallImage.Width");
            subs.put("Height", "SmallImage.Height");
            break;
        }
    }

    @Override
    public void processEnd(XmlPullParser parser, Map<String, String> fieldMap, Stack<String> tags,
            Map<String, String> subs) {
        // End tags before the first Product are ignored, since there is no Product to fill yet.
        if (products.size() == 0) {
            return;
        }
        switch(tags.peek()) {
        case("Product"):
            // The last list entry is the Product added at the matching start tag.
            Product product = products.get(products.size() - 1);
            product.populateFrom(fieldMap);
            break;
        case("VariationParent"):
            subs.remove("ASIN");
            subs.remove("MarketplaceId");
            break;
        case("Feature"):
            fieldMap.put("Features(count)", increment("Features").toString());
            break;
        case("ItemDimensions"):
        // Both dimension elements use the same four child names, so one branch removes them for
        // either.
        case("PackageDimensions"):
            subs.remove("Length");
            subs.remove("Width");
            subs.remove("Height");
            subs.remove("Weight");
            break;
        case("ListPrice"):
            subs.remove("Amount");
            break;
        case("SalesRank"):
            fieldMap.put("SalesRanks(count)", increment("SalesRanks").toString());
            break;
        case("SmallImage"):
            subs.remove("URL");
            subs.remove("Width");
            subs.remove("Height");
            break;
        }
        flags.remove(tags.peek());  
    }
    
    public List<Product> getProducts() {
        return products;
    }

}
