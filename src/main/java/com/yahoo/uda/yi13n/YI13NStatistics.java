/*
 * Broadcasts each posted ULT URL string to registered Observable observers.
 */
package com.yahoo.uda.yi13n;

import java.util.Observable;

public class YI13NStatistics extends Observable {

	public void postStats(String ulturl) {
		setChanged();
		notifyObservers(ulturl);
	}
}
