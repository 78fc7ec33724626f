/*
 * A process-wide counter; incrementAndGet keeps the values distinct across threads, starting at 1.
 */
package com.mivorio.dev842139.app994826;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out fresh request codes, so PendingIntents that differ only in their extras stay apart.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator()
	{
	}

	static int next()
	{
		return lastId.incrementAndGet();
	}
}
