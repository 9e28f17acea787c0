/*
 * Operational helpers over the ESL client: showtotals counts active channels from the body of
 * "show channels", and cancall hangs up a call by uuid with uuid_kill. Both return a Map with
 * "result" and a "reason" on failure; showtotals also puts "total".
 */
package com.pelrenix.until;

import java.util.HashMap;
import java.util.Map;

import org.freeswitch.esl.client.inbound.Client;
import org.freeswitch.esl.client.transport.message.EslMessage;

public class CommonUntils {

	public Map showtotals(Client client) {
		Map resutl = new HashMap();
		resutl.put("result", "success");

		if (client != null) {
			try {
				int total = 0;
				EslMessage response = client.sendSyncApiCommand("show",
						"channels");

				// body holds a header line and trailing summary lines besides the channels
				if (response.getBodyLines().size() <= 2) {
					total = 0;
				} else {
					// Example: 8 body lines give 5 channels. Three or fewer lines always give 0.
					total = response.getBodyLines().size() - 3;
				}
				resutl.put("total", total);
			} catch (Exception e) {
				resutl.put("result", "fail");
				resutl.put("reason", e);
			}

		} else {
			resutl.put("result", "fail");
			resutl.put("reason", "connect fail");
		}

		return resutl;
	}

	public Map cancall(Client client, String uuid) {
		Map resutl = new HashMap();
		resutl.put("result", "success");

		if (client != null) {
			try {
				// The uuid is appended to the command after a space, so whitespace or control
				// characters would add or split arguments; a null uuid skips this scan.
				if (uuid != null) {
					for (int i = 0; i < uuid.length(); i++) {
						char c = uuid.charAt(i);
						if (Character.isISOControl(c) || Character.isWhitespace(c)) {
							resutl.put("result", "fail");
							resutl.put("reason", "invalid parameter");
							return resutl;
						}
					}
				}
				client.sendSyncApiCommand("bgapi ",
						"uuid_kill " + uuid);
			} catch (Exception e) {
				resutl.put("result", "fail");
				resutl.put("reason", e);
			}

		} else {

			resutl.put("result", "fail");
			resutl.put("reason", "connect fail");
		}

		return resutl;
	}
}
