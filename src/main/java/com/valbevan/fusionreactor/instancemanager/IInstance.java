package com.valbevan.fusionreactor.instancemanager;

import java.io.File;

/**
 * A location on a server that an agent instance can be installed into.
 */
public interface IInstance {

    File getLocationRoot();

    /**
     * Null while no agent is installed. ProcessHelper relies on this to tell new instances from
     * installed ones.
     */
    IFrInstance getFrInstance();
}
