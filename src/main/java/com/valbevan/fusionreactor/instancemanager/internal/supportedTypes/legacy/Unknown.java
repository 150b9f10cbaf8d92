package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.legacy;

import com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.Other;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

/**
 * A stored server whose type could not be told; the page asks the user to set its type. Like
 * "other", it only has manual options.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Unknown extends Other implements ILegacySupport {

    /**
     * An id separate from "other", so a stored server of this type is told apart from one the user
     * set to Other.
     */
    @Override
    public String getId() {
        return "unknown";
    }

    @Override
    public String getDisplayName() {
        return "Unknown";
    }
}
