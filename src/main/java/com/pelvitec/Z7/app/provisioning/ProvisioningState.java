package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.Invitation;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data for one provisioning attempt. States from create(int) get a unique id and stay in
 * activeStates until remove(). create() builds an unregistered state.
 */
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
  private static Map activeStates = new HashMap();

  static ProvisioningState create(int paramInt)
  {
    int i;
    // Ids come from a counter under lock, so no two create(int) calls share an id. The first id is
    // 0.
    synchronized (lock)
    {
      i = nextId;
      nextId = 1 + nextId;
    }
    ProvisioningState localProvisioningState = new ProvisioningState(i);
    localProvisioningState.mode = paramInt;
    activeStates.put(Integer.valueOf(i), localProvisioningState);
    Z7Logger.fine("ProvisioningState", "Created provisioning state object with id=" + i + ", active count=" + activeStates.size());
    return localProvisioningState;
  }

  static ProvisioningState create()
  {
    // Id -1 is never registered, so get() cannot return this state. Its fields start empty rather
    // than null.
    ProvisioningState localProvisioningState = new ProvisioningState(-1);
    localProvisioningState.userName = "";
    localProvisioningState.password = "";
    localProvisioningState.domain = "";
    localProvisioningState.connectors = new ArrayList<Connector>();
    localProvisioningState.invitations = new ArrayList<Invitation>();
    return localProvisioningState;
  }

  /**
   * Returns null for unknown or removed ids.
   */
  static ProvisioningState get(int paramInt) {
    return (ProvisioningState)activeStates.get(Integer.valueOf(paramInt));
  }

  static void remove(int paramInt) {
    activeStates.remove(Integer.valueOf(paramInt));
  }

  private ProvisioningState(int paramInt) {
    this.id = paramInt;
  }

  int getId() {
    return this.id;
  }

  /**
   * Mode 2 means upgrade. create() leaves mode at 0.
   */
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

  public void setCredentials(ProvCredentials paramProvCredentials) {
    this.credentials = paramProvCredentials;
  }

  /**
   * Both lists become null. findInvitation treats null the same as an empty list.
   */
  void clearInvitations()
  {
    this.connectors = null;
    this.invitations = null;
  }

  boolean hasInvitation(Connector paramConnector)
  {
    return findInvitation(paramConnector) != null;
  }

  /**
   * Returns the first invitation that matches the connector directly or through one of its hosts.
   * Only a host match also copies the invitation's server into domain.
   */
  Invitation findInvitation(Connector paramConnector)
  {
    if ((this.invitations == null) || (this.invitations.size() == 0)) return null;

    for (Invitation localInvitation : this.invitations) {
      if (matches(paramConnector, localInvitation)) return localInvitation;
      if (paramConnector.hasHosts())
        for (Object localHost : paramConnector.getHosts()) {
          if (matchesConnector(paramConnector, (Connector) localHost, localInvitation)) {
            this.domain = localInvitation.getServer();
            return localInvitation;
          }
        }
    }
    return null;
  }

  public static boolean matches(Connector paramConnector, Invitation paramInvitation)
  {
    return matchesConnector(null, paramConnector, paramInvitation);
  }

  /**
   * paramConnector1 is only tested for null. A legacy connector therefore matches only when
   * checked directly, never as a host.
   */
  public static boolean matchesConnector(Connector paramConnector1, Connector paramConnector2, Invitation paramInvitation)
  {
    if ((paramConnector2 == null) || (paramInvitation == null)) return false;
    if ((!paramConnector2.hasPort()) || (!paramInvitation.hasPort())) return false;
    if ((paramConnector2.isLegacy()) && (paramConnector1 != null)) return false;

    int i = paramConnector2.getPort();
    int j = paramInvitation.getPort();

    // Types 0 and 1 are treated as the same
    if(i==1)
      i=0;
    if(j==1)
      j=0;
    if (i != j) return false;

    boolean k;
    // Ports 0-2 compare names and ports 3 and 8 compare servers, both ignoring case. A missing
    // name or server, or any other port, means no match.
    switch (i)
    {
    case 2:
    case 1:
    case 0:
      if ((paramConnector2.hasName()) && (paramInvitation.hasName()))
        k = paramConnector2.getName().equalsIgnoreCase(paramInvitation.getName());
      else
        k = false;
      break;
    case 8:
    case 3:
      if ((paramConnector2.hasServer()) && (paramInvitation.hasServer()))
        k = paramConnector2.getServer().equalsIgnoreCase(paramInvitation.getServer());
      else
        k = false;
      break;
    default:
      k = false;
    }

    return k;
  }
}
