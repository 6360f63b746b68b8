/*
 * Downloads a whole file in one request, without blocks, as a Runnable. run() sends a PUT to
 * transferUrl with headers method=down, taskNo and stid, then copies the response body to savePath
 * through a 64 KiB buffer, so memory use stays fixed whatever the file size. A non-200 status or
 * any I/O error leaves run() as a RuntimeException; the finally block closes the response stream,
 * releases the connection and closes the output file, printing any close error instead of throwing
 * it.
 */
package com.selbenix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PutMethod;

/***
 * 多线程无分块下载
 * 
 *
 **/
public class NoBlockDownloadTask implements Runnable {

	private String transferUrl; 
	private String taskId; 
	private String taskNo;
	private String savePath;
	
	public NoBlockDownloadTask(String transferUrl, String taskId, String taskNo, String savePath){
		this.transferUrl = transferUrl; 
		this.taskId = taskId; 
		this.taskNo = taskNo;
		this.savePath = savePath; 
	}
	
	@Override
	public void run() {
		System.out.println("正在下载文件，请稍后。。");
		PutMethod method = null;
		OutputStream os = null;
		InputStream instream =  null;
		try {
			// savePath is created or emptied before the request, so a failed download leaves an
			// empty or partial file, and run() throws.
			os = new FileOutputStream(savePath);
			HttpClient client = new HttpClient();
			method = new PutMethod(this.transferUrl);
			method.setRequestHeader("method", "down");
			method.setRequestHeader("taskNo", this.taskNo);
			method.setRequestHeader("stid", this.taskId);
			
			// Only the connect step is bounded, by 50000 ms.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(50000);
			int status = client.executeMethod(method);
			if (status != 200) {
				throw new IOException("download data failed: " + status);
			}
			
			byte[] buffer = new byte[1024 * 64];
			int len = 0;
			instream = method.getResponseBodyAsStream();
			// read returns -1 at the end of the body, which ends the loop; with a non-empty buffer
			// it never returns 0.
			while((len = instream.read(buffer, 0, buffer.length)) > 0){
				os.write(buffer, 0, len);
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			if(instream != null){
				try {
					instream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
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
	
}
