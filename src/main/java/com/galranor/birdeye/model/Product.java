/*
 * Holds one catalog product read from a flat key map, turns it into a JSON string, and estimates
 * fulfillment fees from its package dimensions. populateFrom fills the fields and then caches an
 * integer tier in calculatedTier, and setPackageDimensions refreshes that cache.
 * calculateFulfillmentFees picks one of two fee models by date. The older model goes through
 * fbaFees and the string tier from calculateTier, while the newer one indexes the static fee
 * tables by the cached tier. Both models parse the package dimension strings as doubles, so those
 * strings must be numeric.
 */
package com.galranor.birdeye.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Product {
	private String marketplaceId;
	private String ASIN;
	private String binding;
	private String brand;
	private String color;
	private String genre;
	private String listPrice;
	private String partNumber;
	private String packageQuantity;
	private String publicationDate;
	private String publisher;
	private String studio;
	private String title;
	private String warranty;
	private String parentASIN;
	private List<String> features;
	private List<SalesRank> salesRanks;
	private Dimensions itemDimensions;
	private Dimensions packageDimensions;
	private Image medImage;
	private Image smallImage;

	/**
	 * Lists arrive as a "(count)" key plus indexed keys. For example, Features(count)=2 comes with
	 * Features[0] and Features[1], and sales ranks come as SalesRanks[i].ProductCategoryId and
	 * SalesRanks[i].Rank. Absent scalar keys leave fields null, and absent count keys leave the
	 * lists null rather than empty. A count or rank that doesn't parse as an integer throws
	 * NumberFormatException.
	 */
	public void populateFrom(Map<String, String> fields) {
		marketplaceId = fields.get("MarketplaceId");
		ASIN = fields.get("ASIN");
		binding = fields.get("Binding");
		brand = fields.get("Brand");
		color = fields.get("Color");
		genre = fields.get("Genre");
		listPrice = fields.get("ListPrice");
		packageQuantity = fields.get("PackageQuantity");
		partNumber = fields.get("PartNumber");
		publicationDate = fields.get("PublicationDate");
		publisher = fields.get("Publisher");
		studio = fields.get("Studio");
		title = fields.get("Title");
		warranty = fields.get("Warranty");
		parentASIN = fields.get("ParentASIN");
		if (fields.containsKey("Features(count)")) {
			features = new ArrayList<String>();
			int len = Integer.parseInt(fields.get("Features(count)"));
			for (int i = 0; i < len; i++) {
				features.add(fields.get("Features[" + i + "]"));
			}
		}
		if (fields.containsKey("SalesRanks(count)")) {
			salesRanks = new ArrayList<SalesRank>();
			int len = Integer.parseInt(fields.get("SalesRanks(count)"));
			for (int i = 0; i < len; i++) {
				SalesRank sr = new SalesRank();
				String prefix = String.format("SalesRanks[%d].", i);
				sr.setProductCategoryId(fields.get(prefix + "ProductCategoryId"));
				sr.setRank(Integer.valueOf(fields.get(prefix + "Rank")));
				salesRanks.add(sr);
			}
		}
		// Both dimension objects are created even when none of their keys is present, so their
		// getters can be called without a null check, though the values they return may be null.
		itemDimensions = new Dimensions();
		itemDimensions.setHeight(fields.get("ItemDimensions.Height"));
		itemDimensions.setLength(fields.get("ItemDimensions.Length"));
		itemDimensions.setWidth(fields.get("ItemDimensions.Width"));
		itemDimensions.setWeight(fields.get("ItemDimensions.Weight"));

		packageDimensions = new Dimensions();
		packageDimensions.setHeight(fields.get("PackageDimensions.Height"));
		packageDimensions.setLength(fields.get("PackageDimensions.Length"));
		packageDimensions.setWidth(fields.get("PackageDimensions.Width"));
		packageDimensions.setWeight(fields.get("PackageDimensions.Weight"));
		// The image is attached only when a URL key is present, which is why toJSON checks
		// smallImage for null.
		if (fields.containsKey("SmallImage.URL")) {
			Image smallImage = new Image();
			smallImage.setURL(fields.get("SmallImage.URL"));
			smallImage.setHeight(fields.get("SmallImage.Height"));
			smallImage.setWidth(fields.get("SmallImage.Width"));
			this.setSmallImage(smallImage);
		}
		// This must run after packageDimensions is assigned above, because the tier reads it.
		// Missing or non-numeric package sides or weight make this throw.
		this.calculatedTier = this.calculateTier2017();
	}
	
	public String getMarketplaceId() {
		return marketplaceId;
	}

	public void setMarketplaceId(String marketplaceId) {
		this.marketplaceId = marketplaceId;
	}

	public String getASIN() {
		return ASIN;
	}

	public void setASIN(String aSIN) {
		ASIN = aSIN;
	}

	public String getBinding() {
		return binding;
	}

	public void setBinding(String binding) {
		this.binding = binding;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getListPrice() {
		return listPrice;
	}

	public void setListPrice(String listPrice) {
		this.listPrice = listPrice;
	}

	public String getPackageQuantity() {
		return packageQuantity;
	}

	public void setPackageQuantity(String packageQuantity) {
		this.packageQuantity = packageQuantity;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public String getPublicationDate() {
		return publicationDate;
	}

	public void setPublicationDate(String publicationDate) {
		this.publicationDate = publicationDate;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getStudio() {
		return studio;
	}

	public void setStudio(String studio) {
		this.studio = studio;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWarranty() {
		return warranty;
	}

	public void setWarranty(String warranty) {
		this.warranty = warranty;
	}

	public String getParentASIN() {
		return parentASIN;
	}

	public void setParentASIN(String parentASIN) {
		this.parentASIN = parentASIN;
	}

	public List<String> getFeatures() {
		return features;
	}

	public void setFeatures(List<String> features) {
		this.features = features;
	}

	public List<SalesRank> getSalesRanks() {
		return salesRanks;
	}

	public void setSalesRanks(List<SalesRank> salesRanks) {
		this.salesRanks = salesRanks;
	}

	public Dimensions getItemDimensions() {
		return itemDimensions;
	}

	public void setItemDimensions(Dimensions itemDimensions) {
		this.itemDimensions = itemDimensions;
	}

	public Dimensions getPackageDimensions() {
		return packageDimensions;
	}

	public void setPackageDimensions(Dimensions packageDimensions) {
		this.packageDimensions = packageDimensions;
		// Replacing the box recomputes the cached tier, so calculateFulfillmentFees never prices
		// against the previous dimensions.
		this.calculatedTier = this.calculateTier2017();
	}

	public Image getSmallImage() {
		return smallImage;
	}

	public void setSmallImage(Image smallImage) {
		this.smallImage = smallImage;
	}

	@Override
	public String toString() {
		return String.format("%s\t%s\t%s\t%s", title, ASIN, listPrice, partNumber);
	}
	
	/**
	 * Builds a single-line JSON string. A product without sales ranks or a small image gets an
	 * empty "salesRanks" and no "smallImage". Any other exception outside the per-rank handler
	 * makes this return "".
	 */
	public String toJSON (Map<Long,CatVolume> catVolumes, Map<String,Long> catNames ) {
		String json = "";
		try {
			JSONObject self = new JSONObject();
			self.put("ASIN", ASIN);
			self.put("marketplaceId", marketplaceId);
			self.put("binding", binding);
			self.put("brand", brand);
			self.put("color", color);
			self.put("genre", genre);
			self.put("listPrice", listPrice);
			self.put("packageQuantity", packageQuantity);
			self.put("partNumber", partNumber);
			self.put("publicationDate", publicationDate);
			self.put("publisher", publisher);
			self.put("studio", studio);
			self.put("title", title);
			self.put("warranty", warranty);
			self.put("parentASIN", parentASIN);
			self.put("features", new JSONArray(features));
			JSONArray salesRanksSubset = new JSONArray();
			for (SalesRank sr : salesRanks == null ? new ArrayList<SalesRank>() : salesRanks) {
				JSONObject rankJSON = new JSONObject();
				try {
				    Long cat = null;
					// A category id is first looked up in catNames and otherwise parsed as a
					// number. A rank is kept only when catVolumes knows the resolved id, and the
					// id written out is that numeric one. An unknown non-numeric id throws into
					// the inner catch, which logs and drops just that rank.
					if (catNames.containsKey(sr.getProductCategoryId()))
					    cat = catNames.get(sr.getProductCategoryId());
					else
						cat = Long.parseLong(sr.getProductCategoryId());
					if (catVolumes.containsKey(cat)) {
						CatVolume catv = catVolumes.get(cat);
						rankJSON.put("productCategoryId", cat.toString());
						rankJSON.put("rank", sr.getRank());
						rankJSON.put("classification", catv.getClassification());
						rankJSON.put("rankSize", catv.getRankSize());
						salesRanksSubset.put(rankJSON);
					}
				} catch (Exception ex) {
					Log.e("Product", "Ignoring sales rank. " + ex.toString());
				}
			}
			self.put("salesRanks", salesRanksSubset);
			JSONObject itemDimensionsJSON = new JSONObject();
			itemDimensionsJSON.put("height", itemDimensions.getHeight());
			itemDimensionsJSON.put("width", itemDimensions.getWidth());
			itemDimensionsJSON.put("length", itemDimensions.getLength());
			itemDimensionsJSON.put("weight", itemDimensions.getWeight());
			itemDimensionsJSON.put("weightUnits", itemDimensions.getWeightUnits());
			self.put("itemDimensions", itemDimensionsJSON);

			JSONObject packageDimensionsJSON = new JSONObject();
			packageDimensionsJSON.put("height", packageDimensions.getHeight());
			packageDimensionsJSON.put("width", packageDimensions.getWidth());
			packageDimensionsJSON.put("length", packageDimensions.getLength());
			packageDimensionsJSON.put("weight", packageDimensions.getWeight());
			packageDimensionsJSON.put("weightUnits", packageDimensions.getWeightUnits());
			self.put("packageDimensions", packageDimensionsJSON);
			if (smallImage != null) {
				JSONObject smallImageJSON = new JSONObject();
				smallImageJSON.put("URL", smallImage.getURL().toString());
				smallImageJSON.put("height", smallImage.getHeight());
				smallImageJSON.put("width", smallImage.getWidth());
				self.put("smallImage", smallImageJSON);
			}
			// Newlines are stripped and escaped quotes become &quot;, e.g. a title 5" Ruler comes
			// out as 5&quot; Ruler.
			json = self.toString(0).replace("\n", "").replace("\\\"", "&quot;");
		} catch (Exception skip) {}
		return json;
	}
	
	/**
	 * Sorts the sides and tests successively larger limits in a nested cascade, where the last
	 * tier assigned wins, producing one of six named tiers. The string result drives
	 * calculatePickAndPack, calculateWeightHandling and calculateShippingWeight.
	 */
	private String calculateTier() {
		String tier = "small";
		double smallStandardMax = 0.75;
		Double[] d = orderedDimensions(this.packageDimensions);
		double longest = d[0], median = d[1], shortest = d[2];
		double weight = Double.parseDouble(this.packageDimensions.getWeight());
		if (   longest > 15.0
		    || median  > 12.0
		    || shortest > smallStandardMax
		    || weight   > smallStandardMax
		    ) {
			// too big for small
			if (weight > 1.0) {
				// weight could now be assumed volumetric weight (l&times;w&times;h/166)
				// compare actual weight and volumetric weight and use the higher value.
				double dimensionalWeight = (longest * median * shortest) / 166.0;
				// Past standard small and over one pound, later limits use the larger of actual
				// and dimensional weight. For example, 20×10×6 gives 1200/166 ≈ 7.23, so a 3-pound
				// box is judged as 7.23.
				weight = Math.max(weight, dimensionalWeight);
			}
			tier = "large";
			if (   longest > 18.0
			    || median  > 14.0
				|| shortest > 8.0
				|| weight   > 20.0
				) {
				tier = "small oversize";
				// Girth here is twice the two shorter sides plus the longest. For example,
				// 40×20×15 gives 2×35+40 = 110, which is under 130.
				if (   longest > 60.0
				    || median  > 30.0
				    || 2.0*(shortest + median) + longest > 130.0
				    || weight   > 70.0)
				{
					tier = "medium oversize";
					if (longest + 2.0 * (median + shortest) > 130.0)
					{
						tier = "large oversize";
						if (   longest > 108.0
						    || 2.0*(shortest + median) + longest > 165.0
						    || weight > 150.0)
						{
							tier = "special oversize";
						}
					}
				}
			}
		}
		return tier;

	}

	/**
	 * Runs the same cascade as calculateTier but returns a fee-table index, and it splits the
	 * large standard tier by whether actual weight exceeds one pound. Example: 20×10×6 at 3 pounds
	 * passes 15, so weight becomes about 7.23 and the tier TIER_STD_LARGE_2. Then 20 > 18 gives
	 * TIER_OVER_SMALL, and no later limit (60, 30, girth 52, weight 70) is passed.
	 */
	private int calculateTier2017() {
		int tier = TIER_STD_SMALL;
		double smallStandardMax = 0.75;
		Double[] d = orderedDimensions(this.packageDimensions);
		double longest = d[0], median = d[1], shortest = d[2];
		double weight = Double.parseDouble(this.packageDimensions.getWeight());
		if (   longest > 15.0
				|| median  > 12.0
				|| shortest > smallStandardMax
				|| weight   > smallStandardMax
				) {
			// too big for small
			if (weight > 1.0) {
				// weight could now be assumed volumetric weight (l&times;w&times;h/166)
				// compare actual weight and volumetric weight and use the higher value.
				double dimensionalWeight = (longest * median * shortest) / 166.0;
				weight = Math.max(weight, dimensionalWeight);
				tier = TIER_STD_LARGE_2;
			} else {
				tier = TIER_STD_LARGE_1;
			}
			if (   longest > 18.0
					|| median  > 14.0
					|| shortest > 8.0
					|| weight   > 20.0
					) {
				tier = TIER_OVER_SMALL;
				if (   longest > 60.0
						|| median  > 30.0
						|| 2.0*(shortest + median) + longest > 130.0
						|| weight   > 70.0)
				{
					tier = TIER_OVER_MEDIUM;
					if (longest + 2.0 * (median + shortest) > 130.0)
					{
						tier = TIER_OVER_LARGE;
						if (   longest > 108.0
								|| 2.0*(shortest + median) + longest > 165.0
								|| weight > 150.0)
						{
							tier = TIER_OVER_SPECIAL;
						}
					}
				}
			}
		}
		return tier;

	}

	/**
	 * Returns the sides largest first regardless of which field held which, so length 4, width 9,
	 * height 2 gives {9, 4, 2}. The local names before sorting don't reflect that order. Boxed
	 * Doubles let Arrays.sort take the reversing comparator.
	 */
	private Double[] orderedDimensions(Dimensions d) {
		double longest = Double.parseDouble(d.getLength());
		double median = Double.parseDouble(d.getWidth());
		double shortest = Double.parseDouble(d.getHeight());
		Double[] dimensions = { longest, median, shortest };
		Arrays.sort(dimensions, new Comparator<Double>() {
            @Override
            public int compare(Double lhs, Double rhs) {
                return rhs.compareTo(lhs);
            }
        });
		return dimensions;
	}
	
	/**
	 * Rounds up the sum of weight and a box allowance, where the allowance is 0.25, or 1.00 for
	 * oversize tiers. The weight is actual, or the larger dimensional weight above one pound
	 * outside special oversize. Example: 3 pounds at 20×10×6 is small oversize, giving ceil(1.00 +
	 * 7.23) = 9. The tier comes from this.packageDimensions, while the weights come from the
	 * argument.
	 */
	private double calculateShippingWeight(Dimensions packageDimensions) {
		Double[] d = orderedDimensions(packageDimensions);
		double longest = d[0], median = d[1], shortest = d[2];
		String tier = calculateTier();
		// compute weight (based on actual dimensions)
		double weight = Double.parseDouble(packageDimensions.getWeight());
		double box_weight = 0.25;
		if (weight > 1.0 && tier != "special oversize") {
			double dimensionalWeight = (longest * median * shortest) / 166.0;
			weight = Math.max(weight, dimensionalWeight);
		}
		if (tier.endsWith("oversize"))
			box_weight = 1.00;
	    return Math.ceil(box_weight + weight);
	}
	
	/**
	 * Columns are indexed by the TIER_ constants 0 to 6. BASE_ is the flat fee, FLAT_FEE_LBS is
	 * the pounds it covers, and OVER_ is charged per extra rounded pound.
	 */
	public static final double BASE_JAN_SEP[] = { 2.41,  2.99,  4.18,  6.85,  9.20,  75.06,  138.08 };
	public static final double BASE_OCT_DEC[] = { 2.39,  2.88,  3.96,  6.69,  8.73,  69.50,  131.44 };
	public static final double OVER_JAN_SEP[] = { 0.00,  0.00,  0.00,  0.39,  0.39,   0.80,    0.92 };
	public static final double OVER_OCT_DEC[] = { 0.00,  0.00,  0.00,  0.35,  0.35,   0.76,    0.88 };
	public static final double FLAT_FEE_LBS[] = { 1.00,  1.00,  2.00,  2.00,  2.00,  90.00,   90.00 };

	/**
	 * These values are positions in the tables above, so tier order and table columns must stay in
	 * step.
	 */
	public static final int TIER_STD_SMALL = 0;
	public static final int TIER_STD_LARGE_1 = 1;
	public static final int TIER_STD_LARGE_2 = 2;
	public static final int TIER_OVER_SMALL = 3;
	public static final int TIER_OVER_MEDIUM = 4;
	public static final int TIER_OVER_LARGE = 5;
	public static final int TIER_OVER_SPECIAL = 6;

	/**
	 * Holds null until populateFrom or setPackageDimensions runs, and calculateFulfillmentFees
	 * fills it lazily.
	 */
	private Integer calculatedTier;

	/**
	 * Only the four oversize tiers change the fee; "small" and "large" both keep 1.06.
	 */
	public double calculatePickAndPack() {
		String tier = calculateTier();
		double pickAndPack = 1.06;
		if ("small oversize".equals(tier))
			pickAndPack = 4.09;
		else if ("medium oversize".equals(tier))
			pickAndPack = 5.20;
		else if ("large oversize".equals(tier))
			pickAndPack = 8.40;
		else if ("special oversize".equals(tier))
			pickAndPack = 10.53;
		return pickAndPack;
	}
	
	/**
	 * Adds to a per-tier base a charge per rounded pound of shipping weight above a threshold. The
	 * threshold is 2 pounds at 0.39 for large and small or medium oversize, and 90 pounds at 0.80
	 * or 0.92 for the two largest tiers. Example: large at shipping weight 4 gives 1.95 + ceil(2)
	 * × 0.39 = 2.73.
	 */
	public double calculateWeightHandling(Dimensions packageDimensions) {
		double weightHandling = 0.0;
		String tier = calculateTier();
		double shippingWeight = calculateShippingWeight(packageDimensions);
		if ("small".equals(tier)) {
			weightHandling = 0.50; // no additional lbs.
		} else if ("large".equals(tier)) {
			if (shippingWeight <= 1.0) {
				weightHandling = 0.96;
			} else {
				weightHandling = 1.95;
				double weightAboveOne = shippingWeight <= 2.0 ? 0.0 : Math.ceil(shippingWeight - 2.0) * 0.39;
				weightHandling += weightAboveOne;
			}
		} else if ("small oversize".equals(tier)) {
			weightHandling = 2.06;
			double weightAboveOne = shippingWeight <= 2.0 ? 0.0 : Math.ceil(shippingWeight - 2.0) * 0.39;
			weightHandling += weightAboveOne;
		} else if ("medium oversize".equals(tier)) {
			weightHandling = 2.73;
			double weightAboveOne = shippingWeight <= 2.0 ? 0.0 : Math.ceil(shippingWeight - 2.0) * 0.39;
			weightHandling += weightAboveOne;
		} else if ("large oversize".equals(tier)) {
			weightHandling = 63.98;
			double weightAboveOne = shippingWeight <= 90.0 ? 0.0 : Math.ceil(shippingWeight - 90.0) * 0.80;
			weightHandling += weightAboveOne;
		} else if ("special oversize".equals(tier)) {
			weightHandling = 124.58;
			double weightAboveOne = shippingWeight <= 90.0 ? 0.0 : Math.ceil(shippingWeight - 90.0) * 0.92;
			weightHandling += weightAboveOne;
		}		
		return weightHandling;
	}
	
	/**
	 * Sums a referral share of price (15%, or 8% when binding is exactly "Electronics"),
	 * pick-and-pack by tier, a 1.00 order charge, and 40.00 when the two longest sides exceed 36
	 * and 20. Example: price 20, small, not electronics gives 3.00 + 1.06 + 1.00 = 5.06.
	 */
	double fbaFees(double sellPrice, Dimensions packageDimensions) {
		Double[] d = orderedDimensions(packageDimensions);
		double longest = d[0], median = d[1];
		double cost = 0.0, referral = 0.0;
		referral = 0.15 * sellPrice;  // fee schedule varies by category
		if ("Electronics".equals(binding)) {
			referral = 0.08 * sellPrice;
		}
		double pickAndPack = calculatePickAndPack();
		double weightHandling = 0.0;
		double orderHandling = 1.0;
		double special = 0.0;
		if (longest > 36.0 && median > 20.0)
			special += 40.0;
		cost = referral + pickAndPack + weightHandling + orderHandling + special ;
		Log.d("ProductCost", String.format("cost=%1.2f referral=%1.2f pickAndPack=%1.2f weightHandling=%1.2f orderHandling=%1.2f special=%1.2f", 
				cost, referral, pickAndPack, weightHandling, orderHandling, special));
		return cost ;
	}

	public double calculateFulfillmentFees(double price, Date forDate) {
		double fee;
		Date fulfillmentPolicyChangeDate = new Date(1487739600000L);
		// Before the fixed cutoff instant the fee includes a share of price; from it on, price is
		// ignored and only the tier tables count.
		if (forDate.getTime() < fulfillmentPolicyChangeDate.getTime()) {
			fee = this.fbaFees(price, this.packageDimensions);
		} else {
		    if (this.calculatedTier == null)
		        this.calculatedTier = calculateTier2017();
		    Calendar cal = Calendar.getInstance();
		    cal.setTime(forDate);
		    // Calendar.MONTH is zero-based, so 0 to 8 select the January to September columns.
		    int month = cal.get(Calendar.MONTH);
		    double weight = Math.ceil(Double.parseDouble(this.packageDimensions.getWeight()));
		    // Example: small oversize at 5.4 pounds in June rounds to 6, giving an excess of 6 − 2
		    // = 4 and a fee of 6.85 + 4 × 0.39 = 8.41.
		    double excessWeight = Math.max(0, weight - FLAT_FEE_LBS [this.calculatedTier]);
		    fee = month < 9 ? BASE_JAN_SEP[this.calculatedTier] : BASE_OCT_DEC[this.calculatedTier];
		    fee += excessWeight * (month < 9 ?OVER_JAN_SEP[this.calculatedTier] : OVER_OCT_DEC[this.calculatedTier]);
        }
        return fee;
    }


}
