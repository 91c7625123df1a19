/*
 * Streams report entries into a ReportMarshaller packet, sends it over a Z7 transport and reports
 * the server's verdict to registered listeners. A transfer calls start to open the packet on an
 * output stream, addEntry for each entry and finish to close the packet, while executeTransfer
 * hands the send to the transport with this object as delivery observer. Consecutive entries of
 * the same type share one marshaller block, tracked by mCurrentBlockType and mBlockPending. The
 * outcome arrives later, either as a delivery failure or timeout or as a command 2 response
 * decoded into a ReportDumpResponse.
 */
package com.pelvitec.asimov.reporting.protocol;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.asimov.reporting.ReportEntryTypeMapper;
import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.asimov.reporting.holder.ReportEntryHolder;
import com.pelvitec.crcs.ReportDumpResponse;
import com.pelvitec.report.ReportMarshaller;
import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SevenTPReportProtocol implements IReportProtocol,
        Z7TransportDeliveryObserver, Z7TransportContentHandler {

  /**
   * Records committed to the current packet; cleared by executeTransfer and resetState.
   */
  private int mRecords = 0;

  /**
   * Buffer size in bytes passed to startPacket: 8 * 1024 = 8192.
   */
  private static final int MAX_BUFFER = 8 * 1024;

  public static final String TAG = "SevenTPReportProtocol";

  /**
   * Starts at 0 and is not cleared by resetState; mBlockPending alone decides whether a new block
   * must be started.
   */
  private byte mCurrentBlockType;

  private boolean mBlockPending;

  //marshaller to package to send
  private ReportMarshaller mMarshaller;

  private Set<IProtocolListener> mProtocolListeners;

  // kind of implementation that is used
  private Z7TransportMultiplexer mTransport;

  private byte mAccountId;

  // address of transport service for different accounts
  private Z7TransportAddress mServiceAddress;

  public SevenTPReportProtocol(Z7TransportMultiplexer transport, int nocID) {
    this(transport, nocID, (byte) 0);
  }

  public SevenTPReportProtocol(Z7TransportMultiplexer transport, int nocID, byte accountId) {
    mProtocolListeners = new HashSet<IProtocolListener>();
    mTransport = transport;
    mAccountId = accountId;
    // Registers this object for incoming content 289 on the account, the same content id
    // executeTransfer sends with.
    mTransport.setContentHandler(mAccountId, (short) 289, this);
    mServiceAddress = new Z7TransportAddress(nocID, 7, accountId);
  }

  @Override
  public boolean finish() {
    try {
      mMarshaller.endPacket();
    } catch (IOException e) {
      Z7Logger.e(TAG,
              "End packet failed or failed to send over socket.");
      return false;
    }
    Z7Logger.d(TAG, "Transmission completed.");
    // State is reset only on success; after a failed endPacket the marshaller stays until
    // resetState is called.
    resetState();
    return true;
  }

  @Override
  public boolean addEntry(ReportEntry entry) {
    try {
      if (entry != null) {
        final byte entryType = entry.getEntryType();
        // A change of entry type closes the open block, so the next record starts a block with the
        // new holder's headers and includes.
        if (mCurrentBlockType != entryType) {
          endMarshallerBlock();
        }
        final ReportEntryHolder holder = ReportEntryTypeMapper.getHolder(entryType);
        if (!mBlockPending) {
          if (mMarshaller.startBlock(holder.getTransactionName(), (byte) 1, holder.getHeaders(), holder.getIncludes())) {
            mBlockPending = true;
            mCurrentBlockType = entryType;
            Z7Logger.d(TAG, "Started block with type " + entryType);
          }
        }
        // If start was not called, mMarshaller is null and the resulting exception is caught, so
        // the call returns false.
        if (holder.writeRecord(entry, mMarshaller).commit()) {
          mRecords++;
          return true;
        }
      }
      // A null entry or a failed commit both end the open block and return false.
      Z7Logger.d(TAG, "Don't have entries in storage or buffer is full. Records in package = " + mRecords);
      endMarshallerBlock();
    } catch (Exception e) {
      Z7Logger.e(TAG, "Record add or start block failed.");
    }
    return false;
  }

  private void endMarshallerBlock() throws IOException {
    if (mBlockPending) {
      mMarshaller.endBlock();
      Z7Logger.d(TAG, "Block ended with type " + mCurrentBlockType);
      mBlockPending = false;
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean executeTransfer(Map<String, Object> params) {
    // new package is going to be sent
    mRecords = 0;
    // The send needs both a "token" and a "writer" entry; without a token nothing is sent and
    // false is returned.
    Object token = params != null ? params.get("token") : null;
    if (token != null) {
      AbstractZ7TransportMultiplexer.DataWriter writer = (AbstractZ7TransportMultiplexer.DataWriter) params.get("writer");
			// True only means the transport accepted the send; the report outcome arrives later
			// through the observer and content handler callbacks.
			Z7Result res =  mTransport.sendData(mAccountId, mServiceAddress, (short) 289, 
					(short) 1, writer, this, token);
      if (res == Z7Result.Z7_OK) {
        Z7Logger.d(TAG, "Execution success");
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean start(OutputStream os) {
    // Transmission is going to be started
    mMarshaller = new ReportMarshaller();
    // if buffer is too small, the method returns false;
    try {
      // On failure or exception the marshaller is discarded, so addEntry returns false until start
      // succeeds again.
      if (!mMarshaller.startPacket(System.currentTimeMillis(), os, MAX_BUFFER)) {
        Z7Logger.d(TAG, "Ops, buffer is too small");
        resetMarshaller();
        return false;
      }
    } catch (IOException e) {
      Z7Logger.e(TAG, "Start packet in marshaller failed. Reset.");
      resetMarshaller();
      return false;
    }
    Z7Logger.d(TAG, "Start successful.");
    return true;
  }

  @Override
  public void resetState() {
    resetMarshaller();
    mRecords = 0;
    mBlockPending = false;
  }

  private void resetMarshaller() {
    if (mMarshaller != null) {
      mMarshaller.reset();
      mMarshaller = null;
    }
  }

  @Override
  public void sendFailed(Z7TransportAddress source, Object token, byte reasonCode) {
    // Failure and timeout notify listeners with a null response, so listeners must accept null.
    Z7Logger.e(TAG, "failed to Send :(");
    notifyFailed(null);
  }

  @Override
  public void sendSucceeded(Z7TransportAddress source, Object token) {
    // Delivery alone notifies no listener; success is reported only from a command 2 response.
    Z7Logger.d(TAG, "send Successed");
  }

  @Override
  public void sendTimedOut(Z7TransportAddress source, Object token) {
    Z7Logger.d(TAG, "send TimeOut");
    notifyFailed(null);
  }

  @Override
  public Z7Result dataReceived(Object token,
		  Z7TransportPacketHeader header,
		  short contentId,
		  short commandId,
		  InputStream contentStream) {
	  // Only responses are handled; unsolicited data and requests are rejected.
	  return Z7Result.Z7_E_UNSUPPORTED;
  }

  @Override
  public Z7Result requestReceived(Object token, Z7TransportPacketHeader header,
		  						  short contentId,
		  						  short commandId,
		  						  InputStream contentStream) {
	  return Z7Result.Z7_E_UNSUPPORTED;
  }

  @Override
  public Z7Result responseReceived(Object token, Z7TransportPacketHeader header,
		  						   short contentId,
		  						   short commandId,
		  						   InputStream contentStream) {
	Z7Result result = Z7Result.Z7_OK;

    switch (commandId) {
    case 2:
      try {
        handleResponse(new ReportDumpResponse((IntArrayMap) Marshaller.decode(contentStream)));
      } catch (Exception e) {
        Z7Logger.e(TAG, "Handling response error." + e.getMessage());
        // A decode or cast failure returns a deserialize failure and notifies no listener.
        result = Z7Result.Z7_E_DESERIALIZE_FAILURE;
      }
      break;
    default:
      result = Z7Result.Z7_E_UNSUPPORTED;
      break;
    }
    return result;
  }

  private void handleResponse(ReportDumpResponse resp) {
    if (resp.isSuccess()) {
      notifySuccess(resp);
    } else {
      notifyFailed(resp);
    }
  }

  @Override
  public void addListener(IProtocolListener listener) {
    // Kept in a HashSet, so a listener added twice is notified once and notification order is
    // unspecified.
    if (listener != null) {
      mProtocolListeners.add(listener);
    }
  }

  private void notifyFailed(ReportDumpResponse resp) {
    for (IProtocolListener listener : mProtocolListeners) {
      listener.finishNotSuccess(resp);
    }
  }

  private void notifySuccess(ReportDumpResponse resp) {
    for (IProtocolListener listener : mProtocolListeners) {
      listener.finishSuccess(resp);
    }
  }
}
