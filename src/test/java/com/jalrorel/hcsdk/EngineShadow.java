/*
 * Robolectric shadow that lets timer tests run hcGameEngine timers without the engine, logging
 * each handleTimer id.
 */
package com.jalrorel.hcsdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The native engine's handleTimer: records each timer id it is called with. */
@Implements(hcGameEngine.class)
public class EngineShadow {
	/**
	 * Copy-on-write, because timer threads add ids while the test thread reads them.
	 */
	public static final List<Integer> ticks = new CopyOnWriteArrayList<Integer>();

	@Implementation
	public static boolean handleTimer(int id) {
		ticks.add(id);
		return true;
	}
}
