package com.valbevan.fusionreactor.plugin.template.page;

import com.valbevan.fusionreactor.plugin.template.json.JsonNode;

/**
 * Stand-in for the host console's API: the answer to a command, a message with its type.
 * JSON: {"type":"response","responseType":"Success|Error|Info","title":..,"message":..,"sticky":..,"location":..}
 */
public class ResponsePage extends JsonNode {

  public enum ResponseType {
    Success, Error, Info
  }

  public enum Location {
    toast
  }

  public ResponsePage(String message, ResponseType type) {
    this("", message, type);
  }

  public ResponsePage(String title, String message, ResponseType type) {
    super("response");
    put("responseType", type.name());
    put("title", title);
    put("message", message);
    put("sticky", false);
  }

  public static ResponsePage successResponse(String message) {
    return new ResponsePage(message, ResponseType.Success);
  }

  public static ResponsePage errorResponse(String message) {
    return new ResponsePage(message, ResponseType.Error);
  }

  public static ResponsePage errorResponse(String title, String message) {
    return new ResponsePage(title, message, ResponseType.Error);
  }

  public boolean isSuccess() {
    return ResponseType.Success.name().equals(get("responseType"));
  }

  public ResponsePage setSticky(boolean sticky) {
    put("sticky", sticky);
    return this;
  }

  public ResponsePage setLocation(Location location) {
    put("location", location.name());
    return this;
  }
}
