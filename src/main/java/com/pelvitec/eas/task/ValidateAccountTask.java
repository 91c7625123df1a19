/*
 * Checks an account by sending an HTTP OPTIONS request. The response must carry both the
 * protocol-versions and protocol-commands headers, or the code throws before the connection info
 * is touched. It then stores one matching protocol version and the supported command list on the
 * sync service's connection info. It returns every response header as a name-to-value map. The
 * response content is consumed in a finally block on every exit after the request returns.
 */
package com.pelvitec.eas.task;

import com.pelvitec.activesync.http.HttpHeader;
import com.pelvitec.eas.EasException;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.eas.network.EasHeader;
import com.pelvitec.eas.network.EasInputEntity;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.EasConnectionInfo;

import java.util.HashMap;
import java.util.Map;

public class ValidateAccountTask extends EASTask {

    private static final String TAG = "ValidateAccountTask";
    public static final String COMMAND_OPTIONS = "OPTIONS";
    /**
     * This logger comes from the registry, separate from log(), and prints the header details.
     */
    private Logger2 mEasLog = LoggerRegistry.getDefaultLogger();

    public ValidateAccountTask() {
    }

    @Override
    public Map<String, String> execute() throws EasException {
        log().d(TAG, "executing ValidateAccountTask");

        final EasResponse easResponse = sendHttpClientOptions(COMMAND_OPTIONS);

        try {
            // A failing HTTP code throws before any header is read.
            checkEasHttpResponseCode(easResponse.getCode());

            final EasHeader protocolVersionsHeader = easResponse.getHeaderByName("MS-ASProtocolVersions");

            if (protocolVersionsHeader == null) {
                throw new EasException(EasException.CODE_EAS_PROTOCOL_VERSIONS_NOT_DEFINED,
                        "MS-ASProtocolVersions cannot be null");
            }
            mEasLog.d(TAG, "Exchange supports following ActiveSync versions: "
                    + protocolVersionsHeader.getValue());

            final EasHeader supportedCommandsHeader = easResponse.getHeaderByName("MS-ASProtocolCommands");
            if (supportedCommandsHeader == null) {
                throw new EasException(EasException.CODE_EAS_PROTOCOL_COMMANDS_NOT_DEFINED,
                        "MS-ASProtocolCommands cannot be null");
            }

            mEasLog.d(TAG, "Exchange supports following ActiveSync commands: "
                    + supportedCommandsHeader.getValue());

            // The version is set before the commands, so a header with no supported version throws
            // and leaves the supported commands unset.
            setupProtocolVersion(getSyncService().getConnectionInfo(), protocolVersionsHeader);
            getSyncService().getConnectionInfo().setupSupportedCommands(supportedCommandsHeader.getValue());

            mEasLog.v(TAG, "EAS Options:");

            // A HashMap keeps one value per name, so a repeated header name ends up with its last
            // value; header order is not kept.
            final Map<String, String> easHttpHeaders = new HashMap<String, String>();

            for (EasHeader header : easResponse.getHeaders()) {
                mEasLog.v(TAG, "EAS HTTP header='" + header.getName() + "', value='"
                        + header.getValue() + "'");
                easHttpHeaders.put(header.getName(), header.getValue());
            }
            return easHttpHeaders;
        } finally {
            // Runs after a header check fails too, so the content is consumed on every path.
            final EasInputEntity entity = easResponse.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }

    /**
     * Handles server provided protocol version header.
     *
     * @param protocolVersionHeader
     *            EAS version header from server.
     *
     * @throws EasException
     *             in case no supported protocol found.
     */
    private void setupProtocolVersion(EasConnectionInfo mConnectionInfo,
            final EasHeader protocolVersionHeader) throws EasException {
        final String protocolVersionHeaderValue = protocolVersionHeader.getValue();

        // Each part is trimmed before matching, so "2.5, 12.0" yields "12.0", which matches a
        // known version.
        String[] supportedProtocolVersions = protocolVersionHeaderValue.split(",");

        String protocolVersion = null;

        // The loops never break, so the last header entry that matches any known version wins, not
        // the highest. If both "12.0" and "2.5" were known, "12.0,2.5" would select "2.5".
        for (String versionInHeader : supportedProtocolVersions) {
            for (String knownProtocolVersion : EasConnectionInfo.SUPPORTED_PROTOCOL_VERSIONS) {
                if (versionInHeader.trim().equals(knownProtocolVersion)) {
                    protocolVersion = knownProtocolVersion;
                }
            }
        }

        // Null means no entry matched any entry of SUPPORTED_PROTOCOL_VERSIONS.
        if (protocolVersion == null) {
            throw new EasException(EasException.CODE_UNSUPPORTED_EAS_VERSION, "No supported EAS versions: "
                    + protocolVersionHeaderValue);
        }
        // Reached only with a matched version, so the connection info never receives null from
        // here.
        mConnectionInfo.setProtocolVersion(protocolVersion);

    }

    @Override
    public String getTag() {
        return TAG;
    }
}
