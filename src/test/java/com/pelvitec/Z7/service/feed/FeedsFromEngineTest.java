package com.pelvitec.Z7.service.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import com.pelvitec.Z7.service.account.EmailProperties;
import com.pelvitec.Z7.service.account.FeedSyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.FeedItem;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.token.Result;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.util.Date;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Feeds from the engine's start: the feed store of an account of the running engine writes the
 * channel and the items that the relay's feed sync hands it into the feed provider.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsFromEngineTest extends WithEngine {

    @After
    public void releaseAccounts() {
        EngineClient.release();
    }

    @Test
    public void syncedChannelAndItemReachTheFeedProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientContext client = EngineProcess.start(app);
        Z7Account account = EngineClient.account(client, 282);
        FeedSyncDataStore feeds = (FeedSyncDataStore) account.getServices().getSyncStore((short) 282);

        EmailProperties channel = new EmailProperties();
        // A channel travels in the mail property slots: its title as the sender, its site as the
        // subject.
        channel.setFrom("Engine news");
        channel.setSubject("http://127.0.0.1/");
        channel.setFeedLink("http://127.0.0.1/feed.xml");
        SyncItem[] folder = new SyncItem[1];
        assertEquals(Result.OK, feeds.addFolder(null, channel, folder, new ChangeKeySerializer[1]));

        FeedItem item = new FeedItem();
        item.setTitle("Release");
        item.setLink("http://127.0.0.1/release");
        item.setDescription("out today");
        item.setDate(new Date(1800000000000L));
        item.setUnread(true);
        ItemKey[] added = new ItemKey[1];
        assertEquals(Result.OK, feeds.addItem(folder[0], new SyncItemData(item), added, new ChangeKeySerializer[1]));

        int channelId;
        try (Cursor c = app.getContentResolver().query(FeedChannels.CONTENT_URI,
                new String[] {"_id", "title", "feedLink", "link"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            channelId = c.getInt(0);
            assertEquals("Engine news", c.getString(1));
            assertEquals("http://127.0.0.1/feed.xml", c.getString(2));
            assertEquals("http://127.0.0.1/", c.getString(3));
        }
        try (Cursor c = app.getContentResolver().query(FeedItems.CONTENT_URI,
                new String[] {"channel_id", "title", "link", "pubDate", "isUnread"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(channelId, c.getInt(0));
            assertEquals("Release", c.getString(1));
            assertEquals("http://127.0.0.1/release", c.getString(2));
            assertEquals(1800000000000L, c.getLong(3));
            assertEquals(1, c.getInt(4));
        }
    }
}
