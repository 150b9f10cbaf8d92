package com.valbevan.fusionreactor.capi.ux.toc;

/**
 * Stand-in for the host console's API: decides who sees a menu entry.
 */
public interface IVisibilityAuthority {

  /** The lowest user role that sees the entry. */
  String getMinimumRole();

  /** Visible to instance administrators and above. */
  class InstanceAdministratorRoleMinimum implements IVisibilityAuthority {

    public String getMinimumRole() {
      return "instanceAdministrator";
    }
  }
}
