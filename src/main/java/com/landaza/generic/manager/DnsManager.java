/*
 * Resolves service URLs by key, answering first from an in-memory map that is seeded with built-in
 * defaults and then refreshing that map from DNS TXT records. findUrlFromDns reports any cached
 * value at once, then starts a background TXT lookup on one fixed host. When the lookup finishes,
 * the records are parsed into a key-to-URL map. If that map holds the requested key, it replaces
 * the whole cache. The caller is notified only if the cache had not already answered.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {
    //
    // Static definitions
    //
    private static final int retryCount = 10;
    /**
     * Keys shared by the cache and by the first field of each parsed TXT record; a DNS record must
     * use the same spelling to override a default.
     */
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Static, so every instance shares it; updateCache swaps in a new map rather than merging, so
     * any key missing from the latest accepted map is lost.
     */
    private static Map<String, String> cache = new HashMap<>();

    //
    // Initialization and singleton
    //
    private static DnsManager instance = null;

    private DnsManager() {
    }

    /**
     * The defaults are loaded only when the singleton is first created, so later calls never reset
     * a cache that DNS has refreshed.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    //
    // Public DNS Methods
    //

    public void findUrlFromDns(final Context context, final String urlKey, GetUrlCallback callback) {
        // Boxed flag copied to a final local below so the anonymous callback can read it; the
        // callback fires at most once per call, from the cache or from DNS.
        Boolean completionCalled = false;
        // read from cache first
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        // Captured by value: the refresh callback sees whether the cache answered at call time,
        // not at completion time.
        final Boolean finalCompletionCalled = completionCalled;

        // Build a refresh DNS callback
        // Get the url from cache and return to callback if success
        // Error to callback if not
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> dnsResult) {
                // Update cache
                if (dnsResult.containsKey(urlKey) && !TextUtils.isEmpty(dnsResult.get(urlKey))) {

                    // The whole DNS map becomes the cache, which is accepted only when it holds a
                    // non-empty value for this particular key.
                    updateCache(dnsResult);
                    // Send url in callback only if no cache has been used for completion
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(dnsResult.get(urlKey));
                    }
                } else {
                    if (!finalCompletionCalled) {
                        // Distinguishes errors: -2 when online but the record lacks the key (or
                        // the lookup returned nothing), -1 when there is no connection.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "config.dns-directory.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        };

        // Create async task with refresh callback
        DnsSpotifyAsyncTask spotifyCall = new DnsSpotifyAsyncTask(refreshDnsCallback);

        // Send dns query request
        spotifyCall.execute(new Pair<>(context, "config.dns-directory.example"));
    }

    /*
    Default urls available before any DNS answer
     */
    private static void addDefaultUrlsToCache() {
        // Each put is guarded by an emptiness check, so only non-empty defaults enter the cache.
        Map<String, String> defaultCache = new HashMap<>();
        if (!TextUtils.isEmpty("http://www.member-portal.example/login_site.php#creation?webViewMode=1")) {
            defaultCache.put(ACCOUNT_CREATION_URL, "http://www.member-portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("http://www.member-portal.example/gestion/api/v1")) {
            defaultCache.put(SERVER_API_URL, "http://www.member-portal.example/gestion/api/v1");
        }

        if (!TextUtils.isEmpty("http://www.member-portal.example/")) {
            defaultCache.put(SERVER_URL, "http://www.member-portal.example/");
        }

        if (!TextUtils.isEmpty("http://www.member-portal.example/gestion/api/v1.1")) {
            defaultCache.put(SERVER_API_URL_ANONYMOUS, "http://www.member-portal.example/gestion/api/v1.1");
        }

        if (!TextUtils.isEmpty("http://www.member-portal.example/oublie_login.php?webViewMode=1")) {
            defaultCache.put(FORGET_PASSWORD_URL, "http://www.member-portal.example/oublie_login.php?webViewMode=1");
        }

        if (!TextUtils.isEmpty("http://www.member-portal.example/meyclub_autoconnect.php")) {
            defaultCache.put(MEY_CLUB_URL, "http://www.member-portal.example/meyclub_autoconnect.php");
        }

        if (!TextUtils.isEmpty("http://www.member-portal.example/page.php?id=-200")) {
            defaultCache.put(MY_ACCOUNT_URL, "http://www.member-portal.example/page.php?id=-200");
        }

        // Runs inside getInstance, before any lookup can replace the map.
        updateCache(defaultCache);
    }

    private static void updateCache(Map<String, String> newCache) {
        // Reference swap rather than a copy; later writes to the passed map would show through the
        // cache.
        cache = newCache;
    }


    //
    // Async Calls For DNS Query
    //
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        /**
         * onPostExecute invokes this callback, which AsyncTask runs on the main thread, so the
         * callback code may touch the UI.
         */
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... pairs) {
            // Only the first pair is read; any further pairs passed to execute are ignored.
            String dnsSite = pairs[0].second;
            if (dnsSite == null) {
                return new HashMap<>();
            }

            // lookupForTXT in DNS
            List<String> txtRecords = lookupForTXT(pairs[0].first, dnsSite, retryCount);
            // A null list means the host name was rejected; an empty map then reaches the
            // callback, which reports an error unless the cache already answered.
            if (txtRecords == null) {
                return new HashMap<>();
            }

            // Extract records to dns map
            Map<String, String> dnsResult = new HashMap<>();
            for (String txtRecord : txtRecords) {
                String sanitizedRecord = txtRecord.replace("\"", "");
                String[] container = sanitizedRecord.split("\\|");
                // String.split drops trailing empty strings, so a record made only of bars, such
                // as "|", yields a zero-length array and is skipped here.
                if (container.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + txtRecord);
                    continue;
                }

                if (container.length < 2) {
                    // A key without a bar gets an empty value, which findUrlFromDns treats the
                    // same as a missing key.
                    dnsResult.put(container[0], "");
                    continue;
                }

                dnsResult.put(container[0], container[1]);
            }

            return dnsResult;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        /**
         * Returns the list of TXT records, retrying while none are found
         *
         * @param context
         * @param hostname
         * @param retry
         * @return List<String>
         */
        private List<String> lookupForTXT(Context context, String hostname, int retry) {
            List<String> result;
            Log.i("DNS", "performLookup for " + hostname);

            // Names of three characters or fewer are rejected without retrying.
            if (hostname.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            result = new ArrayList<>();
            // A fresh cache per attempt, cleared afterwards, keeps one attempt's answer from being
            // reused by the next.
            Cache cache = new Cache();

            try {
                // Create a standard TXT lookup
                Lookup lookup = new Lookup(hostname, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                // try to resolve using TCP
                simpleResolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(simpleResolver);
                LookupExtKt.prepare(lookup, context);

                // Run the lookup
                Record[] records = lookup.run();
                if (records != null) {
                    //record found
                    Log.i("DNS", "Number of records found: " + records.length);

                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        result.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e1) {
                Log.i("DNS", "TextParseException: " + e1.toString());
            } catch (UnknownHostException e2) {
                Log.i("DNS", "Resolver not found: " + e2.toString());
            } catch (Exception e3) {
                Log.i("DNS", "UnknownException: " + e3.getMessage());
            }

            cache.clearCache();
            // Recursion with a decreasing count: starting from retryCount 10, attempts run at
            // counts 10 down to 0, so at most 11 queries are made before an empty list is
            // returned.
            if (result.isEmpty() && retry > 0) {
                return lookupForTXT(context, hostname, --retry);
            }
            return result;
        }

    }
}
