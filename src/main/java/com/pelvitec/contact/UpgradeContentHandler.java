/*
 * Handles the upgrade protocol over a FilterTransport. sendUpgradeCheck and requestPiece send
 * requests, and processSignal handles the answers. Feature 7 endpoint 2 carries the upgrade
 * response, which is recorded in UpgradePreferences and announced through the engine bridge.
 * Feature 254 carries package chunks, which are appended to the upgrade file. Tasks are looked up
 * in the TaskManager by the Integer tag and completed with a Result. UpgradePreferences is the
 * shared state: the response sets the active resource id, and each chunk updates the byte counts
 * that requestPiece uses as its next offset. Input and output streams are refused.
 */
package com.pelvitec.contact;

import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import android.os.Build;
import android.os.Bundle;

import com.pelvitec.Z7.common.FeatureFlags;
import com.pelvitec.Z7.common.UpgradeUtility;
import com.pelvitec.Z7.common.Z7Helper;
import com.pelvitec.Z7.service.settings.ServerConfig;
import com.pelvitec.Z7.service.settings.UpgradePreferences;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.PropertyStore;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.token.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;

public class UpgradeContentHandler implements StreamHandler {
    /**
     * Address that upgrade checks are sent to; requestPiece reuses its brand as the first argument
     * of its own address.
     */
    public final TransportAddress request;
    /**
     * Bytes asked for in each piece request.
     */
    private static final Integer CHUNK_SIZE = new Integer(32768);
    protected final FilterTransport transport;
    protected final PropertyStore sender;
    private final ConnectionContext connection;
    private ServerConfig serverConfig;
    private UpgradePreferences upgradeState;
    private TaskManager taskManager;

    public UpgradeContentHandler(ConnectionContext connection, int serviceId) {
        this.connection = connection;
        this.transport = connection.getTransport();
        taskManager = connection.getTaskManager();
        this.sender = connection.getTransportSettings();
        this.request = new TransportAddress(serviceId, 0x7, (byte) 0);
        serverConfig = connection.getServerConfig();
        upgradeState = connection.getUpgradePreferences();
    }

    @Override
    public Result processInput(Object tag, PacketHeader packetHeader, short featureId, short endpointId, InputStream inputStream) {
        Z7Logger.warning("SDUpgradeContentHandler", "Not handling data");
        return Result.TAG_1_3;
    }

    @Override
    public Result processOutput(Object tag, PacketHeader packetHeader, short featureId, short endpointId, InputStream inputStream) {
        Z7Logger.warning("SDUpgradeContentHandler", "Not handling requests");
        return Result.TAG_1_3;
    }

