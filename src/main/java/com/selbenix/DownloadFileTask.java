/*
 * Fetches one numbered block from the transfer URL and saves it to its own part file, as a
 * Runnable. run() opens the file savePath + ".part" + block id, sends a PUT carrying the headers
 * method=read, taskNo, blockId and stid, and writes the whole response body into that file; for
 * savePath "/tmp/f" and block 3 the file is "/tmp/f.part3". Any failure leaves run() as a
 * RuntimeException wrapping the cause, and the finally block releases the connection and closes
 * the file in every case.
 */
package com.selbenix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PutMethod;

public class DownloadFileTask implements Runnable {

	private String transferUrl; 
	private String taskId; 
	private String taskNo;
	private String savePath; 
	private BlockInfo block;
	
	/**
	 * block must not be null, since run() reads its id for both the file name and the blockId
	 * header.
	 */
	public DownloadFileTask(BlockInfo block,String transferUrl, String taskId, String taskNo, String savePath){
		this.transferUrl = transferUrl; 
		this.taskId = taskId; 
		this.taskNo = taskNo;
		this.savePath = savePath; 
		this.block = block;
	}
	
	@Override
	public void run() {
		System.out.println("正在下载文件，请稍后。。");
		PutMethod method = null;
		OutputStream os = null;
		try {
			// The part file is created or emptied before the request is sent, so it exists, empty,
			// even when the request fails and run() throws.
			os = new FileOutputStream(savePath + ".part" + block.getBlockId());
			// Each run() builds its own HttpClient, so tasks share no connection state.
			HttpClient client = new HttpClient();
			method = new PutMethod(this.transferUrl);
			method.setRequestHeader("method", "read");
			method.setRequestHeader("taskNo", this.taskNo);
			method.setRequestHeader("blockId", String.valueOf(this.block.getBlockId()));
			method.setRequestHeader("stid", this.taskId);
			
			client.getHttpConnectionManager().getParams().setConnectionTimeout(50000);
			// Only a 200 answer is written as block data.
			int status = client.executeMethod(method);
			if (status != 200) {
				throw new IOException("read block failed: " + status);
			}
			// The whole body is held in memory before it is written, so memory use grows with the
			// block size.
			byte[] bts = method.getResponseBody();
			os.write(bts);
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			if(method != null){
				method.releaseConnection();
			}
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	
	public void setTransferUrl(String transferUrl){
		this.transferUrl = transferUrl;
	}
	
	public String getTransferUrl(){
		return this.transferUrl;
	}
	
	
	public void setTaskId(String taskId){
		this.taskId = taskId;
	}
	
	public String getTaskId(){
		return this.taskId;
	}
	
	public void setTaskNo(String taskNo){
		this.taskNo = taskNo;
	}
	
	public String getTaskNo(){
		return this.taskNo;
	}
	
	public void setSavePath(String savePath){
		this.savePath = savePath;
	}
	
	public String getSavePath(){
		return this.savePath;
	}
	
	public void setBlock(BlockInfo block){
		this.block = block;
	}
	
	public BlockInfo getBlock(){
		return this.block;
	}

}
