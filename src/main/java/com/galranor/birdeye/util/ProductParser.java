/*
 * Turns an XML product response, read event by event from a pull parser, into a JSONArray of
 * product objects, and later attaches category sales-rank data to them. parseProducts keeps
 * boolean flags for the element that is open (dimensions, variation parent or child, list price,
 * small image, sales rank), so the same tag name, such as Width or ASIN, lands in a different JSON
 * object depending on where it appears. It stores raw rankings under "SalesRankings";
 * enrichProducts is run afterwards to read them and write a "SalesRanks" array. Errors surface as
 * MessageException.
 */
package com.galranor.birdeye.util;

import android.util.Log;

import com.galranor.birdeye.model.CatVolume;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProductParser {
	
	/**
	 * For each product, every ranking's category is resolved to an id and kept only if catVolMap
	 * has volume data for it. An exception in one ranking is logged and that ranking is skipped,
	 * so the rest still go through. A JSONException outside a ranking, such as a product with no
	 * SalesRankings, aborts the whole call as a MessageException.
	 */
	public static void enrichProducts(JSONArray products, Map<Long, CatVolume> catVolMap, Map<String, Long> catNameMap) {
		try {
			for (int i = 0; i < products.length(); i++) {
				JSONObject prod = products.getJSONObject(i);
				JSONArray rankings = prod.getJSONArray("SalesRankings");
				JSONArray sranks = new JSONArray();
				// SalesRanks is attached before the loop, so every product gets the array even
				// when no ranking survives.
				prod.put("SalesRanks", sranks);
	            for (int r = 0; r < rankings.length(); r++) {
	                JSONObject one = rankings.getJSONObject(r);
	                Long catId = null;
	                try {
	                	String catRaw = one.getString("ProductCategoryId");
	                	// An all-digit value such as "123" is parsed directly as id 123. Any other
	                	// value, such as a category name, goes through catNameMap. A value found
	                	// in neither is only logged.
	                	if (catRaw.matches("[0-9]+")) {
		                	catId = Long.parseLong(catRaw);
	                	} else if (catNameMap.containsKey(catRaw)) {
	                		catId = catNameMap.get(catRaw);
	                	} else {
	                		Flog.developer("CATEG", catRaw);
	                	}
	                	// Rankings with no volume entry are logged with the product's ASIN rather
	                	// than added.
	                	if (catVolMap.containsKey(catId)) {
	                		CatVolume cat = catVolMap.get(catId);
	                		JSONObject rank = new JSONObject();
	                		// The id is written as a string whether it came in as digits or as a
	                		// name.
	                		rank.put("ProductCategoryId", catId.toString());	                		
				            rank.put("Rank", one.getString("Rank"));
				            rank.put("Classification", cat.getClassification());
	                		rank.put("RankSize", cat.getRankSize());
	                		sranks.put(rank);
	                	} else {
	                		Flog.developer("CATEG", catRaw + ":" +  prod.getString("ASIN"));
	                	}
	                } catch (Exception ex) {
	                	Log.e("Product", "Ignoring sales rank. " + ex.toString());
	                }
	            }				
			}
		} catch (JSONException ex) {
			throw new MessageException(ex.getMessage(), ex);
		}
	}

	
	/**
	 * Null becomes an empty string, and double and single quotes become the entities &quot; and
	 * &apos;.
	 */
	private static String safeString(String text) {
		return text == null ? "" : text.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Each Product start tag begins a fresh item, and that item is appended to the result only at
	 * the matching Product end tag. Nested data is filled in as its tags are met and is closed off
	 * by the END_TAG branch.
	 */
	public static JSONArray parseProducts(XmlPullParser parser, Date date) throws XmlPullParserException, IOException {
		JSONArray items = new JSONArray();
		JSONObject item = new JSONObject();
		try {
			JSONArray varEntries = new JSONArray();
			item.put("variationEntries", varEntries);
	
			int eventType = parser.getEventType();
			boolean itemDims = false;
			boolean packageDims = false;
			boolean variationParent = false;
			boolean variationChild = false;
			boolean listPrice = false;
			boolean smallImage = false;
			boolean salesRank = false;
			JSONObject itemDimensions = null;
			JSONObject packageDimensions = null;
			JSONObject image = null;
			JSONObject rank = null;
			JSONArray rankings = null;
			JSONObject variationEntry = null;
	        // These tags are copied, escaped through safeString, straight onto the item as
	        // top-level string fields.
	        String[] labels = new String[] {"Binding","Brand","Color","Edition","Genre","MarketplaceId","Manufacturer","Model","PackageQuantity","PartNumber","ProductGroup","ProductTypeName","PublicationDate","Publisher","ReleaseDate","Size","Studio","Title","Warranty"};
	        Set<String> labelSet = new HashSet<String>();
	        labelSet.addAll(Arrays.asList(labels));
	        
	        while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// The "ns2:" prefix is stripped, so prefixed and plain tags match the same
					// branches.
					name = name.replace("ns2:", "");
					// Inside VariationChild, every tag except the identifier wrappers is copied
					// into the variation entry. This branch is checked first, so it overrides
					// every other branch below.
					if (variationChild) {
						if ("ASIN".equals(name)) {
							variationEntry.put(name, parser.nextText());
						} else if (name.matches("Identifiers|MarketplaceASIN|MarketplaceId")) {
							// skip	
						} else {
							variationEntry.put(name, parser.nextText());
						}
					} else if (labelSet.contains(name)) {
						item.put(name, safeString(parser.nextText()));
					} else if ("Product".equals(name)) {
						item = new JSONObject();
						varEntries = new JSONArray();
						item.put("variationEntries", varEntries);
						rankings = new JSONArray();
						item.put("SalesRankings", rankings);
					} else if ("ItemDimensions".equals(name)) {
						itemDimensions = new JSONObject();
						item.put("ItemDimensions", itemDimensions);
						itemDims = true;
					} else if ("PackageDimensions".equals(name)) {
						packageDimensions = new JSONObject();
						item.put("PackageDimensions", itemDimensions);
						packageDims = true;
					} else if ("VariationParent".equals(name)) {
						variationParent = true;
					} else if ("VariationChild".equals(name)) {
						variationChild = true;
						variationEntry = new JSONObject();
					} else if ("ListPrice".equals(name)) {
						listPrice = true;
					} else if ("SmallImage".equals(name)) {
						smallImage = true;
						image = new JSONObject();
						item.put("SmallImage", image);
					} else if (smallImage) {
						if ("URL".equals(name)) {
							image.put(name, parser.nextText());
						} else if ("Width".equals(name)) {
							image.put(name, parser.nextText());
						} else if ("Height".equals(name)) {
							image.put(name, parser.nextText());
						}
					} else if ("ASIN".equals(name)) {
						// An ASIN inside VariationParent is stored as ParentASIN, keeping the
						// product's own ASIN separate.
						if (variationParent) {
							name = "ParentASIN";
							item.put(name, parser.nextText());
						} else {
							item.put(name, parser.nextText());	
						}
					} else if ("Length".equals(name)) {
						if (itemDims) {
							// Only Length and Weight read the Units attribute. Width and Height
							// are stored without their own units.
							itemDimensions.put("SizeUnits", parser.getAttributeValue(null, "Units"));
							itemDimensions.put(name, parser.nextText());	
						} else if (packageDims) {
							packageDimensions.put("SizeUnits", parser.getAttributeValue(null, "Units"));
							packageDimensions.put(name, parser.nextText());	
						}
					} else if ("Width".equals(name)) {
						if (itemDims) {
							itemDimensions.put(name, parser.nextText());	
						} else if (packageDims) {
							packageDimensions.put(name, parser.nextText());	
						}
					} else if ("Height".equals(name)) {
						if (itemDims) {
							itemDimensions.put(name, parser.nextText());	
						} else if (packageDims) {
							packageDimensions.put(name, parser.nextText());	
						}
					} else if ("Weight".equals(name)) {
						if (itemDims) {
							itemDimensions.put("WeightUnits", parser.getAttributeValue(null, "Units"));
							itemDimensions.put(name, parser.nextText());	
						} else if (packageDims) {
							packageDimensions.put("WeightUnits", parser.getAttributeValue(null, "Units"));
							packageDimensions.put(name, parser.nextText());	
						}
					} else if ("Amount".equals(name) && listPrice) {
						name = "ListPrice";
						item.put(name, parser.nextText());	
					} else if ("SalesRank".equals(name)) {
						// Each SalesRank gets its own object, which is added to rankings at its
						// end tag.
						rank = new JSONObject();
						salesRank = true;
					} else if ("ProductCategoryId".equals(name) && salesRank) {
						rank.put(name, parser.nextText());	
					} else if ("Rank".equals(name) && salesRank) {
						rank.put(name, parser.nextText());	
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					name = name.replace("ns2:", "");	
					if ("ItemDimensions".equals(name)) {
						itemDims = false;
					} else if ("PackageDimensions".equals(name)) {
						packageDims = false;
						// When weight data is absent, the package dimensions get Weight "1" and
						// WeightUnits "Default".
						if (!packageDimensions.has("Weight")) {
							packageDimensions.put("Weight", "1");	
						}
						if (!packageDimensions.has("WeightUnits")) {
							packageDimensions.put("WeightUnits", "Default");	
						}
						item.put("PackageDimensions", packageDimensions);
					} else if ("VariationParent".equals(name)) {
						variationParent = false;
					} else if ("VariationChild".equals(name)) {
						variationChild = false;
						// The variation entry is added only when its element closes.
						varEntries.put(variationEntry);
					} else if ("ListPrice".equals(name)) {
						listPrice = false;
					} else if ("SmallImage".equals(name)) {
						smallImage = false;
					} else if ("SalesRank".equals(name)) {
						rankings.put(rank);
						salesRank = false;
					} else if ("Product".equals(name)) {
						items.put(item);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (EOFException ex) {
			if (items.length() <= 0) {
				throw new MessageException("Error in ProductParser.", ex);
			}
		} catch (Exception ex) {
			throw new MessageException("Error in ProductParser.", ex);
		}
		return items;
		
	}
	
}
