package com.valbevan.fusionreactor.plugin.template.json;

/**
 * Stand-in for the host console's API: a value that writes itself as JSON. SerializeJson nests it
 * as its own JSON.
 */
public interface IJson {

  String toJSONString();
}