    @Override
    public Result processSignal(Object tag, PacketHeader packetHeader, short featureId, short endpointId, InputStream inputStream) {
        // The tag must be an Integer token, otherwise the cast throws ClassCastException; the task
        // may be null if no task has that token.
        int token = ((Integer) tag).intValue();
        SDTask task = taskManager.getTask(token);

        FeedEntry response;
        try {
            response = (FeedEntry) Serializer.deserialize(inputStream);
            // The ack is sent whether or not the body deserializes; a parse failure completes the
            // task with TAG_2_4.
            transport.sendAck(packetHeader.getDestinationAddress().getCode(), packetHeader.getSourceAddress(), tag);
        } catch (IOException ioe) {
            transport.sendAck(packetHeader.getDestinationAddress().getCode(), packetHeader.getSourceAddress(), tag);
            taskManager.complete(task, Result.TAG_2_4);
            return Result.TAG_2_4;
        }

        switch (featureId) {
            case (short) 7:
                Z7Logger.fine("SDUpgradeContentHandler", new StringBuilder().append("Received Upgrade response command ").append(endpointId).append(" with content:").append(response).toString());
                switch (endpointId) {
                    case (short) 2:
                        if (task != null) {
                            Z7Logger.fine("SDUpgradeContentHandler", new StringBuilder().append("Got task ").append(task).toString());
                            if (response != null) {
                                // Field 0 must be a Failure; only a SUCCESS code records the
                                // upgrade, and any other code completes the task with TAG_1_4
                                // while still returning NONE.
                                if (((Failure) response.getValue(0)).getCode().equals(ErrorCode.SUCCESS)) {
                                    List upgradesAvailable = response.getList(4);
                                    int type = response.getInt(3, -1);
                                    Z7Logger.fine("SDUpgradeContentHandler", new StringBuilder().append("Got a UPGRADE_RESPONSE: ").append(describeUpgradeType(type)).append(" (").append(type).append(")").toString());
                                    // The upgrade type is stored on the task under 10003;
                                    // describeUpgradeType turns it into a label for the log only.
                                    task.setIntValue(10003, type);
                                    UpgradeUtility.clearUpgradeState(upgradeState);
                                    // Earlier upgrade state and any partial package file are
                                    // cleared first, so chunks for this upgrade start from an
                                    // empty file.
                                    deleteUpgradeFile();
                                    if (upgradesAvailable != null) {
                                        // The first element of list 4 is unboxed as the resource
                                        // id, so a non-null list must be non-empty.
                                        long rid = (Long) upgradesAvailable.get(0);
                                        task.setValue(10009, new Integer(type));
                                        FeedEntry upgradeTo = response.getFeedEntry(1);
                                        // Four version integers become text: fields 2, 1, 0 and 57
                                        // give "2.1.0 [57]", and missing fields count as 0.
                                        String version = new StringBuilder().append(upgradeTo.getInt(0, 0)).append(".").append(upgradeTo.getInt(1, 0)).append(".").append(upgradeTo.getInt(2, 0)).append(" [").append(upgradeTo.getInt(3, 0)).append("]").toString();
                                        Z7Logger.info("SDUpgradeContentHandler", new StringBuilder().append("Upgrade to version ").append(version).append(" is available, resource id ").append(rid).toString());
                                        // Latest and active values are both set to the same
                                        // version, id and type.
                                        upgradeState.setLatestVersion(version);
                                        upgradeState.setActiveVersion(version);
                                        upgradeState.setLatestRid(rid);
                                        upgradeState.setActiveRid(rid);
                                        upgradeState.setLatestType(type);
                                        upgradeState.setActiveType(type);
                                    }
                                    // The upgrade-available callback is sent even when field 4 is
                                    // absent, carrying the type as read (−1 when missing).
                                    Bundle availableUpgrade = connection.getEngineBridge().buildBundle(CallbackType.Z7_CALLBACK_UPGRADE_AVAILABLE.getId(), 0);
                                    availableUpgrade.putInt("upgrade_type", type);
                                    connection.getEngineBridge().sendBundle(availableUpgrade, 0);
                                    taskManager.complete(task, Result.NONE);
                                    return Result.NONE;
                                }
                                Z7Logger.warning("SDUpgradeContentHandler", "Upgrade response has error - calling done with Z7_E_FAIL");
                                taskManager.complete(task, Result.TAG_1_4);
                                return Result.NONE;
                            }
                            Z7Logger.warning("SDUpgradeContentHandler", "Upgrade response is null - calling done with Z7_E_FAIL");
                            taskManager.complete(task, Result.TAG_1_4);
                        } else {
                            // Without a task nothing is completed and NONE is returned.
                            Z7Logger.fine("SDUpgradeContentHandler", new StringBuilder().append("Task NULL for token:").append(tag).toString());
                        }
                        return Result.NONE;
                    default:
                        // Other feature-7 endpoints are refused with TAG_1_3.
                        return Result.TAG_1_3;
                }
            case (short) 254:
                token = ((Integer) tag).intValue();
                SDTask chunkTask = taskManager.getTask(token);
                // Endpoint 5 is a data chunk and endpoint 6 a failure report; other endpoints, or
                // a missing task, fall through to NONE without completing anything.
                if (chunkTask != null && endpointId == 5) {
                    int totalSize = response.getInt(5, -1);
                    // A missing or negative size, the default -1, becomes 0, which then fails the
                    // check below and completes the task with TAG_1_8.
                    if (totalSize <= 0) {
                        totalSize = 0;
                    }

                    byte[] packet = response.getBytes(9);
                    if (totalSize > 0 && packet != null) {
                        RandomAccessFile pieceData = null;
                        try {
                            boolean[] stored = new boolean[1];
                            // resolveUpgradeFile sets stored[0]. When it is true, the chunk goes
                            // through openApkOutput. Otherwise it is appended to the resolved
                            // file, whose parent directories are created if needed.
                            File upgradeFile = Z7Helper.resolveUpgradeFile(connection.getContext(), stored);
                            int fileLen;
                            if (stored[0]) {
                                FileOutputStream out = openApkOutput();
                                if (out == null) {
                                    throw new IOException("Unable to open upgrade package output");
                                }
                                try {
                                    out.write(packet);
                                } finally {
                                    out.close();
                                }
                                // The running total is the length of the resolved file, read after
                                // the write.
                                fileLen = (int) upgradeFile.length();
                            } else {
                                if (!upgradeFile.exists()) {
                                    upgradeFile.getParentFile().mkdirs();
                                    upgradeFile.createNewFile();
                                }
                                pieceData = new RandomAccessFile(upgradeFile, "rw");
                                // Seeking to the current length makes each chunk an append.
                                pieceData.seek(pieceData.length());
                                pieceData.write(packet);
                                fileLen = (int) pieceData.length();
                                pieceData.close();
                            }
                            // Cleared after the close, so the catch block closes only a file left
                            // open by a failure.
                            pieceData = null;
                            Z7Logger.info("SDUpgradeContentHandler", new StringBuilder().append("Wrote ").append(packet.length).append(" bytes for upgrade package, total bytes ").append(fileLen).toString());
                            // Downloaded bytes become the next requestPiece offset: two 32768-byte
                            // chunks leave it at 65536.
                            upgradeState.setActiveDownloadedBytes(fileLen);
                            upgradeState.setActiveSize(totalSize);
                            taskManager.complete(chunkTask, Result.NONE);
                        } catch (IOException ioe2) {
                            Z7Logger.severe("SDUpgradeContentHandler", "Failed to write data to file: ", ioe2);
                            if (pieceData != null) {
                                try {
                                    pieceData.close();
                                } catch (IOException t) {
                                }
                            }
                            // Any write or open failure completes the chunk task with TAG_8_1.
                            taskManager.complete(chunkTask, Result.TAG_8_1);
                        }
                    } else {
                        Z7Logger.severe("SDUpgradeContentHandler", "Did not receive valid total size or data in upgrade data chunk response (" + totalSize + ")");
                        taskManager.complete(chunkTask, Result.TAG_1_8);
                    }
                } else if (chunkTask != null && endpointId == 6) {
                    Failure failure = response.getFailure(4);
                    Z7Logger.severe("SDUpgradeContentHandler", "Downloading upgrade data chunk failed: " + failure);
                    // The Failure in field 4 is turned into the task's Result.
                    taskManager.complete(chunkTask, failure.toResult());
                }
                // Feature 254 always answers NONE, even when no task was found.
                return Result.NONE;
            default:
                break;
        }
        return Result.TAG_1_3;
    }

