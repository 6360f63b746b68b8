/*
 * Uploads one block whose bytes are already in memory, as a single HTTP PUT to the transfer URL.
 * It uses the same write, taskNo, blockId and stid headers as the file-based upload, but sends
 * nothing from disk, so there is nothing to clean up afterwards. A non-200 answer or any exception
 * is rethrown as a RuntimeException.
 */
package com.selbenix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

public class UploadTask implements Runnable {
	private BlockInfo block;

	private String transferUrl;

	private String taskId;

	private String taskNo;

	public UploadTask(BlockInfo block, String transferUrl, String taskId,
			String taskNo) {
		this.block = block;
		this.transferUrl = transferUrl;
		this.taskId = taskId;
		this.taskNo = taskNo;
	}

	public void run() {
		System.out.println("正在上传文件，请稍后。。。");
		PutMethod method = null;
		try {
			HttpClient client = new HttpClient();
			// 设置超时时间
			client.getHttpConnectionManager().getParams().setConnectionTimeout(
					50000);
			// Only the first getBlockSize() bytes of the block's array are sent. For example, a
			// 4096-byte array with block size 1000 sends bytes 0 to 999, and the same size is
			// declared as the request length below.
			InputStream ins = new ByteArrayInputStream(this.block.getData(), 0, this.block
					.getBlockSize());
			// 设置javabeen的上传资源
			method = new PutMethod(transferUrl);
			RequestEntity entry = new InputStreamRequestEntity(ins, this.block
			        .getBlockSize());
			method.setRequestEntity(entry);
			
			
			// 设置HTTP请求头的基本信息
			// 上传文件写方法
			method.setRequestHeader("method", "write");
			method.setRequestHeader("taskNo", taskNo);
			// 上传块id
			method.setRequestHeader("blockId", String.valueOf(this.block
					.getBlockId()));
			method.setRequestHeader("stid", taskId);

			// Anything but a 200 answer, like an exception, fails run().
			int status = client.executeMethod(method);
			if (status != 200) {
				throw new IOException("write block failed: " + status);
			}

		} catch (Exception e) {
			// The cause is wrapped because run() cannot declare checked exceptions, so the caller
			// running this task sees it as an unchecked failure.
			throw new RuntimeException(e);
		} finally {
			// Releasing the connection in finally returns it to HttpClient's manager on both
			// success and failure.
			method.releaseConnection();
		}
	}

	public void setBlock(BlockInfo block) {
		this.block = block;
	}

	public BlockInfo getBlock() {
		return block;
	}

	public String getTransferUrl() {
		return transferUrl;
	}

	public void setTransferUrl(String transferUrl) {
		this.transferUrl = transferUrl;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskNo() {
		return taskNo;
	}

	public void setTaskNo(String taskNo) {
		this.taskNo = taskNo;
	}

}
