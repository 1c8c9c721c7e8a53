/*
 * Builds signed query strings for the Amazon MWS Products API and for a CartCreate request, and
 * sends the MWS ones over HTTPS to return the raw response stream. Each public fetch method asks a
 * private request builder for a signed URL. The builder adds its action-specific parameters and
 * passes them to calculateSignedRequest, which merges them over the shared baseParameterMap, sorts
 * the keys, and appends an HMAC-SHA256 signature from sign. The constructor must fill
 * baseParameterMap and the keys before any request is built. readStream and readStreamUntil turn
 * response streams into UTF-8 text.
 */
package com.galranor.birdeye.util;

import android.util.Log;

import com.galranor.birdeye.model.AwsProfile;
import com.galranor.birdeye.model.ProductType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

/*
 * This class contains REST implementations of the Amazon MWS API.
 * If we really wanted an object model of the interface, we should write out
 * classes for each object we expect to make requests/receive results from
 * but this is just easier.  If something happens to change, that is when we write
 * that stuff.
 */
public class MWSConnection {
	private static final String CHARACTER_ENCODING = "UTF-8";
	private static final String ALGORITHM = "HmacSHA256";
	/**
	 * serviceUrl is the endpoint for every MWS call; inventoryUrl is used only by
	 * requestInventory.
	 */
	private String serviceUrl = "https://mws.amazonservices.com";
    private String inventoryUrl = "https://webservices.amazon.com";
	private String awsSecretKey;
    private String buyerSecretKey;
    private String buyerAccessKey;
    private String mwsAuthToken;
    /**
     * Filled once by the constructor and merged into every signed request, requestInventory
     * included, so SellerId and MarketplaceId also go on the CartCreate request.
     */
    private Map<String,String> baseParameterMap;

    public MWSConnection(AwsProfile awsProfile) {
    	// Any exception while reading the profile, such as a null profile, is rethrown as a
    	// MessageException so the caller sees a single user-facing message.
    	try {
            baseParameterMap = new HashMap<String,String>();
            baseParameterMap.put("AWSAccessKeyId", awsProfile.getAwsAccessKey());
            baseParameterMap.put("SellerId", awsProfile.getSellerId());
            baseParameterMap.put("SignatureMethod", "HmacSHA256");
            baseParameterMap.put("SignatureVersion", "2");
            // A null or empty marketplace id falls back to the fixed default, so MarketplaceId is
            // never missing from the base parameters.
            if(awsProfile.getMarketplaceId() == null || awsProfile.getMarketplaceId().length() == 0)
                baseParameterMap.put("MarketplaceId", "ATVPDKIKX0DER");
            else
                baseParameterMap.put("MarketplaceId", awsProfile.getMarketplaceId());
            mwsAuthToken = awsProfile.getMwsAuthToken();
            awsSecretKey = awsProfile.getAwsSecretKey();
            buyerAccessKey = awsProfile.getBuyerAccessKey();
            buyerSecretKey = awsProfile.getBuyerSecretKey();
    	} catch(Exception ex ) {
    		throw new MessageException("Please log into https://pricing-app.example and ensure each field is filled in correctly.", ex);
    	}
    }

