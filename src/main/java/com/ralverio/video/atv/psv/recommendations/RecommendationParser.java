/*
 * Turns the JSON response bodies of the store requests into the values that the update service
 * chains together: a country code, a locale string, the hub URL, the feed link, the Recommendation
 * list and the descriptions. Most methods parse the body, read fixed keys, print any exception and
 * return null, so a missing key ends as null rather than a throw. parseRecommendations instead
 * lets JSONException reach its caller.
 */
package com.ralverio.video.atv.psv.recommendations;

import java.util.ArrayList;
import java.util.List;

import com.ralverio.util.DebugLog;
import com.ralverio.video.atv.psv.recommendations.query.Recommendation;
import com.ralverio.video.atv.psv.recommendations.query.RecommendationQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationParser {

    RecommendationParser() {

    }

    /**
     * Expects data.country and data.language and joins them with a slash; "US" and "en" give
     * "US/en".
     */
    public String parseLocale(String data) {
        String value = null;
        try {
            JSONObject json = new JSONObject(data);
            JSONObject dataObject = json.getJSONObject("data");
            String country_code = dataObject.getString("country");
            String language_code = dataObject.getString("language");
            value = country_code + "/" + language_code;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * For "US", links that have a template_def key are skipped, and the first link without one
     * supplies leftmost_leaf. For any other country, the first link is used. Links [{template_def,
     * leftmost_leaf A}, {leftmost_leaf B}] give B for "US" and A for "DE". A null country_code
     * throws here and is caught, giving null.
     */
    public String parseLeftmostLeaf(String data, String country_code) {
        String value = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray links = jsonObject.getJSONArray("links");
            for (int i = 0; i < links.length(); ++i) {
                JSONObject link = links.getJSONObject(i);

                if (country_code.equals("US")) {
                    if (!link.has("template_def")) {
                        value = link.getString("leftmost_leaf");
                        break;
                    }
                } else {
                    value = link.getString("leftmost_leaf");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public String parseHubBaseUrl(String data) {
        String value = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject dataField = jsonObject.getJSONObject("data");
            String hubPath = dataField.getString("base_url");
            // The base_url value is appended as the query string of a fixed hub address on the
            // production host.
            value = "https://hh.prod.video-store.example/hh_node/hh?" + hubPath;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * One Recommendation is added per link, even for a link with none of the known keys. Malformed
     * JSON or a missing links array throws JSONException to the caller.
     */
    public List<Recommendation> parseRecommendations(String recommendationsData) throws JSONException {
        List<Recommendation> recommendations = new ArrayList<>();
        JSONObject linksJsonObj = new JSONObject(recommendationsData);
        JSONArray links = linksJsonObj.getJSONArray("links");

        for (int i = 0; i < links.length(); ++i) {
            Recommendation recommendation = new Recommendation();
            JSONObject linkObject = links.getJSONObject(i);
            if (linkObject.has("name")) {
                String title = linkObject.getString("name");
                recommendation.setTitle(title);
                DebugLog.debug("KamajiDataHandler", title);
            }

            if (linkObject.has("bucket")) {
                recommendation.setBucket(linkObject.getString("bucket"));
            }

            if (linkObject.has("url")) {
                recommendation.setUrl(linkObject.getString("url"));
            }

            if (linkObject.has("images")) {
                JSONArray imageArray = linkObject.getJSONArray("images");

                // Type "6" wins and stops the scan. A type "8" is kept only until a "6" appears,
                // and the last "8" wins. Types 8(a), 8(b) give b; 8(a), 6(c), 8(d) give c. An
                // image without a type key throws out of the method.
                for (int j=0; j<imageArray.length(); ++j) {
                    JSONObject image = imageArray.getJSONObject(j);
                    if (image.getString("type").equalsIgnoreCase("6")) {
                        DebugLog.debug("KamajiDataHandler", "Setting image url: " + image.getString("url"));
                        recommendation.setImageUrl(image.getString("url"));
                        break;
                    }
                    else if (image.getString("type").equalsIgnoreCase("8")) {
                        recommendation.setImageUrl(image.getString("url"));
                    }
                }
            }

            if (linkObject.has("id")) {
                recommendation.setId(linkObject.getString("id"));
            }

            if (linkObject.has("provider_name")) {
                recommendation.setSubtitle(linkObject.getString("provider_name"));
            }

            // This uses the same subtitle setter, so when both keys exist, release_year replaces
            // provider_name.
            if (linkObject.has("release_year")) {
                recommendation.setSubtitle(linkObject.getString("release_year"));
            }

            recommendations.add(recommendation);
        }

        return recommendations;
    }

    /**
     * Always returns a RecommendationQuery; on any failure its query is left unset.
     */
    public RecommendationQuery parseDescription(String data) {
        RecommendationQuery recommendationQuery = new RecommendationQuery();
        try {
            JSONObject jsonObject = new JSONObject(data);
            recommendationQuery.setQuery(jsonObject.getString("long_desc"));
            DebugLog.debug("KamajiDataHandler", "Long Description: " + recommendationQuery.getQuery());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return recommendationQuery;
    }

    /**
     * Returns the top-level "data" value as a string. org.json coerces other types, so an object
     * comes back as its JSON text.
     */
    public String parseDataField(String data){
        String value = null;

            try{
                JSONObject jsonObject = new JSONObject(data);
                value = jsonObject.getString("data");
            }catch(Exception e){
                e.printStackTrace();
            }

        return value;
    }
}