    /**
     * Registers this handler for feature 254 at the upgrade address, then asks for the next piece
     * from the active resource, starting at the downloaded byte count. If that count has reached
     * the active size, the file is deleted and the download restarts at 0. For example, 100000 of
     * 100000 bytes restarts, and so does a fresh state of 0 of 0.
     */
    public Result requestPiece(Integer tag, ResponseListener listener) {
        TransportAddress address = new TransportAddress(this.request.getBrand(), 7, (byte) 0);
        this.transport.setContentHandler((byte) 0, address, (short) 254, this);
        Long resourceIdentifier = upgradeState.getActiveRid();
        int downloaded = upgradeState.getActiveDownloadedBytes();
        if (downloaded >= upgradeState.getActiveSize()) {
            deleteUpgradeFile();
            downloaded = 0;
        }

        FeedEntry request = new FeedEntry();
        request.put(1, Short.valueOf((short) 6));
        request.put(2, resourceIdentifier);
        request.put(6, Integer.valueOf(downloaded));
        request.put(7, CHUNK_SIZE);
        Z7Logger.info("SDUpgradeContentHandler", new StringBuilder().append("Upgrade piece request: ").append(request).toString());
        // Sent as command 4 on feature 254; the transport's Result is returned to the caller.
        return this.transport.sendAsync((byte) 0, address, (short) 254, (short) 4, request, listener, tag);
    }

