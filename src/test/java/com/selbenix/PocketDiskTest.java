package com.selbenix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PocketDiskTest {
	private PocketDisk disk;
	@TempDir
	Path dir;

	@BeforeEach
	void init() throws Exception {
		disk = StandIn.startAndInit();
		assertEquals("http://localhost:18380/", PocketDisk.url);
	}

	private String upload(String user, String name, byte[] bytes) throws Exception {
		File file = Files.write(dir.resolve(name), bytes).toFile();
		String id = disk.uploadFile(user, file);
		assertNotNull(disk.getFileInfo(user, id), "uploaded " + name);
		return id;
	}

	private static String names(List<FileInfo> files) {
		StringBuilder sb = new StringBuilder();
		for (FileInfo f : files) {
			sb.append(f.getName()).append(' ');
		}
		return sb.toString().trim();
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String accessCode(String link) {
		return link.substring(link.indexOf("accesscode=") + "accesscode=".length());
	}

	/** Loads the library's own classes anew, from a class path on which app.properties is missing. */
	private static class NoSettingsLoader extends URLClassLoader {
		NoSettingsLoader() {
			super(new URL[] { PocketDisk.class.getProtectionDomain().getCodeSource().getLocation() },
					PocketDisk.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith("com.selbenix.")) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}
		}

		@Override
		public URL getResource(String name) {
			return name.equals("app.properties") ? null : super.getResource(name);
		}
	}

	@Test
	void initWithoutSettingsFails() throws Exception {
		try (NoSettingsLoader loader = new NoSettingsLoader()) {
			Object bare = loader.loadClass(PocketDisk.class.getName()).getConstructor().newInstance();
			InvocationTargetException e = assertThrows(InvocationTargetException.class,
					() -> bare.getClass().getMethod("init").invoke(bare));
			assertEquals("Init Failed", e.getCause().getMessage());
			Object error = bare.getClass().getMethod("getLastError").invoke(bare);
			assertEquals(PocketDiskConst.ErrorCode_Config_Invalid, error.getClass().getMethod("getCode").invoke(error));
		}
	}

	@Test
	void connectReusesTheSession() {
		UserInfo session = disk.connect("connect-user");
		assertNotNull(session.getAuthCode());
		assertNotNull(session.getAppDirId());
		assertSame(session, disk.connect("connect-user"));
	}

	@Test
	void listFilesGivesEachEntry() throws Exception {
		upload("list-user", "photo.PNG", new byte[] { 1, 2, 3 });
		upload("list-user", "notes.txt", "notes".getBytes());
		List<FileInfo> files = disk.listFiles("list-user");
		assertEquals("photo.PNG notes.txt", names(files));
		assertTrue(files.get(0).isImage());
		assertFalse(files.get(1).isImage());
		assertEquals(5L, files.get(1).getSize());
	}

	@Test
	void getFileInfoOfAnUnknownIdIsNull() throws Exception {
		String id = upload("info-user", "a.txt", "a".getBytes());
		assertEquals("a.txt", disk.getFileInfo("info-user", id).getName());
		assertNull(disk.getFileInfo("info-user", "999999"));
	}

	@Test
	void getFileInfoIsNullWhenTheListingIsRefused() throws Exception {
		String id = upload("expired-user", "a.txt", "a".getBytes());
		disk.connect("expired-user").setAuthCode("expired");
		assertNull(disk.getFileInfo("expired-user", id));
		assertEquals(602, disk.getLastError().getCode());
	}

	@Test
	void uploadOverOneChunkAndDownloadGiveTheSameBytes() throws Exception {
		byte[] bytes = new byte[8 * 1024 * 1024 + 1000];
		new Random(1).nextBytes(bytes);
		String id = upload("transfer-user", "big.bin", bytes);
		assertTrue(disk.downloadFile("transfer-user", id, dir + File.separator + "out" + File.separator, "copy.bin"));
		assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("out/copy.bin")));
		String smallId = upload("transfer-user", "small.bin", new byte[] { 7, 8, 9 });
		assertTrue(disk.downloadFile("transfer-user", smallId, dir + File.separator + "out" + File.separator, "copy.bin"));
		assertArrayEquals(new byte[] { 7, 8, 9 }, Files.readAllBytes(dir.resolve("out/copy.bin")));
	}

	@Test
	void downloadRefusesANameThatLeavesTheFolder() throws Exception {
		String id = upload("escape-user", "x", "secret".getBytes());
		Files.delete(dir.resolve("x"));
		assertFalse(disk.downloadFile("escape-user", id, dir + File.separator + "save" + File.separator, "../x"));
		assertFalse(Files.exists(dir.resolve("x")));
	}

	@Test
	void renameFileShowsInTheListing() throws Exception {
		String id = upload("rename-user", "old.txt", "r".getBytes());
		assertTrue(disk.renameFile("rename-user", id, "new name.txt"));
		assertEquals("new name.txt", names(disk.listFiles("rename-user")));
	}

	@Test
	void deleteFileRemovesItFromTheListing() throws Exception {
		String id = upload("delete-user", "gone.txt", "d".getBytes());
		assertTrue(disk.deleteFile("delete-user", id));
		assertEquals("", names(disk.listFiles("delete-user")));
	}

	@Test
	void getTransferUrlLeavesTheApiAddressAlone() {
		assertEquals("http://localhost:18380/transfer", disk.getTransferUrl("transfer-url-user"));
		assertNotNull(disk.listFiles("transfer-url-user"));
		assertEquals("http://localhost:18380/transfer", disk.getTransferUrl("transfer-url-user"));
	}

	@Test
	void aLostApiAddressIsDispatchedAgainAndSignedAfresh() {
		disk.connect("retry-user");
		PocketDisk.url = "http://localhost:18380/gone/";
		assertNotNull(disk.listFiles("retry-user"));
	}

	@Test
	void lastErrorCarriesTheServersCode() {
		assertFalse(disk.deleteFile("error-user", "424242"));
		assertEquals(604, disk.getLastError().getCode());
		assertEquals("file not found", disk.getLastError().getMsg());
	}

	@Test
	void thumbServesAnImageAndIsNullForText() throws Exception {
		byte[] image = { 'G', 'I', 'F', '8', '9', 'a' };
		String imageId = upload("thumb-user", "pic.gif", image);
		assertArrayEquals(image, fetch(disk.getThumb("thumb-user", imageId)));
		assertNull(disk.getThumb("thumb-user", upload("thumb-user", "text.txt", "t".getBytes())));
	}

	@Test
	void downloadUrlServesTheFile() throws Exception {
		String id = upload("url-user", "report.pdf", "report".getBytes());
		assertArrayEquals("report".getBytes(), fetch(disk.getDownloadUrl("url-user", id)));
	}

	@Test
	void docUrlServesTheDocument() throws Exception {
		String id = upload("doc-user", "doc.txt", "document".getBytes());
		assertArrayEquals("document".getBytes(), fetch(disk.getDocUrl("doc-user", id)));
	}

	@Test
	void shareLinkAccessGivesTheFile() throws Exception {
		String id = upload("share-user", "shared.txt", "shared bytes".getBytes());
		String link = disk.generalQHDownloadUrl("share-user", id);
		PDFileInfo info = disk.accessDownloadUrl(PocketDisk.url, accessCode(link), "127.0.0.2");
		assertEquals("shared.txt", info.getFileName());
		assertEquals(12L, info.getSize());
		assertEquals(Hash.getHashString(dir.resolve("shared.txt").toFile()), info.getMd5());
	}

	@Test
	void uploadLinkAccessIsCounted() {
		String code = accessCode(disk.generalQHUploadUrl("uplink-user"));
		disk.accessUploadloadUrl(PocketDisk.url, code, "127.0.0.2");
		QingHuaUrlInfo info = disk.accessUploadloadUrl(PocketDisk.url, code, "127.0.0.3");
		assertEquals(code, info.getAccessCode());
		assertEquals("127.0.0.3", info.getClientIp());
		assertEquals(2, info.getAccessTimes());
	}

	@Test
	void uploadListHoldsTheLoggedFilesOnly() throws Exception {
		upload("log-user", "logged.txt", "l".getBytes());
		upload("log-user", "other.txt", "o".getBytes());
		String link = disk.generalQHUploadUrl("log-user");
		assertEquals("ok", disk.addQHUploadLog("log-user", accessCode(link), "logged.txt"));
		assertEquals("logged.txt", names(disk.findQHUploadList("log-user", link)));
	}

	@Test
	void unknownAccessCodeIsRefused() {
		assertNull(disk.accessDownloadUrl(PocketDisk.url, "no-such-code", "127.0.0.2"));
		assertEquals(607, disk.getLastError().getCode());
	}
}
