/*
 * Uploads a local file in sequential chunks, then asks the server to finish, as a Runnable. run()
 * reads filePath into one reused 64 MiB buffer and sends each chunk as its own PUT with headers
 * method=up, taskNo, stid and a FileRange of start-end byte offsets, stopping once fileSize bytes
 * are counted. A GET with method=endup then closes the upload. All requests go through one
 * HttpClient, and a non-200 answer at any step ends run().
 */
package com.selbenix;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

/***
 * 多线程无分块上傳
 * 
 *
 **/
public class NoBlockUploadTask implements Runnable {

	private String transferUrl; 
	private String taskId; 
	private String taskNo;
	private String filePath;
	private long fileSize;
	
	/**
	 * fileSize, not the file on disk, decides how many bytes are sent; it has no getter or setter,
	 * so only the constructor sets it.
	 */
	public NoBlockUploadTask(String transferUrl, String taskId, String taskNo, String filePath, long fileSize){
		this.transferUrl = transferUrl; 
		this.taskId = taskId; 
		this.taskNo = taskNo;
		this.filePath = filePath; 
		this.fileSize = fileSize;
	}
	
	@Override
	public void run() {
		System.out.println(System.currentTimeMillis() + ",正在上传文件，请稍后。。。");
		PutMethod method = null;
		GetMethod getMethod = null;
		InputStream ins = null;
		try {
			System.out.println(System.currentTimeMillis() + "," + "上传开始");
			HttpClient client = new HttpClient();
			// 5000000 ms bounds only connecting; no read timeout is set.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(5000000);
			ins = new FileInputStream(filePath);
			// With fileSize 0 the loop is skipped and only the endup request is sent.
			long startPos = 0;
			// 64 * 1024 * 1024 = 67108864 bytes, allocated once and refilled for every chunk.
			int bufferLen = 1024 * 64 * 1024;
			byte[] buffer = new byte[bufferLen];
			int dataLen = 0;
			System.out.println(System.currentTimeMillis() + "," + "数据上传开始");
			// The loop runs on the fileSize given to the constructor; a file that ends before it
			// fails the upload.
			while (startPos < fileSize) {
				method = new PutMethod(transferUrl);
				dataLen = ins.read(buffer, 0, bufferLen);
				if (dataLen < 0) {
					throw new IOException("file is shorter than " + fileSize + " bytes");
				}
				InputStream datains = new ByteArrayInputStream(buffer, 0, dataLen);
				// Passing dataLen as the entity length sends exactly the filled part of the
				// buffer, not the whole 64 MiB.
				RequestEntity entry = new InputStreamRequestEntity(datains, dataLen);
				
				method.setRequestEntity(entry);
				method.setRequestHeader("method", "up");
				method.setRequestHeader("taskNo", this.taskNo);
				method.setRequestHeader("stid", this.taskId);
				// For a 100 MiB file, the ranges are "0-67108864", then "67108864-104857600". The
				// end value is start plus bytes sent, and the next chunk starts there, also after a
				// short read.
				method.setRequestHeader("FileRange", startPos + "-" + (startPos + dataLen));
				startPos = startPos + dataLen;
				int status = client.executeMethod(method);
				if (status != 200) {
					throw new IOException("upload data failed: " + status);
				}
				// Each chunk's connection is freed before the next PUT is built; the finally block
				// then releases the last method again, or the one whose request failed.
				method.releaseConnection();
			}
			
			System.out.println(System.currentTimeMillis() + ","+ "数据上传完毕");
			getMethod = new GetMethod(this.transferUrl);
			getMethod.setRequestHeader("method", "endup");
			getMethod.setRequestHeader("taskNo", this.taskNo);
			getMethod.setRequestHeader("stid", this.taskId);
			// ret is the HTTP status of the "endup" call; anything but 200 fails the upload.
			int ret = client.executeMethod(getMethod);
			System.out.println(System.currentTimeMillis() + ","+ "上传完毕，结果：" + ret);
			if (ret != 200) {
				throw new IOException("finish upload failed: " + ret);
			}
		}catch(Exception e){
			// A failed upload reaches the caller, as the exception of run().
			throw new RuntimeException(e);
		}finally{
			try {
				if(ins != null){
					ins.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(method != null){
				method.releaseConnection();
			}
			
			if(getMethod != null){
				getMethod.releaseConnection();
			}
		}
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

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

}