    /**
     * A FileNotFoundException from getUpgradeFile is ignored, and so is the delete result.
     */
    private void deleteUpgradeFile() {
        try {
            File file = Z7Helper.getUpgradeFile(connection.getContext());
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (FileNotFoundException fnf) {
        }
    }

    /**
     * The mode includes Context.MODE_APPEND (32768), so each write adds to the end of "Z7.apk"; it
     * returns null on IOException, which the caller turns into an IOException.
     */
    private final FileOutputStream openApkOutput() {
        FileOutputStream out = null;
        try {
            out = connection.getContext().openFileOutput("Z7.apk", 32769);
        } catch (IOException fnf) {
            Z7Logger.severe("SDUpgradeContentHandler", "Unexpected IO exception from openFileOutput", fnf);
        }
        return out;
    }

    /**
     * Describes the primary and secondary components with their FeatureFlags values, then adds the
     * platform, brand id, locale and optimize flag. The local request shadows the field, so
     * this.request is the destination; it is sent as command 1 on feature 7.
     */
    public void sendUpgradeCheck(Object tag, boolean optimize, ResponseListener responseListener) {
        FeedEntry primary = new FeedEntry();
        primary.put(0, Integer.valueOf(FeatureFlags.SERVICE_ID_PRIMARY));
        primary.put(1, Integer.valueOf(FeatureFlags.PORT_PRIMARY));
        primary.put(2, Integer.valueOf(FeatureFlags.CODE_PRIMARY));
        primary.put(3, Integer.valueOf(FeatureFlags.VERSION_PRIMARY));
        FeedEntry secondary = new FeedEntry();
        secondary.put(0, Integer.valueOf(FeatureFlags.SERVICE_ID_SECONDARY));
        secondary.put(1, Integer.valueOf(FeatureFlags.PORT_SECONDARY));
        secondary.put(2, Integer.valueOf(FeatureFlags.CODE_SECONDARY));
        secondary.put(3, Integer.valueOf(FeatureFlags.VERSION_SECONDARY));
        FeedEntry request = new FeedEntry();
        request.put(1, primary);
        request.put(2, secondary);
        request.put(3, platformName());
        request.put(4, serverConfig.getBrandId());
        request.put(5, currentLocale());
        request.put(6, Boolean.valueOf(optimize));
        Z7Logger.info("SDUpgradeContentHandler", new StringBuilder().append("Sending upgrade check: ").append(request).toString());
        this.transport.sendAsync((byte) 0, this.request, (short) 7, (short) 1, request, responseListener, tag);
    }

    /**
     * Language, plus an underscore and the country when there is one: English in the US gives
     * "en_US", and no country gives "en".
     */
    private static String currentLocale() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(locale.getLanguage());
        if (country.length() != 0) {
            stringBuilder.append('_').append(country);
        }
        return stringBuilder.toString();
    }

    /**
     * Only for log text; unlisted values give "UNKNOWN".
     */
    private static String describeUpgradeType(int type) {
        String str;
        switch (type) {
            case -1:
                str = "NONE";
                break;
            case 0:
                str = "FORCED";
                break;
            case 1:
                str = "OPTIONAL";
                break;
            case 2:
                str = "SILENT";
                break;
            default:
                str = "UNKNOWN";
                break;
        }
        return str;
    }

    private String platformName() {
        // SDK levels below 5 report "android"; all later ones report "android2x".
        if (Build.VERSION.SDK_INT < 5) {
            return "android";
        }
        return "android2x";
    }
}
