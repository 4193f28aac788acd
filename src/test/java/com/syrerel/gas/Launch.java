package com.syrerel.gas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program from its launcher under Robolectric as the host, against the server given by
 * -Dserver (default 127.0.0.1:9299), and prints each screen it reaches:
 * mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dserver=host:port] [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		Host host = new Host(System.getProperty("server", "127.0.0.1:9299"));
		host.print = true;
		host.start();
		host.report("load");
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
		Class<?> shown = host.current.getClass();
		while (System.currentTimeMillis() < end) {
			host.step();
			if (host.current.getClass() != shown) {
				shown = host.current.getClass();
				host.step();
				host.report(shown.getSimpleName().toLowerCase());
			}
			Thread.sleep(50);
		}
		host.report(shown.getSimpleName().toLowerCase());
	}
}
