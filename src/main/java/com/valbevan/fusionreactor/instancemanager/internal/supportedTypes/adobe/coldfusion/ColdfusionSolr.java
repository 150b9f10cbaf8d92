package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.coldfusion;

import com.valbevan.fusionreactor.instancemanager.version.CFVersion;

/**
 * The Solr server that ships with a ColdFusion release. It shares the ColdFusion install, start
 * and stop handling.
 */
public abstract class ColdfusionSolr extends ColdFusionStandalone {

    /**
     * @return the ColdFusion release this Solr server ships with
     */
    public abstract CFVersion getVersion();
}
