/*
 * Acts as a client for a remote file-storage API. init reads app.id, app.key and server.url from
 * the "app" resource bundle, then dispatch asks that server for an API address, stores it in the
 * static url shared by all instances, and pings it. Each user-facing call gets a cached or fresh
 * session from connect, fills a parameter map, and signs it in makeRequest with getSign. It posts
 * the map through reInvoke (up to three tries) or directly, then checks the XML reply with
 * getCpBody and isSuccess and reads fields by XPath. Failures come back as null, false or "-1",
 * with details in errorInfo, which getLastError returns. Uploads and downloads first create a task
 * through the API, then move data in 8 MiB ranges to the task's transfer URL.
 */
package com.selbenix;

import com.google.gson.Gson;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * 使用该jar包接入口袋盘的客户端
 */
public class PocketDisk {
	/**
	 * 接入口袋盘的标准间,用来向口袋盘服务器请求
	 */
	private Client client;
	/**
	 * 用来保存向口袋盘服务器请求产生的响应
	 */
	private ClientResponse cp;
	/**
	 * 在口袋盘平台申请的到应用ID号
	 */
	private String appid;
	/**
	 * 在口袋盘平台申请的到应用key
	 */
	private String appkey;
	/**
	 * 服务器分配的应用服务器的地址
	 */
	public static String url;
	/**
	 * 上服务器的地址
	 */
	private String connectUrl;
	/**
	 * 保存当前所有在线的用户
	 */
	private Map<String, UserInfo> userInfos;
	/**
	 * 认证码的过期时间,默认10（单位：分钟)
	 */
	private int timeout = 10 * 60 * 1000;
	/**
	 * 保存api上次调用错误的信息
	 */
	private ErrorInfo errorInfo;
	/**
	 * Used only by accessDownloadUrl and accessUploadloadUrl, which get JSON text wrapped inside
	 * an XML String element.
	 */
	Gson gson = new Gson();
	/**
	 * 用于文件分片,默认文件分片大小为8M
	 */
	private static final int PARTSIZE = 8 * 1024 * 1024;