    /**
     * Sends GetCompetitivePricingForASIN as a form POST. The signed URL is cut at "?" so that the
     * endpoint becomes the connection URL and the signed query becomes the body. An IOException on
     * the first attempt triggers one retry, and a second failure ends in MessageException.
     */
    public InputStream fetchCompetitivePricingForASINs(String[] asins, String sellerId) throws SignatureException, IOException, URISyntaxException {
    	String httpMethod = "POST";
        // The signature is computed for POST, so the request method here must stay POST or the
        // service will reject the signature.
        String [] urlParts = requestCompetitivePricingForASINs(asins, sellerId, httpMethod).split("\\?");
        URL url = new URL(urlParts[0]);
        for(int i = 0; i < 2; i++ ) {
        	try{
			  HttpsURLConnection urlConnection;
			  urlConnection = (HttpsURLConnection) url.openConnection();
			  // 4000 ms connect and read timeouts bound each of the two attempts, so a dead
			  // network fails within a few seconds per try.
			  urlConnection.setConnectTimeout(4000);
			  urlConnection.setReadTimeout(4000);
			  urlConnection.setRequestMethod(httpMethod);
			  urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			  urlConnection.setRequestProperty("Accept", "*/*");
			  urlConnection.setRequestProperty("Host", "mws.amazonservices.com");
			  urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			  // Content-Length is taken from the same body string that writeBytes sends below, so
			  // the two stay in step.
			  urlConnection.setRequestProperty("Content-Length", Integer.toString(urlParts[1].getBytes().length));
			  urlConnection.setDoOutput(true);
			  DataOutputStream postStream = new DataOutputStream(urlConnection.getOutputStream());
			  postStream.writeBytes(urlParts[1]);
			  postStream.flush();
			  postStream.close();
			  
			  // getResponseCode completes the exchange, and any non-200 reply is turned into an
			  // XmlException that carries the error body text.
			  if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				  throw new XmlException(readStream(urlConnection.getErrorStream()), null);
			  }
			  return urlConnection.getInputStream();
        	} catch(IOException ex) {
        		// Retry
        	}
        }
        // Reached only after both attempts ended in IOException.
        throw new MessageException("No response from API for Competitive Pricing.", null);
    }
	

    /**
     * Same POST-body flow as the competitive-pricing fetch, for one ASIN and one item condition.
     */
    public InputStream fetchLowestPricedOffersForASIN(String asin, String sellerId, String condition) throws SignatureException, IOException, URISyntaxException {
    	String httpMethod = "POST";
        String [] urlParts = requestLowestPricedOffersForASIN(asin, sellerId, condition).split("\\?");
        URL url = new URL(urlParts[0]);
        for(int i = 0; i < 2; i++ ) {
        	try{
			  HttpsURLConnection urlConnection;
			  urlConnection = (HttpsURLConnection) url.openConnection();
			  urlConnection.setConnectTimeout(4000);
			  urlConnection.setReadTimeout(4000);
			  urlConnection.setRequestMethod(httpMethod);
			  urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			  urlConnection.setRequestProperty("Accept", "*/*");
			  urlConnection.setRequestProperty("Host", "mws.amazonservices.com");
			  urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			  urlConnection.setRequestProperty("Content-Length", Integer.toString(urlParts[1].getBytes().length));
			  urlConnection.setDoOutput(true);
			  DataOutputStream postStream = new DataOutputStream(urlConnection.getOutputStream());
			  postStream.writeBytes(urlParts[1]);
			  postStream.flush();
			  postStream.close();
			  
			  if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				  throw new XmlException(readStream(urlConnection.getErrorStream()), null);
			  }
			  return urlConnection.getInputStream();
        	} catch(IOException ex) {
        		// Retry
        	}
        }
        throw new MessageException("No response from API for Lowest Price Offers.", null);
    }

    
    /**
     * Same POST-body flow as the competitive-pricing fetch, but for GetLowestOfferListingsForASIN.
     */
    public InputStream fetchLowestOfferListingsForASINs(String[] asins, String sellerId) throws SignatureException, IOException, URISyntaxException {
    	String httpMethod = "POST";
        String [] urlParts = requestLowestOfferListingsForASINs(asins, sellerId, httpMethod).split("\\?");
        URL url = new URL(urlParts[0]);
        for(int i = 0; i < 2; i++ ) {
        	try{
			  HttpsURLConnection urlConnection;
			  urlConnection = (HttpsURLConnection) url.openConnection();
			  urlConnection.setConnectTimeout(4000);
			  urlConnection.setReadTimeout(4000);
			  urlConnection.setRequestMethod(httpMethod);
			  urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			  urlConnection.setRequestProperty("Accept", "*/*");
			  urlConnection.setRequestProperty("Host", "mws.amazonservices.com");
			  urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			  urlConnection.setRequestProperty("Content-Length", Integer.toString(urlParts[1].getBytes().length));
			  urlConnection.setDoOutput(true);
			  DataOutputStream postStream = new DataOutputStream(urlConnection.getOutputStream());
			  postStream.writeBytes(urlParts[1]);
			  postStream.flush();
			  postStream.close();
			  
			  if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				  throw new XmlException(readStream(urlConnection.getErrorStream()), null);
			  }
			  return urlConnection.getInputStream();
        	} catch(IOException ex) {
        		// Retry
        	}
        }
        throw new MessageException("No response from API for Competitive Pricing.", null);
    }

    
    
    
    /**
     * Here the parameters and signature ride in the URL query rather than a body. Nothing is
     * written to the output stream, and getResponseCode sends the POST. No timeouts are set, so
     * these attempts use the connection defaults.
     */
    public InputStream fetchMatchingProductForId(ProductType productType, String productId) throws SignatureException, IOException, URISyntaxException {
        String urlStr = requestMatchingProductForId(productType, productId, serviceUrl, "/Products/2011-10-01");
        // Log only the endpoint; the query carries credentials and the signature
        Log.d("fetchMatchingProduct...", urlStr.split("\\?")[0]);
        URL url = new URL(urlStr);
        for(int i = 0; i < 2; i++ ) {
        	try{
			  HttpsURLConnection urlConnection;
			  urlConnection = (HttpsURLConnection) url.openConnection();
			  urlConnection.setRequestMethod("POST");
			  urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			  urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			  urlConnection.setDoOutput(true);		  
			  // The request goes out on this call, and a non-200 status is reported with the error
			  // body as an XmlException.
			  if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				  throw new XmlException(readStream(urlConnection.getErrorStream()), null);
			  }
        	  return urlConnection.getInputStream();
        	} catch(IOException ex) {
        		// Retry
        	}
        }
        throw new MessageException("No response from API for Search by ID.", null);
    }
    
    
    /**
     * Like fetchMatchingProductForId, sends the signed query in the URL with an empty POST body,
     * here for a list of ASINs.
     */
    public InputStream fetchMatchingProductForIdList(ProductType productType, String[] asins) throws SignatureException, IOException, URISyntaxException {
        URL url = new URL(requestMatchingProductForIdList(productType, asins, serviceUrl, "/Products/2011-10-01"));
        for(int i = 0; i < 2; i++ ) {
        	try{
			  HttpsURLConnection urlConnection;
			  urlConnection = (HttpsURLConnection) url.openConnection();
			  urlConnection.setRequestMethod("POST");
			  urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			  urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			  urlConnection.setDoOutput(true);		  
			  if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				  throw new XmlException(readStream(urlConnection.getErrorStream()), null);
			  }
        	  return urlConnection.getInputStream();
        	} catch(IOException ex) {
        		// Retry
        	}
        }
        throw new MessageException("No response from API for Search by ID List.", null);
    }
    
    
    /**
     * The connection URL is the bare endpoint, and requestMatchingProductForKeywords returns only
     * the signed query, which is written as the form body.
     */
    public InputStream fetchMatchingProductForKeywords(String keywords) throws SignatureException, IOException, URISyntaxException {
        URL url = new URL(serviceUrl + "/Products/2011-10-01");
        // Built once before the loop, so a retry resends the same timestamp and signature.
        String params = requestMatchingProductForKeywords(keywords, serviceUrl, "/Products/2011-10-01"); 
        for(int i = 0; i < 2; i++ ) {
        	try{
			  HttpsURLConnection urlConnection;
			  urlConnection = (HttpsURLConnection) url.openConnection();
			  urlConnection.setRequestMethod("POST");
			  urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			  urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			  urlConnection.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));
			  urlConnection.setDoOutput(true);
			  DataOutputStream postStream = new DataOutputStream(urlConnection.getOutputStream());
			  postStream.writeBytes(params);
			  postStream.flush();
			  postStream.close();
			  if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				  throw new XmlException(readStream(urlConnection.getErrorStream()), null);
			  }
        	  return urlConnection.getInputStream();
        	} catch(IOException ex) {
        		// Retry
        	}
        }
        throw new MessageException("No response from API for Keyword Search.", null);
    }

    //
    // Stream functions
    //
    
    public static String readStream(InputStream in) throws IOException {
    	// Reads the whole stream until end of stream in 1024-byte chunks and decodes the collected
    	// bytes as UTF-8. The stream is left open.
    	ByteArrayOutputStream result = new ByteArrayOutputStream();
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = in.read(buffer)) != -1) {
    	    result.write(buffer, 0, length);
    	}
    	return result.toString("UTF-8");    	
    }
    
    /*
     * True when the needle stands anywhere in the haystack
     */
    public static boolean find(byte[] needle, byte[] haystack)
    {
    	// A naive scan that tries each offset and compares byte by byte. An empty needle matches
    	// at offset 0, so find(new byte[0], anything) returns true even for an empty haystack.
    	boolean bad;    // True if a bad match.
    	// The needle is tried at every offset where it fits whole in the haystack.
    	for (int i = 0; i + needle.length <= haystack.length; i++)
    	{
    		bad = false;   // Assume successful comparison.
    		for (int j = 0; j < needle.length; j++)
    		{
    			if (haystack[j + i] != needle[j])
    			{
    				bad = true;   // Comparison failed.
    				break;
    			}
    		}
    		if (!bad)   // If comparison succeeded
    			return true;
    	}
    	return false;  // No match found.
    }
    
    /**
     * Reads like readStream but stops after the read that contains phrase, so the result can
     * include bytes past the phrase up to the end of that read. If the phrase never appears, the
     * whole stream is returned.
     */
    public static String readStreamUntil(InputStream in, String phrase) throws IOException {
    	ByteArrayOutputStream result = new ByteArrayOutputStream();
    	byte[] buffer = new byte[1024];
    	// Sized from the phrase's character count, so each half holds phrase.length() bytes. For
    	// "</a>", knit is 8 bytes.
    	byte[] knit = new byte[phrase.length() * 2];
    	byte[] phraseBuf = phrase.getBytes();
    	boolean complete = false;
    	int length;
    	while (!complete && (length = in.read(buffer)) != -1) {
    	    result.write(buffer, 0, length);
    	    // knit holds two phrase-sized halves: the stream's last bytes before this read in the
    	    // first half and the start of this read in the second. A phrase split across two reads
    	    // is still found this way. Only the length bytes of this read are looked at.
    	    int start = Math.min(length, knit.length / 2);
    	    System.arraycopy(buffer, 0, knit, knit.length / 2, start); // Copy the new start to knit
    	    // Example with "</a>": one read ends with "ab</" and the next starts with "a>zz". Knit
    	    // then holds "ab</a>zz", and the phrase is found across the boundary.
    	    if(find(phraseBuf, Arrays.copyOf(knit, knit.length / 2 + start)))
    	    {
    	    	complete = true;
    	    } else if(find(phraseBuf, Arrays.copyOf(buffer, length))) {
    	    	complete = true;
    	    }
    	    // Copy the new finish to the start: the first half becomes the stream's last bytes.
    	    System.arraycopy(knit, start, knit, 0, knit.length / 2 - start);
    	    // After a short read of 2 bytes, the older first-half bytes shift left by 2 and these
    	    // 2 bytes fill the end, so the first half always ends with the newest stream bytes.
    	    System.arraycopy(buffer, length - start, knit, knit.length / 2 - start, start);
    	}
    	return result.toString("UTF-8");    	
    }
    
    //
    // Request functions
    //
    
    /*
     * Uses the baseParameters and adds the specifics to create getCompetitivePricingForASIN of products via the MWS API
     */
    private String requestCompetitivePricingForASINs(String [] asins, String sellerId, String httpMethod) throws SignatureException, URISyntaxException {
    	String servicePath = "/Products/2011-10-01";
	    // MWS timestamps are UTC in the form yyyy-MM-dd'T'HH:mm:ss'Z'.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	
	    Map<String,String> map = new TreeMap<String,String>();
	
	    map.put("Action", "GetCompetitivePricingForASIN");
	    // Colons are percent-encoded here because calculateSignedRequest inserts values unescaped,
	    // so the signed string and the sent query both carry %3A.
	    map.put("Timestamp", sdf.format(new Date()).replace(":", "%3A"));
	    map.put("Version", "2011-10-01");
	    // This per-call SellerId overrides the profile's SellerId, because request parameters are
	    // merged after baseParameterMap.
	    map.put("SellerId", sellerId);
	        
	    // ASINs are numbered from 1, so {"A","B"} becomes ASINList.ASIN.1=A and ASINList.ASIN.2=B.
	    // ASIN values are not URL-encoded.
	    for(int i = 1; i <= asins.length; i++) {
	    	map.put("ASINList.ASIN." + i, asins[i - 1]);
	    } 
	    // awsSecretKey and mwsAuthToken are the fields here, so MWS calls sign with the seller key
	    // and carry the auth token when it is set.
	    return calculateSignedRequest(map, serviceUrl, servicePath, "POST", awsSecretKey, mwsAuthToken);
    }

    /*
     * Uses the baseParameters and adds the specifics to create lowestPricedOffers of products via the MWS API
     */
    private String requestLowestPricedOffersForASIN(String asin, String sellerId, String condition) throws SignatureException, URISyntaxException {
    	String servicePath = "/Products/2011-10-01";
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	
	    Map<String,String> map = new TreeMap<String,String>();
	
	    map.put("Action", "GetLowestPricedOffersForASIN");
	    map.put("Timestamp", sdf.format(new Date()).replace(":", "%3A"));
	    map.put("Version", "2011-10-01");
	    // A null or empty condition fails in the capitalization below with an exception before
	    // anything is signed.
	    map.put("SellerId", sellerId);
        map.put("ASIN", asin);
        // The service names conditions capitalized: "new" is sent as "New", "used" as "Used".
        map.put("ItemCondition", condition.substring(0, 1).toUpperCase(Locale.US) + condition.substring(1));
	    return calculateSignedRequest(map, serviceUrl, servicePath, "POST", awsSecretKey, mwsAuthToken);
    }

    
    
    
    /*
     * Uses the baseParameters and adds the specifics to create getLowestOfferListingsForASIN of products via the MWS API
     */
    private String requestLowestOfferListingsForASINs(String [] asins, String sellerId, String httpMethod) throws SignatureException, URISyntaxException {
    	String servicePath = "/Products/2011-10-01";
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	
	    Map<String,String> map = new TreeMap<String,String>();
	
	    map.put("Action", "GetLowestOfferListingsForASIN");
	    map.put("Timestamp", sdf.format(new Date()).replace(":", "%3A"));
	    map.put("Version", "2011-10-01");
	    map.put("SellerId", sellerId);
	        
	    for(int i = 1; i <= asins.length; i++) {
	    	map.put("ASINList.ASIN." + i, asins[i - 1]);
	    } 
	    return calculateSignedRequest(map, serviceUrl, servicePath, "POST", awsSecretKey, mwsAuthToken);
    }


    /*
     * Uses the baseParameters and adds the specifics to create matching of product via the MWS API
     */
    private String requestMatchingProductForId(ProductType productType, String productId, String serviceUrl, String servicePath) throws SignatureException, URISyntaxException {
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));	
	    
	    Map<String,String> map = new HashMap<String,String>();
	
	    map.put("Action", "GetMatchingProductForId");
	    map.put("Timestamp", sdf.format(new Date()).replace(":", "%3A"));
	    map.put("Version", "2011-10-01");
	    // IdType takes the enum's toString value, and the single id goes in as entry 1 of IdList.
	    map.put("IdType", productType.toString());
	    map.put("IdList.Id.1", productId);
	    return calculateSignedRequest(map, serviceUrl, servicePath, "POST", awsSecretKey, mwsAuthToken);
    }
    
    
    
    /**
     * Ids are numbered from 1 in input order. The map type does not matter because
     * calculateSignedRequest re-sorts all keys.
     */
    private String requestMatchingProductForIdList(ProductType productType, String[] asins, String serviceUrl, String servicePath) throws SignatureException, URISyntaxException {
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));	
	    
	    Map<String,String> map = new HashMap<String,String>();
	
	    map.put("Action", "GetMatchingProductForId");
	    map.put("Timestamp", sdf.format(new Date()).replace(":", "%3A"));
	    map.put("Version", "2011-10-01");
	    // IdType is always "ASIN" in this builder.
	    map.put("IdType", "ASIN");
	    for(int i = 0; i < asins.length; i++)
	    {
	    	map.put("IdList.Id." + (i + 1), asins[i]);
	    }
	    return calculateSignedRequest(map, serviceUrl, servicePath, "POST", awsSecretKey, mwsAuthToken);
    }

    private String requestMatchingProductForKeywords(String keywords, String serviceUrl, String servicePath) throws SignatureException, URISyntaxException {
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));	
	    
	    Map<String,String> map = new HashMap<String,String>();
	
	    map.put("Action", "ListMatchingProducts");
	    map.put("Timestamp", sdf.format(new Date()).replace(":", "%3A"));
	    map.put("Version", "2011-10-01");
	    try {
			// URLEncoder turns spaces into "+", which is replaced with %20, so "red shoe" is sent
			// as "red%20shoe" both in the signed string and in the body.
			map.put("Query", URLEncoder.encode(keywords, "UTF-8").replace("+", "%20"));
		} catch (Exception ex) {
			// Inconceivable - all android devices must support UTF8.
			throw new MessageException("Inconceivably, UTF-8 is unsupported.", ex);
		}
	    // Only the query part (parameters plus signature) is returned, to be sent as the POST body
	    String signedRequest = calculateSignedRequest(map, serviceUrl, servicePath, "POST", awsSecretKey, mwsAuthToken);
	    // The signed URL has exactly one "?" here, so index 1 is the full parameter string ending
	    // with &Signature.
	    return signedRequest.split("[?]")[1];
    }

    /*
     * Builds a signed CartCreate request for the given offer listings, using the buyer keys.
     */
    public String requestInventory(String[] offeringIds) throws SignatureException, URISyntaxException 
    {
	    // Builds the CartCreate URL against inventoryUrl but does not send it. The caller gets a
	    // GET URL signed with the buyer secret key.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));	

	    Map<String,String> map = new HashMap<String,String>();

	    // These values are considered part of the request
	    map.put("Service", "AWSECommerceService");
	    // Placed in the request map so that it overrides the seller AWSAccessKeyId from
	    // baseParameterMap during the merge.
	    map.put("AWSAccessKeyId", buyerAccessKey);
	    map.put("AssociateTag", "YOUR_ASSOCIATE_TAG");
	    map.put("Operation", "CartCreate");
	    // Item numbers count only kept ids, so {"X", "", "Y"} becomes Item.1=X and Item.2=Y. Null
	    // and empty ids are skipped without leaving gaps.
	    int i = 1;
	    for(String offeringId : offeringIds)
	    {
	    	if(offeringId != null && offeringId.length() > 0)
	    	{
	    		map.put(String.format("Item.%d.OfferListingId", i), offeringId);
	    		map.put(String.format("Item.%d.Quantity", i), "996");
	    		i++;
	    	}
	    }
        map.put("Timestamp", sdf.format(new Date()).replace(":", "%3A"));
	    map.put("SignatureVersion", "2");
	    map.put("SignatureMethod", "HmacSHA256");
	    // Passes a null token, so no MWSAuthToken is added to this request.
	    return calculateSignedRequest(map, inventoryUrl, "/onca/xml", "GET", buyerSecretKey, null);
    }
    
    //
    // Helper Functions
    //
    
    private String calculateSignedRequest(Map<String, String> parameters, String serviceUrl, String servicePath, String method, String awsSecretKey, String mwsAuthToken) throws SignatureException, URISyntaxException
    {
    	// A TreeMap gives keys in natural String order. That makes the signed string
    	// deterministic, with uppercase before lowercase and "ASINList.ASIN.10" ahead of
    	// "ASINList.ASIN.2".
    	Map<String,String> sorted = new TreeMap<String,String>();
    	sorted.putAll(baseParameterMap);
    	// The merge order lets per-request values replace base values with the same key.
    	sorted.putAll(parameters);
    	// The token is added last and replaces any MWSAuthToken already among the parameters.
    	if(mwsAuthToken != null)
    		sorted.put("MWSAuthToken", mwsAuthToken);
        // Only the host is read from this URI, lower-cased for the string to sign. The returned
        // URL still uses serviceUrl as given.
        URI endpoint = new URI(serviceUrl.toLowerCase());

    	StringBuilder data = new StringBuilder();
    	Iterator<Map.Entry<String,String>> pairs = sorted.entrySet().iterator();
    	Map.Entry<String,String> pair;
    	while(pairs.hasNext()) {
	    	pair = pairs.next();
	    	// Values are appended without URL encoding, so callers pre-encode anything that needs
	    	// it. A null value yields "key=".
	    	if(pair.getValue() != null)
	        	data.append(pair.getKey() + "=" + pair.getValue());
	    	else
	    		data.append(pair.getKey() + "=");
	    	if(pairs.hasNext())
	    		data.append("&");
		}
    	// The string to sign is the method, host, path and sorted query, one per line, and the
    	// server recomputes it from the request it receives.
    	String prefix = method + "\n" + endpoint.getHost() + "\n" + servicePath + "\n";
    	String unsignedRequest = prefix + data.toString(); 
    	String signature = sign(unsignedRequest, awsSecretKey);
    	// had to escape = sign too...
    	signature = signature.replace("=", "%3D");
        // The same data string goes into both the signature and the URL, so any change to how it
        // is built must apply to both.
        return serviceUrl + servicePath + "?" + data.toString() + "&Signature=" + signature;
    }
    
    /**
     * Computes HMAC-SHA256 over the UTF-8 bytes of data, keyed with the UTF-8 bytes of secretKey,
     * and encodes the raw MAC with EncodingHelper.
     */
    private static String sign(String data, String secretKey) throws SignatureException {
        String result = null;
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(
                    secretKey.getBytes(CHARACTER_ENCODING),
                    ALGORITHM));

            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
            // base64-encode the hmac
            result = EncodingHelper.base64Encode(rawHmac);
        } catch (Exception e) {
            // Any failure, including a null secret key, surfaces as SignatureException, so callers
            // never receive a null signature.
            throw new SignatureException("Failed to sign request", e);
        }
        // "+" and "/" are percent-encoded here and "=" is encoded in calculateSignedRequest, so
        // the signature can sit directly in a query string.
        return result.replace("+", "%2B").replace("/", "%2F");
    }
}
