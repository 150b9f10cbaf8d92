package com.valbevan.fusionreactor.instancemanager.internal.supportedTypes.legacy;

/**
 * Marks a server type that is no longer supported: it is kept so stored servers still show, but
 * it is not scanned for or offered when adding a server.
 */
public interface ILegacySupport {
}
