/*
 * Opens an inbound ESL connection to a FreeSWITCH event socket and logs success or failure under
 * the given name. A failed connect yields null instead of an exception, and the pool later treats
 * a null client as a faulty node.
 */
package com.pelrenix.fsinitesl;

import org.freeswitch.esl.client.inbound.Client;
import org.freeswitch.esl.client.inbound.InboundConnectionFailure;

public class IccpInit { //封装连接初始化动作，通过catch判断连接初始化情况

        public static Client inBand( String host ,int port,String password,String name) { //连接成功返回客户端，失败返回null
             Client client = new Client();
             try {
                 client.connect(host, port, password, 20);
                 System.out.println(name+"ICCPfs初始化成功");
                 return client;
             }catch (InboundConnectionFailure e) {
                  System.out.println(name+"ICCPfs初始化失败");

              return null;
          }
        }
}
