/*
 * Sends an ActiveSync Ping and returns the parsed server reply. If neither the heartbeat nor the
 * folder list has to be sent, the request goes out with no body. Otherwise a WBXML body is built
 * in memory from the heartbeat and the folders. The supplied lock is released just before the
 * blocking POST. The HTTP timeout is the heartbeat plus 30 seconds. The response code is checked,
 * the body goes to PingParser, and the response content is consumed on every exit path.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasInputEntity;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.network.impl.android.apache.ILock;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.eas.protocol.ping.PingParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class PingTask extends EASTask {

    private static final String TAG = "PingTask";
    /**
     * A null array means no folder list is written into the request.
     */
    private Folder[] mFolderArray;
    /**
     * In seconds; it is sent to the server and also sets the HTTP timeout.
     */
    private int mPingHeartbeat;
    private boolean mHeartbeatUpdated;
    private ILock mLock;

    public PingTask() {
    }

    /**
     * @param seconds          heartbeat interval in seconds
     * @param heartbeatUpdated whether the heartbeat interval is sent with the request
     * @param lock             released right before the request is sent
     */
    public PingTask(int seconds, boolean heartbeatUpdated, ILock lock) {
        mPingHeartbeat = seconds;
        mHeartbeatUpdated = heartbeatUpdated;
        mLock = lock;
    }

    public PingTask(Folder[] folderArray, int seconds, boolean heartbeatUpdated, ILock lock) {
        mFolderArray = folderArray;
        mPingHeartbeat = seconds;
        mHeartbeatUpdated = heartbeatUpdated;
        mLock = lock;
    }

    public void setFolderList(Folder[] folderArray) {
        mFolderArray = folderArray;
    }

    public void setPingHeartbeat(int mPingHeartbeat) {
        this.mPingHeartbeat = mPingHeartbeat;
    }

    public void setHeartbeatUpdated(boolean updated) {
        mHeartbeatUpdated = updated;
    }

    @Override
    public Object execute() throws EasException {
        log().d(TAG, "+++++++++++++ sending ping request. mPingHeartbeat = " + mPingHeartbeat + " seconds");

        EasResponse resp;
        // Nothing changed since the last ping: send an empty request so the server reuses its cached one
        if (!mHeartbeatUpdated && mFolderArray == null) {
            log().d(TAG, "sending cached request");
            // The release comes before the POST, so the lock is not held while the call blocks for
            // up to the timeout.
            mLock.release();
            // The timeout is (heartbeat + 30) seconds in milliseconds: a 480 s heartbeat gives 510
            // × 1000 = 510000 ms, so the wait runs 30 s past the heartbeat.
            resp = sendHttpClientPost("Ping", (mPingHeartbeat + 30) * (int) SECOND_IN_MILLIS);
        } else {
            // The body nests an outer element, an optional heartbeat element, and an optional
            // folder container with one child per folder holding its server id and collection
            // class.
            CaptureBuffer s = new CaptureBuffer();
            try {
                s.start(837);

                if (mHeartbeatUpdated) {
                    s.data(840, Integer.toString(mPingHeartbeat));
                }

                if (mFolderArray != null) {
                    s.start(841);
                    for (Folder folder : mFolderArray) {
                        // Appending "" turns the server id into a String for the data call.
                        s.start(842).data(843, folder.getServerId() + "").data(844,
                                folder.getCollectionClass()).end();
                    }
                    s.end();
                }

                // Closes the outer element and finishes the document; toByteArray is read only
                // after this.
                s.end().done();
            } catch (final IOException e) {
                throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, e);
            }
            // Reached only after the body has been built without error.
            mLock.release();
            // PING op is released now
            resp = sendHttpClientPost("Ping", s.toByteArray(), (mPingHeartbeat + 30) * (int) SECOND_IN_MILLIS);
        }

        log().d(TAG, "+++++++++++++ ping response received");
        try {
            // A bad HTTP code throws here, before the body is read, and the finally block still
            // consumes the entity.
            checkEasHttpResponseCode(resp.getCode());
            final InputStream is = resp.getEntity().getInputStream();

            if (is == null) {
                throw new EasException(EasException.CODE_RESPONSE_INPUT_STREAM_IS_NULL, "Response InputStream is null");
            }

            final PingParser parser = new PingParser();
            try {
                // The parser's result becomes this task's return value.
                return parser.parse(is);
            } catch (final IOException e) {
                throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
            }

        } finally {
            // Runs on success and on every exception after the response arrives, so the content is
            // consumed whether parsing succeeds or fails.
            final EasInputEntity entity = resp.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Equals 1000; as a static final it is set when the class initializes, so its position after
     * execute does not matter.
     */
    private static final long SECOND_IN_MILLIS = TimeUnit.SECONDS.toMillis(1);

}
