package com.pelvitec.Z7.service.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * Feeds from the engine's start: the relay grants a new relay account the feed service and sends
 * it its feed channel with the channel's entries; the engine's feed handler (content 282) writes
 * them into the feed provider.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsFromEngineTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    @After
    public void stop() {
        relay.stop();
        EngineClient.release();
    }

    @Test
    public void channelAndEntriesFromTheRelayReachTheFeedProvider() throws Exception {
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        ClientContext client = EngineProcess.start(app);
        EngineClient.account(app, client, relay);

        List<String> entries = new ArrayList<>();
        assertTrue("the relay's feed entries are in the provider", EngineProcess.await(EngineClient.clockMoves(() -> {
            entries.clear();
            try (Cursor c = app.getContentResolver().query(FeedItems.CONTENT_URI, new String[] {"title", "link", "isUnread"},
                    null, null, "title")) {
                while (c.moveToNext()) {
                    entries.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
                }
            }
            return entries.size() == 2;
        }), 10));
        assertEquals("[Outage http://127.0.0.1/news/outage 1, Release http://127.0.0.1/news/release 1]", entries.toString());
        try (Cursor c = app.getContentResolver().query(FeedChannels.CONTENT_URI,
                new String[] {"title", "feedLink", "link"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Acme News", c.getString(0));
            assertEquals("http://127.0.0.1/news/feed.xml", c.getString(1));
            assertEquals("http://127.0.0.1/news/", c.getString(2));
        }
    }
}
