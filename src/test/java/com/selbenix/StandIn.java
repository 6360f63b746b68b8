package com.selbenix;

import java.io.IOException;
import java.nio.file.Paths;

import standin.PlatformStandIn;

/** Starts the stand-in platform of stubs/ once for all the tests in this JVM. */
final class StandIn {
	private static PlatformStandIn platform;

	static synchronized PocketDisk startAndInit() throws Exception {
		if (platform == null) {
			platform = PlatformStandIn.start(Paths.get("src/main/resources/app.properties"));
		}
		PocketDisk disk = new PocketDisk();
		disk.init();
		return disk;
	}
}
