/*
 * Downloads a post page and extracts what to download from it. parseData records the page URL and
 * ID, fetches the HTML through AQuery and hands it to parseHtml. parseHtml fills data from the
 * page's og meta tags and, when the embedded shared-data script lists child items, builds datas
 * and sets isMulti. A page with no shared-data script is base64-encoded and posted to a report
 * endpoint. Callers read data, datas and isMulti after parseData returns.
 */
package com.calreren.InsDown.util;

import android.util.Base64;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.Constants;
import com.calreren.InsDown.Model.InstaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetInstarData {
    /**
     * Read datas only when isMulti is true; it stays null until a non-empty children array is
     * found.
     */
    public boolean isMulti;
    public ArrayList<InstaData> datas;
    /**
     * Meta property names and the og:type value, compared exactly against each tag's attributes.
     */
    final String PROPERTY_TYPE 			        = "og:type";
    final String PROPERTY_CONTENT_VIDEO			= "video";
    final String PROPERTY_TYPE_IMAGE            = "og:image";
    final String PROPERTY_TYPE_VIDEO            = "og:video";

    InstaData data;


    public InstaData getData() {
        return data;
    }

    /**
     * Empty strings rather than null let callers test downloadURL.length() when no tag supplied a
     * URL.
     */
    public GetInstarData() {
        isMulti = false;
        data = new InstaData();
        data.isVideo = false;
        data.name = "";
        data.downloadURL = "";
        data.downloadID = "";
    }

    /**
     * Sends the page as UTF-8, base64 without line breaks, along with the requested URL; the
     * response is ignored and any exception, including one from a null page, is swallowed.
     */
    public void sendFailedHtml(final String html, final AQuery aq, final String requrl) {
        try {
            String url = "http://failreport.example/insta/instafailedsave2.php";
            String base64 = Base64.encodeToString( html.getBytes("UTF-8"), Base64.NO_WRAP );
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("parseurl", requrl);
            params.put("q", base64);
            aq.ajax( url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                }
            });

        } catch (Exception e) {

        }
    }

    public void parseData(String url, String downloadid, final AQuery aq) {
        try {
            data.origianl = url;
            data.downloadID = downloadid;
            AjaxCallback<String> cb = new AjaxCallback<String>() {

                @Override
                public void callback(String url, String html, AjaxStatus status) {
                    // Here url is the callback's parameter, the requested URL, which
                    // sendFailedHtml posts as parseurl.
                    boolean parseResult = parseHtml( html );
                    Log.d( "parseResult : " + parseResult );
                    if( !parseResult ) {
                        sendFailedHtml( html, aq, url );
                    }

                }
            };


            // The agent is set through a static call, so it is not scoped to this callback alone.
            AjaxCallback.setAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; ko; rv:1.9.2.8) Gecko/20100722 Firefox/3.6.8 IPMS/A640400A-14D460801A1-000000426571");
            cb.method(Constants.METHOD_GET);
            cb.url(url).type(String.class);
            // sync runs the request on the calling thread and invokes cb before returning, which
            // is why callers can read the results right after parseData.
            aq.sync(cb);
        } catch( Exception e ) {
            e.printStackTrace();
            Log.exception( e );
        }
    }



    public boolean parseHtml(String html) {
        boolean ret = false;
        try {
            Document doc = Jsoup.parse(html);
            // getUserName returns null when no script holds readable shared data, so data.name can
            // end up null.
            data.name = getUserName(doc);

            for(Element meta : doc.select("meta"))
            {
                // og:image and og:video both write downloadURL, so whichever of the two comes
                // later in the page wins; videothumbnail takes only the og:image value.
                if( PROPERTY_TYPE.equals( meta.attr("property")) )
                {
                    if( PROPERTY_CONTENT_VIDEO.equals( meta.attr( "content" ) ) )
                        data.isVideo = true;
                }
                else if( PROPERTY_TYPE_IMAGE.equals( meta.attr("property")) ) {
                    data.downloadURL = meta.attr( "content" );
                    data.videothumbnail = meta.attr( "content" );
                } else if( PROPERTY_TYPE_VIDEO.equals( meta.attr("property")) ) {
                    data.downloadURL = meta.attr( "content" );
                }

                Log.d(meta.toString());
            }
            String scriptCheck = "window._sharedData = ";
            Elements scriptElems = doc.getElementsByTag("script");
            for (Element elem : scriptElems) {
                for ( DataNode node : elem.dataNodes() ) {

                    // startsWith needs the prefix exactly, spacing included, whereas getUserName
                    // uses a looser contains check.
                    if( node.getWholeData().startsWith(scriptCheck) ) {
                        // ret becomes true as soon as the prefix matches, before any JSON is read,
                        // so a malformed or single-item payload still returns true while isMulti
                        // stays false.
                        ret = true;
                        JSONObject temp = new JSONObject( node.getWholeData().substring(scriptCheck.length())).getJSONObject( "entry_data" ).getJSONArray("PostPage").getJSONObject(0);
                        Log.f( temp.toString() );

                        // On a single-item post this chain throws JSONException at the missing
                        // children object, which lands in the catch below.
                        JSONArray edges = temp.getJSONObject( "graphql" ).getJSONObject( "shortcode_media" ).getJSONObject( "edge_sidecar_to_children" ).getJSONArray( "edges" );
                        if( edges != null && edges.length() > 0 ) {
                            isMulti = true;
                            datas = new ArrayList<InstaData>();
                            for( int i = 0; i < edges.length(); i++ ) {
                                InstaData item = new InstaData();
                                // Each child copies the page-level name and URL and takes its own
                                // id as downloadID; videos download video_url and keep display_url
                                // as thumbnail, images download display_url.
                                item.isVideo = edges.getJSONObject(i).getJSONObject( "node" ).getBoolean( "is_video");
                                item.name = data.name;
                                item.origianl = data.origianl;
                                item.downloadID = edges.getJSONObject(i).getJSONObject( "node" ).getString("id");
                                if( item.isVideo ) {
                                    item.videothumbnail = edges.getJSONObject(i).getJSONObject( "node" ).getString("display_url");
                                    item.downloadURL = edges.getJSONObject(i).getJSONObject( "node" ).getString( "video_url" );
                                } else {
                                    item.downloadURL = edges.getJSONObject(i).getJSONObject( "node" ).getString( "display_url" );
                                }

                                datas.add(item);
                            }
                        }

                        // This break leaves only the loop over this script's data nodes; later
                        // script elements are still scanned.
                        break;
                    }
                }

                Log.d("-------------------");
            }
        } catch( Exception e ) {
            // a child that can't be read leaves no multi-item result
            isMulti = false;
        }

        return ret;
    }

    /**
     * Scans every script for the shared-data marker, strips the prefix and walks to the post
     * owner's username; a script that fails to parse is logged and the scan moves on, and null
     * comes back when none succeeds.
     */
    public String getUserName( Document doc ) {
        Elements scripts = doc.getElementsByTag("script");
        for( int i = 0; i < scripts.size(); i++ )
        {
            String code = scripts.get(i).html().toString();
            try {
                if( code.contains("window._sharedData")) {
                    code = code.replaceFirst("window._sharedData = ", "");

                    return new JSONObject(code).
                            getJSONObject("entry_data").
                            getJSONArray("PostPage").
                            getJSONObject(0).
                            getJSONObject("graphql").
                            getJSONObject("shortcode_media").
                            getJSONObject("owner").
                            get("username").toString();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }
}
