package com.selbenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PDFileInfoTest {

	private static String parentOf(String fullPath) {
		PDFileInfo info = new PDFileInfo();
		info.setFullPath(fullPath);
		return info.getParentFullPath();
	}

	@Test
	void parentFullPath() {
		assertEquals("/a", parentOf("/a/b"));
		assertEquals("/", parentOf("/a"));
		assertEquals("/", parentOf(""));
	}
}