	/**
	 * 在使用这个类的api之前,首先要初始化,这里需要用到应用的id和key
	 *
	 */
	public void init() throws Exception {
		// Recreating the map here drops every cached session, so a second init forces each user to
		// reconnect. Before init the map is null, so the lookup in connect throws, and its catch
		// turns that into a null result.
		userInfos = new HashMap<String, UserInfo>();
		try {
			// Missing keys or a missing bundle throw MissingResourceException, which the catch
			// below turns into the generic "Init Failed" after recording ErrorCode_Config_Invalid.
			ResourceBundle rb = ResourceBundle.getBundle("app");
			appid = rb.getString("app.id");
			appkey = rb.getString("app.key");
			connectUrl = rb.getString("server.url");
			// connectUrl always ends in a slash after this, so the dispatch path appended in
			// dispatch starts after a separator.
			if (!connectUrl.endsWith("/")) {
				connectUrl += "/";
			}
			// One Jersey client is created here and reused for every API request; the file
			// transfers and the ping use separate commons-httpclient instances.
			client = Client.create();
		} catch (Exception ex) {
			// The cause is only printed; callers see the generic message and can read the code
			// through getLastError.
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Config_Invalid, "config invalid");
			ex.printStackTrace();
			throw new Exception("Init Failed");
		}
		// 开启一个连接
		dispatch();
	}

	/**
	 * 获取口袋果根据文件id获取该一文件信息
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @param fileId 文件id
	 */
	public FileInfo getFileInfo(String userCode, String fileId) {
		// Looks only among the entries listed for the user's app directory, one level deep, and
		// matches ids exactly. It returns null when there is no session, the listing fails, or no
		// entry has that id.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return null;
		// A full listing is fetched on every call, so the cost grows with the number of entries in
		// the directory.
		List<FileInfo> files = listFiles(userInfo, userInfo.getAppDirId());
		if (files == null)
			return null;
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).getId().equals(fileId)) {
				return files.get(i);
			}
		}
		return null;
	}

	/**
	 * 创建文件夹
	 * 
	 * @param userCode   文件拥有者用户ID
	 * @param parentDirId 父文件夹的Id
	 * @param dirName    新建的文件夹名称
	 * @return 创建文件夹是否成功
	 */
	private boolean createDir(String userCode, String parentDirId, String dirName) {
		// Posts once, straight to the current url, without reInvoke, so a failing server is not
		// retried and no re-dispatch happens.
		boolean result = false;
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return false;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_dir_add_id");
			paramMap.put("dirid", parentDirId);
			paramMap.put("dname", dirName);
			// The address is read from the static url at call time, so an earlier dispatch or
			// access call made by any instance decides where this request goes.
			WebResource res = client.resource(url + PocketDiskConst.Api_path);
			res = makeRequest(res, userInfo, paramMap);
			// All parameters go as query parameters added by makeRequest; the posted entity is an
			// empty string.
			cp = res.entity("").post(ClientResponse.class);
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				result = true;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when createDir file");
			e.printStackTrace();
			return false;
		}
		return result;
	}

	/**
	 * 重命名文件夹
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @param fileId  文件Id
	 * @param newName 文件的新名称
	 * @return 重命名文件夹是否成功
	 */
	private boolean renameDir(String userCode, String fileId, String newName) {
		// Same single-attempt pattern as createDir; isdir "true" tells the server the id names a
		// folder, and renameFile sends "false" for the same method.
		boolean result = false;
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return false;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_pdfile_rename_id");
			paramMap.put("fileid", fileId);
			paramMap.put("newname", newName);
			paramMap.put("isdir", "true");
			WebResource res = client.resource(url + PocketDiskConst.Api_path);
			res = makeRequest(res, userInfo, paramMap);
			cp = res.entity("").post(ClientResponse.class);
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				result = true;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when rename dir");
			e.printStackTrace();
			return false;
		}
		return result;
	}

	/**
	 * 重命名文件
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @param fileId  文件Id
	 * @param newName 文件新名称
	 * @return 重命名文件是否成功
	 */
	public boolean renameFile(String userCode, String fileId, String newName) {
		// Unlike the folder variant, this goes through reInvoke, so up to three attempts are made
		// and the API address may be re-dispatched between them.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return false;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_pdfile_rename_id");
			paramMap.put("fileid", fileId);
			paramMap.put("newname", newName);
			paramMap.put("isdir", "false");
			// A null response means all three attempts failed, so no body is read.
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return false;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when rename file");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 删除文件夹
	 * 
	 * @param userCode   文件拥有者用户ID
	 * @param fileId     文件Id
	 * @param iscomplete 是否彻底删除
	 * @return 删除文件夹是否成功
	 */
	private boolean deleteDir(String userCode, String fileId, String iscomplete) {
		// iscomplete is passed to the server as the caller's string, with no check. If an
		// exception occurs, result stays false and the method falls through to return it.
		boolean result = false;
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return false;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_pdfile_del_id");
			paramMap.put("fileid", fileId);
			paramMap.put("isdir", "true");
			paramMap.put("iscomplete", iscomplete);
			WebResource res = client.resource(url + PocketDiskConst.Api_path);
			res = makeRequest(res, userInfo, paramMap);
			cp = res.entity("").post(ClientResponse.class);
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				result = true;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when delete dir");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 删除文件
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @param fileId  文件Id
	 * @return 删除文件是否成功
	 */
	public boolean deleteFile(String userCode, String fileId) {
		// Always sends iscomplete "true" and isdir "false"; the folder variant lets the caller
		// choose the first.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return false;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_pdfile_del_id");
			paramMap.put("fileid", fileId);
			paramMap.put("isdir", "false");
			paramMap.put("iscomplete", "true");
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return false;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when delete file");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 移动文件
	 * 
	 * @param userCode     文件拥有者用户ID
	 * @param files        文件Id与是否是文件夹("true"/"false")的映射
	 * @param targetDiskId 目标磁盘
	 * @param targetDirId  目标文件夹Id
	 * @return 移动文件是否成功
	 */
	private boolean moveFiles(String userCode, Map<String, String> files, String targetDiskId, String targetDirId) {
		// Splits the id map into folder ids and file ids, joined with commas. It sends one move
		// request for the folders and, only if that succeeds, one for the files. Any value other
		// than exactly "true" counts as a file. Example: {"a":"true","b":"false","c":"true"} gives
		// folder ids "a,c" (order follows HashMap iteration) and file ids "b".
		boolean result = false;
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return false;
		StringBuffer dirIdsSB = new StringBuffer();
		StringBuffer fileIdsSB = new StringBuffer();
		Set<Entry<String, String>> set = files.entrySet();
		for (Entry<String, String> e : set) {
			if (e.getValue().equals("true")) {
				dirIdsSB.append(e.getKey());
				dirIdsSB.append(",");
			} else {
				fileIdsSB.append(e.getKey());
				fileIdsSB.append(",");
			}
		}
		String dirIdsStr = dirIdsSB.toString();
		String fileIdsStr = fileIdsSB.toString();
		// Drops the trailing comma left by the loop, e.g. "a,c," becomes "a,c". An empty group
		// stays "" and is still sent as its own request.
		if (dirIdsStr.endsWith(",")) {
			dirIdsStr = dirIdsStr.substring(0, dirIdsStr.length() - 1);
		}
		if (fileIdsStr.endsWith(",")) {
			fileIdsStr = fileIdsStr.substring(0, fileIdsStr.length() - 1);
		}
		// The two requests are separate. If the folders move and the file request fails, the
		// method returns false even though the folders were already moved.
		boolean movedDirs = moveFilesAndDirs(true, dirIdsStr, targetDiskId, targetDirId, userInfo);
		if (movedDirs) {
			boolean movedFiles = moveFilesAndDirs(false, fileIdsStr, targetDiskId, targetDirId, userInfo);
			if (movedFiles) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sends one move request for ids of a single kind, posted once to the current url without
	 * retry.
	 */
	private boolean moveFilesAndDirs(boolean isDir, String fileIds, String targetDiskId, String targetDirId,
			UserInfo userInfo) {
		boolean result = false;
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "selbenix_api_pdfile_move_id");
		paramMap.put("isdir", isDir ? "true" : "false");
		paramMap.put("fileid", fileIds);
		paramMap.put("targetdiskid", targetDiskId);
		paramMap.put("targetdirid", targetDirId);
		try {
			WebResource res = client.resource(url + PocketDiskConst.Api_path);
			res = makeRequest(res, userInfo, paramMap);
			cp = res.entity("").post(ClientResponse.class);
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				result = true;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when delete file");
			e.printStackTrace();
			return false;
		}
		return result;
	}

	/**
	 * 拷贝文件
	 * 
	 * @param userCode     文件拥有者用户ID
	 * @param files        文件Id与是否是文件夹("true"/"false")的映射
	 * @param diskId       源磁盘
	 * @param targetDiskId 目标磁盘
	 * @param targetDirId  目标文件夹Id
	 * @return 拷贝文件是否成功
	 */
	private boolean copyFiles(String userCode, Map<String, String> files, String diskId, String targetDiskId,
			String targetDirId) {
		// Same split-and-two-requests flow as moveFiles, with the extra source diskId passed to
		// both requests.
		boolean result = false;
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return false;
		StringBuffer dirIdsSB = new StringBuffer();
		StringBuffer fileIdsSB = new StringBuffer();
		Set<Entry<String, String>> set = files.entrySet();
		for (Entry<String, String> e : set) {
			if (e.getValue().equals("true")) {
				dirIdsSB.append(e.getKey());
				dirIdsSB.append(",");
			} else {
				fileIdsSB.append(e.getKey());
				fileIdsSB.append(",");
			}
		}
		String dirIdsStr = dirIdsSB.toString();
		String fileIdsStr = fileIdsSB.toString();
		if (dirIdsStr.endsWith(",")) {
			dirIdsStr = dirIdsStr.substring(0, dirIdsStr.length() - 1);
		}
		if (fileIdsStr.endsWith(",")) {
			fileIdsStr = fileIdsStr.substring(0, fileIdsStr.length() - 1);
		}
		// The file ids are copied only after the folder copy reports success.
		boolean copiedDirs = copyFilesAndDirs(true, diskId, dirIdsStr, targetDiskId, targetDirId, userInfo);
		if (copiedDirs) {
			boolean copiedFiles = copyFilesAndDirs(false, diskId, fileIdsStr, targetDiskId, targetDirId, userInfo);
			if (copiedFiles) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sends one copy request for ids of a single kind. diskId names the source and targetdiskid
	 * the destination, and there is no retry.
	 */
	private boolean copyFilesAndDirs(boolean isDir, String diskId, String fileIds, String targetDiskId,
			String targetDirId, UserInfo userInfo) {
		boolean result = false;
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "selbenix_api_pdfile_copy_id");
		paramMap.put("diskid", diskId);
		paramMap.put("isdir", isDir ? "true" : "false");
		paramMap.put("fileid", fileIds);
		paramMap.put("targetdiskid", targetDiskId);
		paramMap.put("targetdirid", targetDirId);
		try {
			WebResource res = client.resource(url + PocketDiskConst.Api_path);
			res = makeRequest(res, userInfo, paramMap);
			cp = res.entity("").post(ClientResponse.class);
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				result = true;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when delete file");
			e.printStackTrace();
			return false;
		}
		return result;
	}

	/**
	 * 根据文件id获取文件信息
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @param fileId  文件Id
	 * @param isDir   是否是文件夹
	 * @return 文件信息
	 */
	private FileInfo getFileInfoById(String userCode, String fileId, String isDir) {
		// Fetches one entry and maps its fields into a FileInfo. On an exception it prints the
		// trace and returns null; errorInfo keeps whatever isSuccess or an earlier call left
		// there.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return null;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_pdfile_get_id");
			paramMap.put("fileid", fileId);
			paramMap.put("isdir", isDir);
			WebResource res = client.resource(url + PocketDiskConst.Api_path);
			res = makeRequest(res, userInfo, paramMap);
			cp = res.entity("").post(ClientResponse.class);
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				// Absolute XPath from the document root; a missing entry makes the next line
				// throw, which ends in the catch.
				Node entryNode = root.selectSingleNode("/selbenix_api_pdfile_get_id/entry");
				String id = entryNode.selectSingleNode("id").getText();
				String name = entryNode.selectSingleNode("name").getText();
				String bimage = entryNode.selectSingleNode("b_image").getText();
				String lastModified = entryNode.selectSingleNode("last_modified").getText();
				String iconUrl = entryNode.selectSingleNode("icon_url").getText();
				String size = "";
				// Size is read only when isDir is exactly "false"; any other string leaves the
				// size unset.
				if (isDir.equals("false"))
					size = entryNode.selectSingleNode("size").getText();
				FileInfo file = new FileInfo();
				file.setIconUrl(iconUrl);
				file.setId(id);
				// Boolean.valueOf treats only "true" (ignoring case) as true, so any other b_image
				// text gives false.
				file.setImage(Boolean.valueOf(bimage));
				file.setLastModified(lastModified);
				file.setName(name);
				if (isDir.equals("false"))
					file.setSize(Long.valueOf(size));
				return file;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * 获取存储在口袋盘目录下的文件列表,可获取到文件的部分属性
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @return 文件信息列表
	 */
	public List<FileInfo> listFiles(String userCode) {
		// Lists only the user's app directory, whose id came from the connect reply.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return null;
		return listFiles(userInfo, userInfo.getAppDirId());
	}

	/**
	 * 将指定路径下的file文件上传到口袋盘存储目录下
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @param file    从磁盘路径获得的文件对象
	 * @return 上传文件所返回的Id号
	 */
	public String uploadFile(String userCode, File file) {
		// Runs in three steps: create an upload task carrying the file's name, size, modification
		// time and hash; send the bytes with uploadFileByTask; then re-list the app directory to
		// find the new id by name. "-1" is returned on every failure path except a null response
		// from reInvoke, which returns null.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return "-1";
		try {
			// The timestamp is written as year-month-day hours:minutes:seconds in the JVM's
			// default time zone.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_file_upload_task_id");
			paramMap.put("dirid", String.valueOf(userInfo.getAppDirId()));
			paramMap.put("fname", file.getName());
			paramMap.put("fsize", String.valueOf(file.length()));
			paramMap.put("lastmodified", df.format(new Date(file.lastModified())));
			// Hashes the whole file before any network call, so large files are read twice: once
			// here and once during transfer.
			paramMap.put("md5", Hash.getHashString(file));
			paramMap.put("crc32", "crc32");
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				Node taskNode = root.selectSingleNode("/selbenix_api_file_upload_task_id/task");

				// tid, task_no and transfer_url feed the stid and taskNo headers and the target
				// address of every transfer request.
				String tid = taskNode.selectSingleNode("tid").getText();
				String taskNo = taskNode.selectSingleNode("task_no").getText();
				String transferUrl = taskNode.selectSingleNode("transfer_url").getText();

				// Offset 0 means the whole file is sent, in PARTSIZE chunks.
				String ret = uploadFileByTask(file, tid, taskNo, transferUrl, 0);
				if (!ret.equalsIgnoreCase("ok")) {
					return "-1";
				} else {
					// The server reply gives no id, so the file is found by name, ignoring case,
					// and the first match wins. If "Report.txt" and "report.txt" both exist,
					// either id may come back. A null listing makes the loop throw, which the
					// catch turns into "-1".
					List<FileInfo> files = listFiles(userCode);
					String fileId = "-1";
					for (FileInfo cloudFile : files) {
						if (file.getName().equalsIgnoreCase(cloudFile.getName())) {
							fileId = cloudFile.getId();
							break;
						}
					}
					if (fileId.equals("-1")) {
						errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Operation_Failed,
								"file upload failed ");
					}
					return fileId;
				}
			} else {
				return "-1";
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when upload file");
			e.printStackTrace();
			return "-1";
		}
	}

	/**
	 * 获取口袋盘中图片文件的缩略图URL
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @param fileId  文件Id号
	 * @return 缩略图URL地址
	 */
	public String getThumb(String userCode, String fileId) {
		// Returns the thumbnail URL text from the reply, or null on no session, failed calls or an
		// exception.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return null;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_thumb_get_id");
			paramMap.put("fileid", fileId);
			// The thumbtype value is sent as given.
			paramMap.put("thumbtype", "2");
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				Node node = root.selectSingleNode("/selbenix_api_thumb_get_id/thumb/url");
				return node.getText();
			} else {
				return null;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when get file thumb");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 下载文件
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @param fileId  文件Id
	 * @param savePath 保存目录
	 * @param fileName 保存的文件名
	 * @return  下载是否成功
	 */
	public boolean downloadFile(String userCode, String fileId, String savePath, String fileName) {
		// Creates a download task, then fetches the whole range [0, size) into savePath + fileName
		// through downloadByTask. Returns true only when the task was created and the transfer
		// returned "ok".
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return false;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_file_download_task_id");
			paramMap.put("fileid", fileId);
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return false;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				Node taskNode = root.selectSingleNode("/selbenix_api_file_download_task_id/task");
				String tid = taskNode.selectSingleNode("tid").getText();
				String taskNo = taskNode.selectSingleNode("task_no").getText();
				// The size comes from the task reply; non-numeric text throws
				// NumberFormatException, which the catch reports as false.
				long fileSize = Long.parseLong(taskNode.selectSingleNode("size").getText());
				String transferUrl = taskNode.selectSingleNode("transfer_url").getText();
				// 下载文件
				String ret = downloadByTask(savePath, tid, taskNo, transferUrl, fileSize, 0, fileSize, fileName);

				// Every result other than "ok" is one of downloadByTask's error messages, such as
				// an invalid file name or a failed range, and is reported here only as false.
				if (!ret.equalsIgnoreCase("ok")) {
					return false;
				} 
			} else {
				return false;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when download file");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 获取口袋盘中某一文件的下载地址
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @param fileId  文件Id
	 * @return 文件的下载地址
	 */
	public String getDownloadUrl(String userCode, String fileId) {
		// Returns the download URL text for a file (isdir "false"), or null on failure.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return null;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_downloadurl_get_id");
			paramMap.put("fileid", fileId);
			paramMap.put("isdir", "false");
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				Node node = root.selectSingleNode("/selbenix_api_downloadurl_get_id/download/url");

				return node.getText();
			} else {
				return null;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when get download url");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 将文件外链至轻话云平台中的下载路径
	 * 
	 * @param userCode    文件拥有者用户ID
	 * @param fileId     文件Id
	 * @return 轻话下载路径
	 */
	public String generalQHDownloadUrl(String userCode, String fileId) {
		// Reads the URL from the reply's String element; a reply without that element throws
		// inside the try and yields null.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return null;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_qh_downurl_get");
			paramMap.put("fileid", fileId);
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				Node node = root.selectSingleNode("/selbenix_api_qh_downurl_get/String");
				return node.getText();
			} else {
				return null;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when get generalQHDownloadUrl");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取轻话上传的URL地址
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @return 轻话上传路径
	 */
	public String generalQHUploadUrl(String userCode) {
		// Asks for an upload URL tied to the user's app directory id.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return null;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_qh_upurl_get");
			// String.valueOf on the stored id gives "null" for a null id instead of throwing.
			paramMap.put("dirid", String.valueOf(userInfo.getAppDirId()));
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				Node node = root.selectSingleNode("/selbenix_api_qh_upurl_get/String");
				return node.getText();
			} else {
				return null;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when get download url");
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * 记录轻话上传日志
	 * 
	 * @param userCode   文件拥有者用户ID
	 * @param accessCode 访问码
	 * @param fileName   文件名
	 * @return 记录日志结果
	 */
	public String addQHUploadLog(String userCode,String accessCode,String fileName) {
		// Returns the literal "ok" on success and null otherwise; no reply content is read.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return null;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_qh_upload_log_add");
			paramMap.put("accesscode", accessCode);
			paramMap.put("fname", fileName);
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				return "ok";
			} else {
				return null;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when get download url");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取记录的口袋盘的日志记录信息
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @param url     轻话的下载地址
	 */
	public List<FileInfo> findQHUploadList(String userCode, String url) {
		// Parses the reply exactly like the private listFiles, with the same entry fields, and
		// sets size 0 for folders.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return null;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_qh_upload_file_list");
			paramMap.put("url", url);
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				// Relative XPath evaluated from the root element, so entries must be direct
				// children of its entries child; none gives an empty list, not null.
				List<Node> nodes = root.selectNodes("entries/entry");
				List<FileInfo> files = new ArrayList<FileInfo>();
				for (Node node : nodes) {
					FileInfo fileInfo = new FileInfo();
					fileInfo.setId(node.selectSingleNode("id").getText());
					fileInfo.setName(node.selectSingleNode("name").getText());
					fileInfo.setImage("true".equalsIgnoreCase(node.selectSingleNode("b_image").getText()));
					fileInfo.setLastModified(node.selectSingleNode("last_modified").getText());
					fileInfo.setIconUrl(node.selectSingleNode("icon_url").getText());
					if (!"true".equalsIgnoreCase(node.selectSingleNode("b_directory").getText())) {
						fileInfo.setSize(Long.parseLong(node.selectSingleNode("size").getText()));
					} else {
						fileInfo.setSize(0L);// 文件夹,大小为0
					}
					files.add(fileInfo);
				}
				return files;
			} else {
				return null;
			}

		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when get download url");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 对口袋盘下载路径进行访问
	 * 
	 * @param apiUrl     API服务器地址
	 * @param accessCode 访问码
	 * @param clientIP   客户端IP
	 * @return 文件信息
	 */
	public PDFileInfo accessDownloadUrl(String apiUrl, String accessCode, String clientIP) {
		// Needs no user session. reInvoke gets null, so the parameters go unsigned through
		// buildParamStr.
		try {
			// Overwrites the static url for every instance, so later calls of any user go to
			// apiUrl until a dispatch replaces it.
			url = apiUrl;
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_qh_url_access");
			paramMap.put("accesscode", accessCode);
			paramMap.put("clientip", clientIP);
			cp = reInvoke(null, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				Node node = root.selectSingleNode("/selbenix_api_qh_url_access/String");
				// The JSON text is mapped by Gson onto PDFileInfo by field name; unknown JSON
				// fields are ignored.
				String gsonStr = node.getText();
				return gson.fromJson(gsonStr, PDFileInfo.class);
			} else {
				return null;
			}

		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when get accessDownloadUrl");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 对口袋盘上传路径进行访问
	 * 
	 * @param apiUrl     API服务器地址
	 * @param accessCode 访问码
	 * @param clientIP   客户端IP
	 * @return 口袋盘上传的url信息
	 */
	public QingHuaUrlInfo accessUploadloadUrl(String apiUrl, String accessCode, String clientIP) {
		// Sends the same method and parameters as accessDownloadUrl; only the Gson target type,
		// QingHuaUrlInfo, differs. It also overwrites the static url.
		try {
			url = apiUrl;
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_qh_url_access");
			paramMap.put("accesscode", accessCode);
			paramMap.put("clientip", clientIP);
			cp = reInvoke(null, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				Node node = root.selectSingleNode("/selbenix_api_qh_url_access/String");
				String gsonStr = node.getText();
				return gson.fromJson(gsonStr, QingHuaUrlInfo.class);
			} else {
				return null;
			}

		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when accessUploadloadUrl");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取口袋果根据文件id获取该文件的文档提要信息
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @param fileId  文件Id
	 * @return 文档的提要信息
	 */
	public String getDocUrl(String userCode, String fileId) {
		// Returns the document URL text from the reply's String element, or null on failure.
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return null;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_doc_url_id");
			paramMap.put("fileid", fileId);
			paramMap.put("isdir", "false");
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				Node node = root.selectSingleNode("/selbenix_api_doc_url_id/String");
				return node.getText();
			} else {
				return null;
			}

		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when get doc url");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取API服务器地址并检测其是否可用
	 * 
	 * @throws Exception
	 */
	public void dispatch() throws Exception {
		// Sends an unsigned GET to connectUrl plus the dispatch path and stores the returned
		// address in the static url. It then pings that address before returning, so an
		// unreachable server fails here and not on the first API call.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "selbenix_api_get_api_url");
		// The clientIP parameter is always the loopback address here.
		paramMap.put("clientIP", "127.0.0.1");
		WebResource res = client.resource(connectUrl + PocketDiskConst.Api_dispatch_path);
		res = buildParamStr(res, paramMap);
		// No retry here; reInvoke calls this method as its recovery step, so a failure here ends
		// that retry loop with an exception.
		cp = res.get(ClientResponse.class);
		String bodyStr = getCpBody(cp);
		if (isSuccess(bodyStr)) {
			// If the dispatch reply is not 2xx, getCpBody returns null and isSuccess is false. The
			// else branch then parses null, and the resulting exception, not the "Init Failed"
			// text, reaches the caller.
			Document document = parseXml(bodyStr);
			Element root = document.getRootElement();
			Node node = root.selectSingleNode("/selbenix_api_get_api_url/server_info/url");
			// Static, so this address is shared by all instances and may be overwritten later by
			// reInvoke's retries or the access methods.
			url = node.getText();
			if (!url.endsWith("/")) {
				url += "/";
			}
			try {
				// This local HttpClient hides the Jersey client field and is used only for the
				// ping.
				HttpClient client = new HttpClient();
				GetMethod method = new GetMethod(url + "ping");
				int ret = client.executeMethod(method);
				// Integer division keeps the status class: 200 or 204 gives 2 and passes, while
				// 301 gives 3 and 503 gives 5, both of which fail.
				if (ret / 100 != 2) {
					throw new Exception("Ping PocketDisk API server failed," + "the return code is " + ret + ".");
				}
			} catch (Exception ex) {
				// Any ping failure, including a connection error thrown by executeMethod, ends as
				// the generic "Init Failed".
				errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_No_Service,"Service ");
				ex.printStackTrace();
				throw new Exception("Init Failed");
			}
		} else {
			Document document = parseXml(bodyStr);
			Element root = document.getRootElement();
			Node node = root.selectSingleNode("/selbenix_api_get_api_url/error_info/msg");
			throw new Exception("Init Failed," + node.getText());
		}
	}

	/**
	 * 用指定的用户代码获取连接
	 * 
	 * @param userCode 文件拥有者用户ID
	 * @return 初始连接
	 */
	public UserInfo connect(String userCode) {
		try {
			UserInfo userInfo = userInfos.get(userCode);
			// The session lifetime slides: each cache hit within timeout (600000 ms) of the last
			// access renews it. For example, a session last used at t and used again at t+9 min
			// stays valid until t+19 min. An expired or missing entry triggers a new
			// selbenix_api_connect.
			if (userInfo != null && System.currentTimeMillis() < userInfo.getLastAccessTime() + timeout) {
				userInfo.setLastAccessTime(System.currentTimeMillis());
				return userInfo;
			}
			// A fresh connect is sent unsigned (reInvoke with null user), since the auth code does
			// not exist yet.
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_connect");
			paramMap.put("usercode", userCode);
			paramMap.put("appid", appid);
			cp = reInvoke(null, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				userInfo = new UserInfo();
				userInfo.setUserCode(userCode);
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				// connect_code becomes the authcode that makeRequest adds to every signed request
				// for this user.
				Node node = root.selectSingleNode("/selbenix_api_connect/user_info/connect_code");
				String authCode = node.getText();
				userInfo.setAuthCode(authCode);
				// app_dir_id is the folder every listing, upload and QH upload-URL call uses.
				Node appDirNode = root.selectSingleNode("/selbenix_api_connect/user_info/app_dir_id");
				String appDirId = appDirNode.getText();
				userInfo.setAppDirId(appDirId);
				userInfo.setLastAccessTime(System.currentTimeMillis());
				// Replaces any expired entry for the same user; entries are never removed
				// otherwise.
				userInfos.put(userCode, userInfo);
				return userInfo;
			} else {
				// A failed connect caches nothing, so the next call for that user tries again.
				return null;
			}
		} catch (Exception ex) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when connect");
			ex.printStackTrace();
			return null;
		}
	}

	// 最多请求3次，失败时重新获取服务器地址后重试
	private ClientResponse reInvoke(UserInfo userInfo, Map<String, String> paramMap) throws Exception {
		// Local variable that hides the cp field; callers store the result into the field
		// themselves.
		ClientResponse cp = null;
		// At most three attempts are made. No response, or a 4xx or 5xx status, triggers
		// dispatch(), which rewrites the static url. The WebResource is rebuilt inside the loop so
		// the next attempt uses that new address and, through makeRequest, a fresh timestamp and sign.
		// After the third failure null is returned; an exception from dispatch() propagates to the
		// caller.
		for (int i = 0; i < 3; i++) {
			WebResource res = client.resource(url + PocketDiskConst.Api_path);
			// Without a session, the parameters are sent unsigned; with one, makeRequest adds
			// auth, timestamp and sign to the same map each pass.
			if (userInfo == null)
				res = buildParamStr(res, paramMap);
			else
				res = makeRequest(res, userInfo, paramMap);
			try {
				// Any Throwable from the post, including connection errors, is swallowed, so the
				// status check below decides whether to retry.
				cp = res.post(ClientResponse.class);
			} catch (Throwable e) {
			}
			// A 503 gives 5 and is retried. A 302 gives 3 and is accepted and returned, and
			// getCpBody then turns it into a null body.
			if (cp == null || cp.getStatus() / 100 == 4 || cp.getStatus() / 100 == 5) {
				if (cp != null)
					cp.close();
				// i == 2 is the third attempt, so dispatch is not called after the last failure.
				if (i == 2) {
					System.out.println("retry times ==2,invoke failed ,return");
					return null;
				}
				System.out.println("invoke failed,now retry it ..");
				dispatch();
			} else {
				break;
			}
		}
		return cp;
	}

	/**
	 * Lists the entries of one directory id, with no recursion into subfolders. Returns null on a
	 * failed request or an exception, and an empty list when the directory has no entries.
	 */
	private List<FileInfo> listFiles(UserInfo userInfo, String dirId) {
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_file_list_id");
			paramMap.put("dirid", dirId);
			cp = reInvoke(userInfo, paramMap);
			if (cp == null)
				return null;
			String bodyStr = getCpBody(cp);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				List<Node> nodes = root.selectNodes("entries/entry");
				List<FileInfo> files = new ArrayList<FileInfo>();
				for (Node node : nodes) {
					FileInfo fileInfo = new FileInfo();
					fileInfo.setId(node.selectSingleNode("id").getText());
					fileInfo.setName(node.selectSingleNode("name").getText());
					fileInfo.setImage("true".equalsIgnoreCase(node.selectSingleNode("b_image").getText()));
					fileInfo.setLastModified(node.selectSingleNode("last_modified").getText());
					fileInfo.setIconUrl(node.selectSingleNode("icon_url").getText());
					// Folders get size 0 because their size element is not read.
					if (!"true".equalsIgnoreCase(node.selectSingleNode("b_directory").getText())) {
						fileInfo.setSize(Long.parseLong(node.selectSingleNode("size").getText()));
					} else {
						fileInfo.setSize(0L);// 文件夹,大小为0
					}
					files.add(fileInfo);
				}
				return files;
			} else {
				return null;
			}

		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when list files");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends the file from startPos to its end in chunks of up to PARTSIZE, one POST each, then
	 * sends an endup GET. It returns "ok" or a short error message; uploadFile treats anything but
	 * "ok" as failure.
	 */
	private String uploadFileByTask(File file, String tid, String taskNo, String transferUrl, long startPos) {
		InputStream in = null;
		PostMethod method = null;
		long endPos = file.length();

		try {
			HttpClient client = new HttpClient();
			// 300000 ms is five minutes, and it applies only to opening the connection, not to
			// reading the reply.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(300000);
			in = new FileInputStream(file);

			// 文件大小
			long fileSize = in.available();
			// For a zero-length file 0 >= 0 holds, so the error string is returned and uploadFile
			// reports "-1". A startPos at or past the end is rejected the same way.
			if (startPos >= fileSize || endPos > fileSize) {
				return "StartPos or EndPos Error!";
			}

			long dataLen;

			// 文件跳转到指定位置
			in.skip(startPos);
			// 按照文件分块分段上传文件
			while (startPos < endPos) {
				// The chunk is the smaller of the bytes left and PARTSIZE. A 20 MiB file from 0 is
				// sent as 8 MiB, 8 MiB and 4 MiB, with FileRange "0-8388608", "8388608-16777216"
				// and "16777216-20971520".
				dataLen = in.available() > PARTSIZE ? PARTSIZE : in.available();
				method = new PostMethod(transferUrl);
				// Each chunk buffer is allocated fresh, so up to 8 MiB is held in memory per
				// request.
				byte[] data = new byte[(int) dataLen];
				in.read(data, 0, (int) dataLen);
				InputStream ins = new ByteArrayInputStream(data, 0, data.length);

				RequestEntity entry = new InputStreamRequestEntity(ins, dataLen);
				method.setRequestEntity(entry);
				method.setRequestHeader("method", "up");
				method.setRequestHeader("taskNo", taskNo);
				method.setRequestHeader("stid", tid);
				// The range end is start plus length, e.g. "0-8388608" for the first full chunk.
				method.setRequestHeader("FileRange", startPos + "-" + (startPos + dataLen));
				int iRet = client.executeMethod(method);
				// Only exactly 200 counts as success; the finally block releases the current
				// method on this early return.
				if (iRet != 200) {
					return "upload data failed!";
				}
				// Releasing after each chunk returns the connection to the client's manager before
				// the next PostMethod.
				method.releaseConnection();
				startPos = startPos + dataLen;
			}
			// 通知服务端上传文件完成
			GetMethod getMethod = new GetMethod(transferUrl);
			// endup is sent only after every chunk succeeded; the server is told the task is
			// complete by this header and the same taskNo and stid.
			getMethod.setRequestHeader("method", "endup");
			getMethod.setRequestHeader("taskNo", taskNo);
			getMethod.setRequestHeader("stid", tid);
			int iRet = client.executeMethod(getMethod);
			getMethod.releaseConnection();
			// The finish status is checked after the connection is released.
			if (iRet != 200) {
				return "finish upload failed!";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "upload data exception!";
		} finally {
			// Covers early returns and exceptions in the loop, where the last PostMethod was not
			// yet released.
			if (method != null) {
				method.releaseConnection();
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
		// Reached only when every chunk and the endup call returned 200.
		return "ok";
	}

	/**
	 * Fetches [startPos, endPos) from the transfer URL in PARTSIZE ranges and writes them at
	 * matching offsets of path + fileName, then sends enddown. path is joined to fileName without
	 * a separator, so it must end in one: "dl/" + "a.txt" gives "dl/a.txt", while "dl" gives
	 * "dla.txt".
	 */
	private String downloadByTask(String path, String tid, String taskNo, String transferUrl, long fileSize, long startPos, long endPos, String fileName) throws FileNotFoundException {
		File dir = new File(path);
		if(!dir.exists()){
			dir.mkdirs();
		}
		// getName strips any folders from fileName, so baseDir is the absolute folder a plain name
		// would land in. For path "dl/" and fileName "../x.txt", baseDir is the absolute "dl".
		File baseDir = new File(path + new File(fileName).getName()).getAbsoluteFile().getParentFile();
		path = path+fileName;
		PostMethod method = null;
		RandomAccessFile out = null;
		// 先创建一个空白的文件，后面会通过RandomAccessFile来完成文件的复制
		try {
			File blkFile = new File(path);
			// The target must lie in baseDir or a folder below it. "sub/x.txt" is accepted, while
			// "../x.txt" resolves outside dl and is rejected before any file is created. A null
			// parent is also rejected.
			if (baseDir == null || !isInsideDir(baseDir, blkFile)) {
				return "Invalid file name!";
			}
			// The file is preallocated to fileSize when it does not exist yet. An existing file is
			// cut or grown to fileSize too and written from startPos over its current contents.
			if (!blkFile.exists()) {
				blkFile.createNewFile();
				out = new RandomAccessFile(path, "rw");
				out.setLength(fileSize);
				out.close();
			}
			out = new RandomAccessFile(path, "rw");
			out.setLength(fileSize);
			// Writing starts at startPos, so a resumed range lands at its own offset in the file.
			out.seek(startPos);
		} catch (Exception ex) {
			// Any failure here, including the IOException that isInsideDir may throw, returns this
			// message without contacting the transfer server.
			return "Create blank file failed!";
		}
		try {
			HttpClient client = new HttpClient();

			while (startPos < endPos) {
				// The range is the smaller of PARTSIZE and the bytes left. A 10 MiB file is asked
				// for as "0-8388608", then "8388608-10485760".
				long dataLen = PARTSIZE;
				if (startPos + PARTSIZE > endPos) {
					dataLen = endPos - startPos;
				}
				method = new PostMethod(transferUrl);
				method.setRequestHeader("method", "down");
				method.setRequestHeader("taskNo", taskNo);
				method.setRequestHeader("stid", tid);
				method.setRequestHeader("FileRange", startPos + "-" + (startPos + dataLen));
				int iRet = client.executeMethod(method);
				// Both 206 and 200 are accepted; any other status stops the download with an error
				// message and leaves the partly written file.
				if (iRet == HttpStatus.SC_PARTIAL_CONTENT || iRet == HttpStatus.SC_OK) {
					InputStream in = method.getResponseBodyAsStream();
					int len;
					byte[] buffer = new byte[65536];
					// startPos advances by the bytes actually received, so a short reply makes the
					// next range start where the data stopped. The loop ends once startPos reaches
					// endPos.
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
						startPos = startPos + len;
					}
				} else {
					return "download data failed!";
				}
				// Released before the next range so the client can reuse the connection.
				method.releaseConnection();
			}
			// 通知服务端下载完成
			GetMethod getMethod = new GetMethod(transferUrl);
			// The enddown status is not checked, so the method returns "ok" whatever the server
			// answers.
			getMethod.setRequestHeader("method", "enddown");
			getMethod.setRequestHeader("taskNo", taskNo);
			getMethod.setRequestHeader("stid", tid);
			client.executeMethod(getMethod);
			getMethod.releaseConnection();
		} catch (Exception e) {
			e.printStackTrace();
			// The file may hold a partial download here, since it was sized to fileSize before any
			// data arrived.
			return "transfer data exception!";
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached after every range arrived and enddown was sent.
		return "ok";
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the check. It then walks from the
	 * target's parent up to the root, so the target passes if base is any ancestor. For base "/d",
	 * "/d/x" and "/d/s/x" pass, while "/x" does not.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		File base = baseDir.getCanonicalFile();
		for (File f = target.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks for a transfer server address with one signed post and no retry. Returns null when
	 * there is no session, the call fails, or an exception occurs.
	 */
	public String getTransferUrl(String userCode) {
		String result = null;
		UserInfo userInfo = connect(userCode);
		if (userInfo == null)
			return result;
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("method", "selbenix_api_trans_get_url");
			WebResource res = client.resource(url + PocketDiskConst.Api_path);
			res = makeRequest(res, userInfo, paramMap);
			cp = res.entity("").post(ClientResponse.class);
			String bodyStr = getCpBody(cp);
			// The raw reply body, including the server address, is printed to standard error on
			// every call.
			System.err.println(bodyStr);
			if (isSuccess(bodyStr)) {
				Document document = parseXml(bodyStr);
				Element root = document.getRootElement();
				Node node = root.selectSingleNode("/selbenix_api_trans_get_url/server_info/url");
				// The transfer server address is only returned; the API address in url stays.
				result = node.getText();
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when createDir file");
			e.printStackTrace();
		}
		return result;
	}

	/** 构造http请求并设置必备的参数 */
	private WebResource makeRequest(WebResource res, UserInfo userInfo, Map<String, String> paramMap) {
		// Adds auth, timestamp and fixed fields into the caller's map itself, so reInvoke's
		// retries reuse and overwrite the same map each attempt.
		paramMap.put("authcode", userInfo.getAuthCode());
		paramMap.put("usercode", userInfo.getUserCode());
		paramMap.put("appid", appid);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A new timestamp is taken per call, so every retry gets its own time, and its sign
		// changes with it.
		paramMap.put("timestamp", df.format(new Date()));
		paramMap.put("v", "2.1");// 口袋果接口版本
		paramMap.put("format", "xml");// 返回结果格式
		paramMap.put("zipenable", "false");// 是否需要将结果进行gzip压缩
		// The sign is added last, after the timestamp and fixed fields, so that it covers all of
		// them. The sign of an earlier attempt in reInvoke is removed first, so that it is not
		// signed with them.
		paramMap.remove("sign");
		paramMap.put("sign", getSign(paramMap, appkey));// 数字签名
		// The sign is passed to buildParamStr together with the other parameters in the same map.
		return buildParamStr(res, paramMap);
	}

	/**
	 * 获取相应参数签名加密
	 *
	 * @param requestParamMap post的请求参数
	 * @param secret          应用key
	 * @return 签名
	 */
	private String getSign(Map<String, String> requestParamMap, String secret) {
		// The sign is the hash of a canonical query string: keys sorted by TreeMap's
		// case-sensitive order, each value URL-encoded, pairs joined with "&", and the secret
		// appended. For {method:"m", dname:"a b"} the hashed text is "dname=a%20b&method=m"
		// followed by the key. Returns null on an exception.
		try {
			Map<String, String> sortedParams = new TreeMap<String, String>(requestParamMap);
			Set<Entry<String, String>> paramSet = sortedParams.entrySet();
			StringBuilder query = new StringBuilder();
			for (Entry<String, String> param : paramSet) {
				if (StringUtils.areNotEmpty(param.getKey(), param.getValue())) // 参数值为空，则不参与签名
				{
					String key = param.getKey();
					String val = param.getValue();
					// URLEncoder encodes in UTF-8 and writes spaces as '+'; the next line turns
					// each '+' into %20. A literal plus is already %2B, so it is left as is.
					val = URLEncoder.encode(val, "UTF-8");
					val = val.replaceAll("[+]", "%20");
					query.append(key).append("=").append(val).append("&");
				}
			}
			// Drops the last "&". If no pair qualified, the builder is empty, deleteCharAt(-1)
			// throws, and the catch returns a null sign.
			query.deleteCharAt(query.length() - 1);
			// The secret follows the last value with no separator.
			query.append(secret);
			return Hash.getHashString(query.toString());
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when make sign");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies each map entry into a query parameter. queryParam returns a new WebResource, so the
	 * result must be reassigned on each step. Order follows the HashMap, which does not affect the
	 * sign since getSign sorts the keys.
	 */
	private WebResource buildParamStr(WebResource res, Map<String, String> paramMap) {
		Iterator<Entry<String, String>> iter = paramMap.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			try {
				String val = entry.getValue();
				if (!entry.getKey().equals("sign")) // 签名不做编码处理
				{
					val = getEncoding(val);
				}
				res = res.queryParam(entry.getKey(), val);
			} catch (Exception e) {
				// A failing entry is skipped after recording the error, and the loop continues
				// with the rest.
				errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Exception, "exception when build parameters");
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Decides success from the root element's status attribute. "ok", ignoring case, is success;
	 * "error" maps the server's code into errorInfo; anything else, including a missing attribute,
	 * is a bad response.
	 */
	private boolean isSuccess(String bodyStr) {
		try {
			if (bodyStr == null || "".equals(bodyStr)) {
				errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Null_Response, "response is empty");
				return false;
			}
			Document document = parseXml(bodyStr);
			Element root = document.getRootElement();
			if ("ok".equalsIgnoreCase(root.attributeValue("status"))) {
				return true;
			} else if ("error".equalsIgnoreCase(root.attributeValue("status"))) {
				// A reply with status error but no error_info or code element throws here, and the
				// catch records ErrorCode_Operation_Failed.
				String code = root.element("error_info").element("code").getText();
				String msg = root.element("error_info").element("msg").getText();
				// The server code is kept only when its text starts with '6': "6001" would become
				// errorInfo code 6001 with the server's msg, while "5001" becomes the generic
				// operation-failed code.
				if (code.startsWith("6")) {// 6开头的ErrorCode直接返回服务端的错误信息
					errorInfo = new ErrorInfo(true, Integer.valueOf(code), msg);
					return false;
				} else {
					errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Operation_Failed, "response is error");
					return false;
				}
			} else {
				errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Bad_Response, "response is empty");
				return false;
			}
		} catch (Exception e) {
			errorInfo = new ErrorInfo(true, PocketDiskConst.ErrorCode_Operation_Failed, "operation failed");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the whole body as a UTF-8 string, or null when the status is not 2xx or reading
	 * fails.
	 */
	private String getCpBody(ClientResponse cp) {
		try {
			// Any non-2xx status yields null without reading the entity, which is closed. The body
			// is decoded as UTF-8.
			if (cp.getStatus() / 100 != 2) {
				cp.close();
				return null;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int j = -1;
			// The body is read one byte at a time from the response's entity stream until end of
			// stream.
			while ((j = cp.getEntityInputStream().read()) != -1) {
				baos.write(j);
			}
			byte[] bodyBytes = baos.toByteArray();
			baos.close();
			return new String(bodyBytes, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 解析XML响应，禁止加载外部实体和DTD
	private static Document parseXml(String text) throws Exception {
		// A new reader is built for each parse. If the parser does not support one of these
		// features, setFeature throws and the exception propagates to the caller.
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Parses from a StringReader, so the XML declaration's encoding is not used to decode the
		// already-decoded text.
		return reader.read(new InputSource(new StringReader(text)));
	}

	/**
	 * Returns the value unchanged, so every parameter, the sign included, reaches queryParam as
	 * given.
	 */
	private String getEncoding(String val) {
		return val;
	}

	/**
	 * errorInfo is overwritten by each failure and never cleared on success, so after a successful
	 * call it may still describe an earlier one.
	 */
	public ErrorInfo getLastError() {
		return errorInfo;
	}

}
