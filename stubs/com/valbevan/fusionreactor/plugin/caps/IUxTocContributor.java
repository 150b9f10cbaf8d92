package com.valbevan.fusionreactor.plugin.caps;

import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;

import java.util.List;

/**
 * Stand-in for the host console's API: a service that adds entries to the console's menu.
 */
public interface IUxTocContributor {

  List<TOCElement> getTocContributions();
}
