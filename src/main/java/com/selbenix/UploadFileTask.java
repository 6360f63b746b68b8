/*
 * Uploads one block of a local file, read from a separate part file, with a single HTTP PUT to the
 * transfer URL. The request carries headers naming the write operation, the task number, the block
 * id and the stid. The constructor fills every field, and the setters can replace them before
 * run() is called. Both a non-200 answer and any exception end run() with a RuntimeException. The
 * stream and the connection are released on every path, but the part file is removed only after a
 * successful upload.
 */
package com.selbenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

public class UploadFileTask implements Runnable {
    private BlockInfo block;

    private String transferUrl;

    private String taskId;

    private String taskNo;

    private String localFilePath;

    public UploadFileTask(BlockInfo block, String transferUrl, String taskId,
	    String taskNo, String filePath) {
	this.block = block;
	this.transferUrl = transferUrl;
	this.taskId = taskId;
	this.taskNo = taskNo;
	this.localFilePath = filePath;
    }

    public void run() {
	System.out.println("正在上传文件，请稍后。。。");
	PutMethod method = null;
	InputStream ins = null;
	File file = null;
	boolean uploaded = false;
	try {
	    HttpClient client = new HttpClient();
	    // 设置超时时间
	    client.getHttpConnectionManager().getParams()
		    .setConnectionTimeout(50000);
	    // The part file name is the base path plus ".part" plus the block id, so "/tmp/a.zip" with
	    // block 3 reads "/tmp/a.zip.part3". If that file is missing, FileInputStream throws and
	    // the exception ends up wrapped below.
	    file = new File(localFilePath + ".part" + this.block.getBlockId());
	    ins = new FileInputStream(file);
	    // 设置javabeen的上传资源
	    method = new PutMethod(transferUrl);
	    // The declared content length comes from the BlockInfo and not from the file's size, so
	    // the part file must hold exactly getBlockSize() bytes for the request to match.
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
	    uploaded = true;

	} catch (Exception e) {
	    // run() cannot throw checked exceptions, so the cause is wrapped to reach the thread or
	    // executor that runs this task.
	    throw new RuntimeException(e);
	} finally {
	    // ins is still null when opening the part file failed, and in that case nothing is closed
	    // or deleted.
	    if (ins != null) {
		try {
		    // close() runs before delete(), so if close throws, the catch below skips the delete
		    // and the part file stays on disk even after a successful upload.
		    ins.close();
		    // The part file is deleted once its block is uploaded; a failed block keeps it, so
		    // that it can be sent again.
		    if (uploaded) {
			file.delete();
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	    // method is null when the failure happened before the PutMethod was created.
	    if (method != null) {
		method.releaseConnection();
	    }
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

    public void setLocalFilePath(String localFilePath) {
	this.localFilePath = localFilePath;
    }

    public String getLocalFilePath() {
	return localFilePath;
    }

}
