/*
 * Robolectric tests of DnsManager's url lookup. They check a default answered at once and then
 * replaced after a refresh, and keys answered only by the DNS directory. They also check error
 * codes for a missing or empty url and for no connection, and resolution through the active
 * network's DNS server. Before each test, pending lookups are drained and the static singleton is
 * cleared. The find helper turns either callback into one comparable string by polling the main
 * looper.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Runs against the stand-in DNS directory of stubs/dns-directory. */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private static final String PORTAL = "http://www.member-portal.example";
    /**
     * Error strings read code, space, message; %s takes the url key.
     */
    private static final String MISSING = "-2 No url for %s in the DNS directory config.dns-directory.example";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startFromDefaults() throws InterruptedException {
        // the cache is static: let earlier lookups end, then start again from the built-in defaults
        waitForDnsAnswers();
        // The reflected field name must match DnsManager's static field, or setStaticField fails.
        ReflectionHelpers.setStaticField(DnsManager.class, "instance", null);
    }

    @Test
    public void defaultUrlAtOnceThenTheDirectorysOnceRefreshed() throws InterruptedException {
        // The first answer is the default v1 url; once the queued lookups finish, the same key is
        // expected to give v2.
        assertEquals(PORTAL + "/gestion/api/v1", find(DnsManager.SERVER_API_URL));
        waitForDnsAnswers();
        assertEquals(PORTAL + "/gestion/api/v2", find(DnsManager.SERVER_API_URL));
    }

    @Test
    public void keyWithoutDefaultIsAnsweredFromTheDirectory() throws InterruptedException {
        // This key has no default, so find waits for the directory's answer.
        assertEquals(PORTAL + "/news.php", find("newsUrl"));
    }

    @Test
    public void missingOrEmptyUrlEndsInError() throws InterruptedException {
        assertEquals(String.format(MISSING, "unknownUrl"), find("unknownUrl"));
        // helpUrl fails even before any refresh.
        assertEquals(String.format(MISSING, "helpUrl"), find("helpUrl"));
        find("newsUrl"); // a refresh stores the directory's empty url in the cache
        assertEquals(String.format(MISSING, "helpUrl"), find("helpUrl"));
        // With no active network info, the expected error becomes code -1 instead of the
        // missing-url -2.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("-1 No internet connection. Check your network and try again.", find("unknownUrl"));
    }

    @Test
    public void lookupAsksTheDnsServerOfTheActiveNetwork() throws Exception {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        LinkProperties linkProperties = new LinkProperties();
        // This address becomes the active network's only DNS server. A missing-url error for
        // newsUrl, which the directory otherwise answers, shows the lookup asked that server.
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.9"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        assertEquals(String.format(MISSING, "newsUrl"), find("newsUrl"));
    }

    /** The url found, or the error's code and message, waiting for the DNS answer where the cache has none. */
    private String find(String urlKey) throws InterruptedException {
        // A one-element array lets the anonymous callback write the result.
        final String[] answer = new String[1];
        DnsManager.getInstance().findUrlFromDns(context, urlKey, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answer[0] = url;
            }

            @Override
            public void onError(String message, int code) {
                // Formats the error as code then message, the shape of MISSING.
                answer[0] = code + " " + message;
            }
        });
        // Polls up to 300 times at 100 ms, about 30 seconds, idling the main looper each pass so
        // posted callbacks run; a null return means no answer came in time.
        for (int i = 0; answer[0] == null && i < 300; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    /** DnsManager's lookups run one after another: once this one has run, their answers wait on the main looper. */
    private static void waitForDnsAnswers() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A task on SERIAL_EXECUTOR runs only after all tasks queued before it, so the countdown
        // marks that earlier lookups are done.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails the test if that takes over 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
