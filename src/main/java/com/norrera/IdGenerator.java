package com.norrera;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-wide unique request codes, so PendingIntents with equal intents don't share extras. */
final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
