// Replaces a toolkit class: CommandResponse, the return code and output of a finished command.
package com.valbevan.fusionreactor.toolkit.executors;

public class CommandResponse {

  private final int returnCode;
  private final String out;

  /** err is accepted for the constructor's form but not kept; callers read only code and output. */
  public CommandResponse(int returnCode, String out, String err) {
    this.returnCode = returnCode;
    this.out = out;
  }

  public int getReturnCode() {
    return returnCode;
  }

  public String getOut() {
    return out;
  }
}
