/*
 * Backend flag telling the app to stop, with a message; getInstance gives the default that does
 * not stop.
 */
package com.dorriren.fbapptemplate.model;

public class KillSwitch {
	public Boolean ShuldKillApplication;
	public String Message;
	public String Reason;
	
	public static KillSwitch getInstance() {
		KillSwitch ks = new KillSwitch();
		ks.ShuldKillApplication = false;
		
		return ks;
	}
}
