package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.adobe.coldfusion;

import com.valbevan.fusionreactor.instancemanager.IInstance;

/**
 * A server type that can tell the user its server runs as.
 */
public interface ICFRuntimeUser {

    /**
     * @return the runtime user of the instance's server, or null when it cannot be told
     */
    String getRuntimeUser(IInstance instance);
}
