/*
 * Holds one provisioning session's entered details and server invitations, and keeps a static
 * registry so sessions can be looked up by integer id. create(mode) hands out rising ids and
 * registers the new state until remove is called. create() instead makes an unregistered state
 * with id -1 and empty fields. findInvitation checks a connector, or any of its hosts, against the
 * invitation list through matchesConnector, which compares port type and then name or server.
 */
package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.Invitation;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvisioningState
{
  String userName;
  String password;
  String domain;
  List<Connector> connectors = null;
  List<Invitation> invitations = null;
  ProvActivity activity  = null;
  String titleName;
  String serverType;
  String serverName;
  String otherName;
  private static Object lock = new Object();
  private int id;
  private ProvCredentials credentials;
  private int mode;
  private static int nextId = 0;
  /**
   * Keyed by Integer id. Only create(int) adds entries and only remove deletes them, so a state
   * that is never removed stays reachable here.
   */
  private static Map activeStates = new HashMap();

  static ProvisioningState create(int mode)
  {
    int newId;
    // Ids start at 0 and rise by one per call; three calls give 0, 1 and 2.
    synchronized (lock)
    {
      newId = nextId;
      nextId = 1 + nextId;
    }
    ProvisioningState state = new ProvisioningState(newId);
    state.mode = mode;
    activeStates.put(Integer.valueOf(newId), state);
    Z7Logger.fine("ProvisioningState", "Created provisioning state object with id=" + newId + ", active count=" + activeStates.size());
    return state;
  }

  /**
   * The state gets id -1 and is never put in activeStates. Its lists start empty rather than null,
   * and its text fields start as empty strings.
   */
  static ProvisioningState create()
  {
    ProvisioningState state = new ProvisioningState(-1);
    state.userName = "";
    state.password = "";
    state.domain = "";
    state.connectors = new ArrayList<Connector>();
    state.invitations = new ArrayList<Invitation>();
    return state;
  }

  static ProvisioningState get(int id) {
    return (ProvisioningState)activeStates.get(Integer.valueOf(id));
  }

  static void remove(int id) {
    activeStates.remove(Integer.valueOf(id));
  }

  private ProvisioningState(int id) {
    this.id = id;
  }

  int getId() {
    return this.id;
  }

  boolean isUpgradeMode() {
    return this.mode == 2;
  }

  /**
   * Mode is the "filter" extra of Provisioning: 1 email, 2 IM.
   */
  boolean isIm() {
    return this.mode == 2;
  }

  public ProvCredentials getCredentials() {
    return this.credentials;
  }

  public void setCredentials(ProvCredentials credentials) {
    this.credentials = credentials;
  }

  /**
   * Afterwards findInvitation returns null until the lists are set again.
   */
  void clearInvitations()
  {
    this.connectors = null;
    this.invitations = null;
  }

  boolean hasInvitation(Connector connector)
  {
    return findInvitation(connector) != null;
  }

  /**
   * Returns the first invitation that matches the connector directly or through one of its hosts.
   * A host match also copies the invitation's server into domain; a direct match leaves domain
   * unchanged.
   */
  Invitation findInvitation(Connector connector)
  {
    if ((this.invitations == null) || (this.invitations.size() == 0)) return null;

    for (Invitation invitation : this.invitations) {
      if (matches(connector, invitation)) return invitation;
      // Invitations are scanned in list order, and each one is tested directly before the hosts,
      // so an earlier invitation matched through a host wins over a later direct match.
      if (connector.hasHosts())
        for (Object host : connector.getHosts()) {
          if (matchesConnector(connector, (Connector) host, invitation)) {
            this.domain = invitation.getServer();
            return invitation;
          }
        }
    }
    return null;
  }

  public static boolean matches(Connector connector, Invitation invitation)
  {
    return matchesConnector(null, connector, invitation);
  }

  /**
   * parentConnector is only tested for null. A legacy connector therefore matches only when
   * checked directly, never as a host.
   */
  public static boolean matchesConnector(Connector parentConnector, Connector connector, Invitation invitation)
  {
    // Both sides need a port; if either lacks one, there is no match.
    if ((connector == null) || (invitation == null)) return false;
    if ((!connector.hasPort()) || (!invitation.hasPort())) return false;
    if ((connector.isLegacy()) && (parentConnector != null)) return false;

    // Example: connector port 1 and invitation port 0 both become 0, then match if their names are
    // equal ignoring case. Ports 3 and 8 stay distinct, so 3 against 8 fails here before any
    // server test.
    int connectorPort = connector.getPort();
    int invitationPort = invitation.getPort();

    // Types 0 and 1 are treated as the same
    if(connectorPort==1)
      connectorPort=0;
    if(invitationPort==1)
      invitationPort=0;
    if (connectorPort != invitationPort) return false;

    boolean matched;
    switch (connectorPort)
    {
    case 2:
    case 1:
    case 0:
      if ((connector.hasName()) && (invitation.hasName()))
        matched = connector.getName().equalsIgnoreCase(invitation.getName());
      else
        matched = false;
      break;
    // Ports 3 and 8 compare servers ignoring case instead of names; any other port never matches.
    case 8:
    case 3:
      if ((connector.hasServer()) && (invitation.hasServer()))
        matched = connector.getServer().equalsIgnoreCase(invitation.getServer());
      else
        matched = false;
      break;
    default:
      matched = false;
    }

    return matched;
  }
}
