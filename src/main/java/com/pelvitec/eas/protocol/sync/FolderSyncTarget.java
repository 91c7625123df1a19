/*
 * Sends a FolderSync request through the task's HTTP post and turns the reply into a typed sync
 * response. The request body is built by getFolderSyncRequest and holds only the request's sync
 * key. The reply stream is parsed by FolderSyncProvider against the same request. The response
 * entity, when present, is consumed on every exit, including failures.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasInputEntity;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.entity.EasSyncKeyContainer;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.eas.task.EASTask;

import java.io.IOException;

public class FolderSyncTarget implements ISyncTarget<Folder>
{
    private static final String TAG = "FolderSyncTarget";
    private EASTask mTask;

    public FolderSyncTarget(EASTask task)
    {
        mTask = task;
    }

    public EasSyncResponse<Folder> performSync(EasSyncRequest<Folder> request) throws EasException
    {
        mTask.log().d(TAG, "sending folder sync request");
        // The body is serialized before the post, so a serializer failure raises EasException
        // before any network call is made.
        final EasResponse resp = mTask.sendHttpClientPost("FolderSync", getFolderSyncRequest(request));
        mTask.log().v(TAG, "response: " + resp);
        try
        {
            // This check sits inside the try, so a bad status still reaches the finally block and
            // the entity is released.
            mTask.checkEasHttpResponseCode(resp.getCode());
            return new FolderSyncProvider(resp.getEntity().getInputStream()).sync(request);
        }
        catch (IOException ex)
        {
            // Only IOException is rewrapped here; EasException from the status check or the parser
            // propagates unchanged.
            throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, ex);
        }
        finally
        {
            final EasInputEntity entity = resp.getEntity();
            if (entity != null)
            {
                entity.consumeContent();
            }
        }
    }

    private byte[] getFolderSyncRequest(EasSyncRequest<Folder> request) throws EasException
    {
        final String syncKey;
        try
        {
            syncKey = EasSyncKeyContainer.getSafeSyncKey(request);
            CaptureBuffer s = new CaptureBuffer();
            // Two nested elements wrap the sync key text; each start is closed by its own end
            // before done finishes the buffer.
            s.start(470).start(466).text(syncKey).end().end().done();
            return s.toByteArray();
        }
        catch (IOException ex)
        {
            throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, ex);
        }
    }

}
