package com.selbenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashTest {

	@Test
	void fileAndStringDigestsAgree(@TempDir Path dir) throws Exception {
		File file = Files.write(dir.resolve("abc.txt"), "abc".getBytes()).toFile();
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Hash.getHashString(file));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Hash.getHashString("abc"));
		assertEquals(16, Hash.getHash("abc").length);
	}

	@Test
	void missingFileGivesNull(@TempDir Path dir) throws Exception {
		assertNull(Hash.getHashString(dir.resolve("none").toFile()));
	}
}
