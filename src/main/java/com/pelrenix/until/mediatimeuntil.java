/*
 * Formats the current local time as a compact stamp: yyyyMMdd in createtime and yyyyMMddHHmmss in
 * gettime.
 */
package com.pelrenix.until;

import java.text.SimpleDateFormat;
import java.util.Date;

public class mediatimeuntil {

	public String createtime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		return df.format(new Date());
	}

	public String gettime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return df.format(new Date());
	}
}
