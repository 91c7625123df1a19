/*
 * Receives transfer packets, decodes each body into a FeedEntry and routes it by content id
 * (parameter 1) to a DownloadRequester in handlers. Output packets carry requests and go to
 * requestDownload; signal packets carry responses and go to requestTask. Each failure path sends a
 * simple negative reply to the source address.
 */
package com.pelvitec.transfer;

import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import app.logging.TagLogger;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.StreamHandler;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TransferDispatcher implements StreamHandler {
	protected final TagLogger log = TagLogger.forClass(getClass());

	protected PacketSender sender = null;
	protected byte channel = (byte) 0;
	/**
	 * Keyed by Short content id; the values are cast to DownloadRequester when a message is
	 * routed.
	 */
	protected Map handlers = null;

	public TransferDispatcher(PacketSender sender, byte channel) {
		this.sender = sender;
		this.handlers = new HashMap();
		this.channel = channel;
	}

	@Override
	public Result processInput(Object context, PacketHeader header,
			short commandId, short flags, InputStream stream) {
		// Input packets are never processed: each one gets a negative reply and UNSUPPORTED.
		sender.sendSimple(channel, header.getSourceAddress(), 
				context, false, (byte) -1);
		return Result.UNSUPPORTED;
	}

	@Override
	public Result processOutput(Object context, PacketHeader header,
			short commandId, short flags, InputStream stream) {
		FeedEntry p;
		try {
			p = (FeedEntry) Serializer.deserialize(stream);
		} catch (Exception e) {
			log.severe("Failed to deserialize request parameters, ",e);
			sender.sendSimple(channel, header.getSourceAddress(), 
					context, false, (byte) -1);
			return Result.BAD_PARAMETERS;
		}

		// 0 is the default when key 1 is absent, so content id 0 is treated as missing.
		short contentId = p.getShort(1, (short) 0);
		if (contentId == 0) {
			log.severe("Failed to get content id from the data transfer request");
			sender.sendSimple(channel, header.getSourceAddress(), 
					context, false, (byte) -1);
			return Result.BAD_PARAMETERS;
		}

		Result err;
		DownloadRequester handler = (DownloadRequester) handlers
				.get(new Short(contentId));
		if (handler == null) {
			log.severe("Failed to get data transfer handler for content id "
					+ contentId);
			sender.sendSimple(channel, header.getSourceAddress(), 
					context, false, (byte) -1);
			return Result.UNSUPPORTED;
		}

		// flags is passed as the handler's command id, and the destination address code as its
		// channel.
		err = handler.requestDownload(header.getSourceAddress(), 
				header.getDestinationAddress().getCode(), context, flags, p);

		// A handler error also gets a negative reply here, on top of any failure response the
		// handler itself sent.
		if (Result.isError(err)) {
			sender.sendSimple(channel, header.getSourceAddress(), 
					context, false, (byte) -1);
		}

		return err;
	}

	@Override
	public Result processSignal(Object context, PacketHeader header,
			short commandId, short flags, InputStream stream) {
		FeedEntry p;
		try {
			p = (FeedEntry) Serializer.deserialize(stream);
		} catch (Exception e) {
			log.severe("Failed to deserialize response parameters, ",e);
			sender.sendSimple(channel, header.getSourceAddress(), 
					context, false, (byte) -1);
			return Result.BAD_PARAMETERS;
		}

		short contentId = p.getShort(1, (short) 0);
		if (contentId == 0) {
			log.severe("Failed to get content id from the data transfer response");
			sender.sendSimple(channel, header.getSourceAddress(), 
					context, false, (byte) -1);
			return Result.BAD_PARAMETERS;
		}

		Result err;
		DownloadRequester handler = (DownloadRequester) handlers
				.get(new Short(contentId));
		if (handler == null) {
			log.severe("Failed to get data transfer handler for content id "
					+ contentId);
			sender.sendSimple(channel, header.getSourceAddress(), 
					context, false, (byte) -1);
			return Result.UNSUPPORTED;
		}

		// Unlike processOutput, a handler error here sends no negative reply; only the Result is
		// returned.
		err = handler.requestTask(context, flags, p);
		return err;
	}
}
