package com.selbenix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferTaskTest {
	private static final int PARTSIZE = 8 * 1024 * 1024;
	private String transferUrl;
	@TempDir
	Path dir;

	@BeforeEach
	void transferUrl() throws Exception {
		transferUrl = StandIn.startAndInit().getTransferUrl("task-user");
	}

	private static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		new Random(length).nextBytes(bytes);
		return bytes;
	}

	private static BlockInfo block(int id, byte[] data) {
		BlockInfo block = new BlockInfo();
		block.setBlockId(id);
		if (data != null) {
			block.setBlockSize(data.length);
			block.setData(data);
		}
		return block;
	}

	private static void runOnThreads(Runnable... tasks) throws InterruptedException {
		Thread[] threads = new Thread[tasks.length];
		for (int i = 0; i < tasks.length; i++) {
			threads[i] = new Thread(tasks[i]);
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
	}

	@Test
	void uploadTaskBlocksReadBackWithDownloadTask() throws Exception {
		byte[] first = randomBytes(PARTSIZE);
		byte[] second = randomBytes(1000);
		runOnThreads(new UploadTask(block(0, first), transferUrl, "memory-blocks", "1"),
				new UploadTask(block(1, second), transferUrl, "memory-blocks", "1"));
		String path = dir.resolve("copy").toString();
		runOnThreads(new DownloadTask(block(0, null), transferUrl, "memory-blocks", "1", path),
				new DownloadTask(block(1, null), transferUrl, "memory-blocks", "1", path));
		assertArrayEquals(first, Files.readAllBytes(Paths.get(path + ".part0")));
		assertArrayEquals(second, Files.readAllBytes(Paths.get(path + ".part1")));
	}

	@Test
	void uploadFileTaskSendsAndDeletesThePartFile() throws Exception {
		byte[] first = randomBytes(PARTSIZE);
		byte[] second = randomBytes(5);
		String path = dir.resolve("data.bin").toString();
		Files.write(Paths.get(path + ".part0"), first);
		Files.write(Paths.get(path + ".part1"), second);
		runOnThreads(new UploadFileTask(block(0, first), transferUrl, "file-blocks", "2", path),
				new UploadFileTask(block(1, second), transferUrl, "file-blocks", "2", path));
		assertFalse(Files.exists(Paths.get(path + ".part0")));
		assertFalse(Files.exists(Paths.get(path + ".part1")));
		String copy = dir.resolve("copy.bin").toString();
		runOnThreads(new DownloadFileTask(block(1, null), transferUrl, "file-blocks", "2", copy));
		assertArrayEquals(second, Files.readAllBytes(Paths.get(copy + ".part1")));
	}

	@Test
	void noBlockUploadThenDownloadGivesTheWholeFile() throws Exception {
		byte[] bytes = randomBytes(PARTSIZE + 12345);
		Path file = Files.write(dir.resolve("whole.bin"), bytes);
		runOnThreads(new NoBlockUploadTask(transferUrl, "whole-file", "3", file.toString(), bytes.length));
		Path copy = dir.resolve("whole-copy.bin");
		runOnThreads(new NoBlockDownloadTask(transferUrl, "whole-file", "3", copy.toString()));
		assertArrayEquals(bytes, Files.readAllBytes(copy));
	}

	@Test
	void noBlockUploadFromAPipeSendsEveryShortRead() throws Exception {
		byte[] bytes = randomBytes(300000);
		Path pipe = dir.resolve("pipe");
		new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor();
		Thread writer = new Thread(() -> {
			try {
				Files.write(pipe, bytes);
			} catch (IOException e) { // the reader closed the pipe early
			}
		});
		writer.start();
		new NoBlockUploadTask(transferUrl, "piped", "4", pipe.toString(), bytes.length).run();
		writer.join();
		Path copy = dir.resolve("piped-copy.bin");
		new NoBlockDownloadTask(transferUrl, "piped", "4", copy.toString()).run();
		assertArrayEquals(bytes, Files.readAllBytes(copy));
	}

	@Test
	void eachTaskFailsWhenTheTransferServerAnswersAnError() throws Exception {
		String wrongUrl = transferUrl + "-gone";
		String path = dir.resolve("failed.bin").toString();
		Files.write(Paths.get(path + ".part0"), new byte[] { 1 });
		BlockInfo block = block(0, new byte[] { 1 });
		assertThrows(RuntimeException.class, new UploadTask(block, wrongUrl, "failing", "5")::run);
		assertThrows(RuntimeException.class, new UploadFileTask(block, wrongUrl, "failing", "5", path)::run);
		assertTrue(Files.exists(Paths.get(path + ".part0")));
		assertThrows(RuntimeException.class, new DownloadTask(block, wrongUrl, "failing", "5", path)::run);
		assertThrows(RuntimeException.class, new DownloadFileTask(block, wrongUrl, "failing", "5", path)::run);
		assertThrows(RuntimeException.class, new NoBlockUploadTask(wrongUrl, "failing", "5", path + ".part0", 1)::run);
		assertThrows(RuntimeException.class, new NoBlockUploadTask(transferUrl, "failing", "5", path + ".none", 1)::run);
		assertThrows(RuntimeException.class, new NoBlockDownloadTask(wrongUrl, "failing", "5", path)::run);
	}
}
