/*
* Stand-in for an application server's main class (the ColdFusion server JVM): it does nothing but stay alive until
* it is killed, so the agent loaded with -javaagent keeps its lock.
*/
package com.valbevan.fusionreactor.standin;

public class ServerStandIn {

  public static void main(String[] args) throws InterruptedException {
    System.out.println("Server stand-in running, pid " + ProcessHandle.current().pid());
    while (true) {
      Thread.sleep(60000);
    }
  }
}
