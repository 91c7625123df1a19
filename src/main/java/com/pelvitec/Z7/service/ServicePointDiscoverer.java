/*
 * Asks a discovery server, through one HTTP GET built from subscriber and device details, for the
 * relay host, relay port and an optional brand id, and writes them into ServerConfig. start runs
 * the request and the XML parse synchronously and records the outcome in state. isDiscoveryAllowed
 * reads state to hold back until a run has succeeded. A missing response, a bad document or a
 * redirect all leave state at failed, and reset returns it to idle.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.settings.AccountInfo;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.ServerConfig;
import com.pelvitec.Z7.service.settings.TransportSettings;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.Codecs;
import com.pelvitec.contact.AppContext;
import com.pelvitec.provisioning.DeviceInfoMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServicePointDiscoverer {
  private final AppContext appContext;
  private final int instanceId;
  private final ServerConfig settings;
  private final AccountCache accountCache;
  private final TransportSettings transportSettings;
  /**
   * Supplies imei, mnc, mcc, msisdn and SIM presence for the query and for the 404 message.
   */
  private final AccountInfo subscriber;
  /**
   * 0 is idle, 1 running, 2 succeeded, 3 failed; only start and reset change it.
   */
  private int state = 0;

  public ServicePointDiscoverer(int instanceId, AppContext appContext, ServerConfig serverConfig, AccountCache accountManager, TransportSettings transportSettings, AccountInfo accountInfo) {
    this.instanceId = instanceId;
    this.appContext = appContext;
    this.settings = serverConfig;
    this.accountCache = accountManager;
    this.transportSettings = transportSettings;
    this.subscriber = accountInfo;
  }

  public void start() {
    // Only a run already in progress is refused; after success or failure, start runs again.
    if (state == 1) {
      Z7Logger.warning("Z7ServicePointDiscoverer", "service discovery already started");
      return;
    }
    state = 1;
    try {
      // requestDiscovery returns null after a failed request; parseResponse then fails on that
      // null, so the catch below records state 3.
      String response = requestDiscovery();
      parseResponse(response);
      state = 2;
    } catch (Exception ex) {
      Z7Logger.severe("Z7ServicePointDiscoverer", "Service discovery failed", ex);
      state = 3;
    }
  }

  // Hides the secure key when a query URL is logged.
  private static String redactKey(String url) {
    // Masks only the first secureKey value, up to the next &: A?secureKey=k&imei=1 becomes
    // A?secureKey=***&imei=1.
    return url.replaceFirst("secureKey=[^&]*", "secureKey=***");
  }

  /**
   * Appends imei, mnc and mcc unencoded whenever they are non-null, msisdn URL-encoded only when
   * it is not blank, and maker, model and version only when a device-info store exists. For
   * example, with imei 1, mnc null, mcc 2 and a blank msisdn, address A gives
   * A?secureKey=…&imei=1&mcc=2.
   */
  private String buildQueryUrl(String address) {
    String imei = subscriber.getImei();
    String mnc = subscriber.getMnc();
    String mcc = subscriber.getMcc();
    String msisdn = subscriber.getMsisdn();
    String query = address + "?secureKey=SECURE_KEY_PLACEHOLDER";
    if (imei != null)
      query = query + "&imei=" + imei;
    if (mnc != null)
      query = query + "&mnc=" + mnc;
    if (mcc != null)
      query = query + "&mcc=" + mcc;
    if ((msisdn != null) && (msisdn.trim().length() > 0))
      query = query + "&msisdn=" + URLEncoder.encode(msisdn);
    DeviceInfoMessage store = transportSettings.getStore();
    if (store != null) {
      query += "&maker=" + URLEncoder.encode(store.getString(102));
      query += "&model=" + URLEncoder.encode(store.getString(103));
      query += "&version=" + URLEncoder.encode(store.getIdentity());
    }
    Z7Logger.fine("Z7ServicePointDiscoverer", "POS query = " + redactKey(query));
    return query;
  }

  /**
   * Returns the body for 200 or 302 and null otherwise. Exceptions thrown after the query is built
   * are caught and logged here.
   */
  private String requestDiscovery() {
    // System.setProperty is process-wide, so this setting is not limited to this request.
    System.setProperty("http.keepAlive", "false");
    String posQuery = buildQueryUrl(settings.getGsdAddress());
    try {
      URL posUrl;
      try {
        posUrl = new URL(posQuery);
      } catch (MalformedURLException malformedUrlException) {
        Z7Logger.severe("Z7ServicePointDiscoverer", "Malformed URL " + redactKey(posQuery), malformedUrlException);
        return null;
      }
      HttpURLConnection httpConnection;
      try {
        httpConnection = (HttpURLConnection) posUrl.openConnection();
      } catch (IOException ioException) {
        Z7Logger.severe("Z7ServicePointDiscoverer", "Connection failed to " + redactKey(posQuery), ioException);
        return null;
      }
      try {
      httpConnection.setRequestMethod("GET");
      httpConnection.setInstanceFollowRedirects(true);
      httpConnection.setDoOutput(true);
      httpConnection.setDoInput(true);
      // Waits up to 30 s to connect and up to 60 s on reads.
      httpConnection.setConnectTimeout(30000);
      httpConnection.setReadTimeout(60000);
      httpConnection.connect();
      int responseCode = httpConnection.getResponseCode();
      Z7Logger.info("Z7ServicePointDiscoverer", "HTTP Response code : " + responseCode);
      // Only these two codes produce a body; any other code is logged below and ends in null.
      if ((responseCode == 200) || (responseCode == 302)) {
        httpConnection.getResponseMessage();
        String contentType = httpConnection.getContentType();
        int contentLength = httpConnection.getContentLength();
        String contentEncoding = httpConnection.getContentEncoding();
        Z7Logger.finest("Z7ServicePointDiscoverer", " Content-type: " + contentType);
        Z7Logger.finest("Z7ServicePointDiscoverer", " Content-length: " + contentLength);
        Z7Logger.finest("Z7ServicePointDiscoverer", " Content-encoding: " + contentEncoding);
        InputStream httpInputStream = httpConnection.getInputStream();
        String response;
        try {
          response = Codecs.readToString(httpInputStream, contentEncoding);
        } finally {
          httpInputStream.close();
        }
        Z7Logger.fine("Z7ServicePointDiscoverer", " Content:\n" + response);
        return response;
      }
      if (responseCode == 404) {
        // Logs a 404 as a likely missing SIM when the config requires one and none is present, and
        // otherwise as missing connectors.
        if ((settings.isSimCardRequired()) && (!subscriber.hasSim()))
          Z7Logger.severe("Z7ServicePointDiscoverer", "discovery request failed, sim card missing?");
        else
          Z7Logger.severe("Z7ServicePointDiscoverer", "discovery request failed, no connectors?");
      } else {
        Z7Logger.severe("Z7ServicePointDiscoverer", "discovery request failed, Z7ErrorCode.Z7_ERROR_GLOBAL_SERVICE_DISCOVERY_REQUEST_FAILED");
      }
      } finally {
        // Runs on every path once the connection is open, including after the body has been
        // returned.
        httpConnection.disconnect();
      }
    } catch (Exception e) {
      Z7Logger.severe("Z7ServicePointDiscoverer", "Exception while sending discovery request", e);
    }
    return null;
  }

  /**
   * Scans only the direct children of the first gsd-response element. A repeated child overwrites
   * the earlier value, and unknown children are ignored.
   */
  private void parseResponse(String responseBody) {
    String host = null;
    Integer port = Integer.valueOf(-1);
    String brandId = null;
    boolean isBrandProvided = false;
    boolean isRedirected = false;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Where the DOCTYPE feature is supported, a response that carries a DOCTYPE fails to parse,
    // and discovery ends in state 3.
    factory.setExpandEntityReferences(false);
    try {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException pce) {
      // feature not supported by this parser; entity expansion stays off
    }
    try {
      // A missing gsd-response element, or a recognised child with no text, leaves item(0) or
      // getFirstChild null; the resulting exception is wrapped below.
      Document gsdResponse = factory.newDocumentBuilder().parse(new ByteArrayInputStream(responseBody.getBytes("UTF-8")));
      NodeList root = gsdResponse.getElementsByTagName("gsd-response").item(0).getChildNodes();
      for (int i = 0; i < root.getLength(); ++i) {
        Node node = root.item(i);
        String nodeName = node.getNodeName();
        if (nodeName.equals("relayHost")) {
          host = node.getFirstChild().getNodeValue();
          Z7Logger.info("Z7ServicePointDiscoverer", "relayHost = " + node.getFirstChild().getNodeValue());
        }
        if (nodeName.equals("relayPort")) {
          try {
            port = Integer.parseInt(node.getFirstChild().getNodeValue());
          } catch (NumberFormatException nfe) {
            Z7Logger.warning("Z7ServicePointDiscoverer", "Received port value was invalid.", nfe);
          }
          Z7Logger.info("Z7ServicePointDiscoverer", "relayPort = " + node.getFirstChild().getNodeValue());
        }
        if (nodeName.equals("brandId")) {
          isBrandProvided = true;
          brandId = node.getFirstChild().getNodeValue();
          Z7Logger.info("Z7ServicePointDiscoverer", "brandId = " + node.getFirstChild().getNodeValue());
        }
        if (nodeName.equals("redirectUrl")) {
          isRedirected = true;
          node.getFirstChild().getNodeValue();
        }
      }
    } catch (Exception ex) {
      throw new RuntimeException("Failed to parse the service discovery response", ex);
    }
    // Checked after the loop, so a response with redirectUrl stores nothing, not even host or
    // port.
    if (isRedirected) {
      throw new RuntimeException("Redirect not supported by service discovery");
    }
    if (isBrandProvided) {
      settings.setBrandId(brandId);
    }
    // Host and port are always written, as null and -1 when absent. Both setters run before the
    // ||, so neither write is skipped.
    boolean isChanged = settings.setRelayAddress(host);
    boolean isPortChanged = settings.setRelayPort(port);
    // Whenever host or port changed, sets the instance's brand-settings-update flag in its
    // preferences; commit writes it synchronously.
    if (isChanged || isPortChanged)
      PreferencesFactory.getClientPreferences(appContext.getContext(), instanceId).edit().putBoolean("instance_brand_settings_update_required", true).commit();
  }

  /**
   * Discovery applies only while isGsdEnabled is on and no account is cached.
   */
  private boolean canDiscover() {
    return (settings.isGsdEnabled()) && (accountCache.getAccountCount() == 0);
  }

  /**
   * Always true when discovery does not apply. Otherwise only a successful run (state 2) allows
   * it; the idle, running and failed states hold back.
   */
  public boolean isDiscoveryAllowed() {
    if (!canDiscover())
      return true;
    switch (state) {
      case 0:
      case 1:
        return false;
      case 2:
        return true;
      case 3:
        return false;
    }
    return true;
  }

  /**
   * Returns to idle, so while discovery applies, isDiscoveryAllowed is false again until the next
   * successful start.
   */
  public void reset() {
    state = 0;
  }
}
