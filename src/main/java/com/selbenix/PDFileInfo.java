/*
 * Holds the metadata of one file or folder with a virtual path: ids, names, paths, size, flags,
 * version data, rights and counts, mostly as plain getters and setters, and is Serializable. Two
 * getters compute values instead of only returning them: getFullPath stores "/" in place of an
 * empty path, and getParentFullPath derives the parent path from the full path and stores it. A
 * copy constructor duplicates a subset of fields, and a Boolean constructor sets only the folder
 * flag.
 */
package com.selbenix;

import java.io.Serializable;

public class PDFileInfo implements Serializable {
	
	/**
	 * Fixed serialization id; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String userCode;
	
	private String id;
	/** 磁盘ID */
	private Integer diskId;
	/**
	 * @see 父目录编号
	 */
	private String parentId;
	/**
	 * @see 文件名
	 */
	private String fileName; 
	/**
	 * @see 文件后缀，不包括“.”，如file.txt，后缀为“txt”
	 */
	private String fileExt;
	/***
	 * @see 虚拟路径
	 */
	private String fullPath;
	/***
	 * @see 图标地址
	 */
	private String iconUrl;
	/***
	 * @see 文件大小， 640K 大小为640
	 */
	private Long size;
	/**
	 * @see 文件最后修改时间
	 */
	private String lastModified;
	/**
	 * @see 缩略图路径
	 */
	private String thumbPath;
	/**
	 * @see 创建时间
	 */
	private String createTime;
	/**
	 * @see 真实存储路径
	 */
	private String realPath;
	/**
	 * @see 上级目录虚拟路径
	 */
	private String parentFullPath;
	/**
	 * @see 是否是文件夹
	 */
	private boolean bdirectory; 
	/**
	 * @see 是否是图片文件
	 */
	private boolean bimage; 
	
	/**
	 * 是否是批量分享文件
	 **/
	private boolean bshare;
	
	/** 文件夹下子文件或者子目录的数目 */
	private Integer childCount;
	/**
	 * @see md5，客户端根据文件的md5值来检测该文件是否已经存在于服务器，是否可以进行秒传操作
	 */
	private String md5;
	/** 当前文件或者文件夹的版本号
	 * 文件 每次文件更新，都会形成一个新的版本号， 版本号从1开始递增
	 * 文件夹 不存在版本号
	 **/
	private Integer version;
	/** 版本时间戳，每次版本更新的时间戳，文件夹无此属性值 **/
	private String timeStamp;
	
	/** 文件下一个增量版本号 **/
	private Integer incrVersion;
	
	/** 服务器存储的存储策略  **/
	private String policy;
	
	/**
	 * @see 权限
	 * f-r-- 只读权限
	 * f-rw- 读写权限
	 * f-d 删除权限
	 * f-c 创建权限
	 * f-divide 分享权限
	 */
	private String rights;
	
	/** 是否是收藏文件 **/
	private Boolean favorite;
	
	/** 文件下载次数 **/
	private Integer downTimes;
	
	/** 临时支持一些属性值，比如 solrIndex：2
	 * solrIndex 是否有solr索引记录 1 有记录课搜索 2 无记录不可索引
	 * solrOcr 是否有solr Ocr记录 1 有记录可搜索 2无记录不可索引
	 **/
	private String property;
	/** 创建者ID **/
	private String creator;
	
	private boolean existComments;
	private boolean existVersion;

	public String getUserCode() {
		return userCode;
	}
	
	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
	
	/**
	 * Leaves every field unset: null for the object fields, false for the boolean flags.
	 */
	public PDFileInfo(){};
	
	/**
	 * Copies only 17 fields, reading them directly so getFullPath's "/" rule is not applied;
	 * userCode, parentFullPath, childCount, version, timeStamp, incrVersion, rights, favorite,
	 * downTimes, property, creator and the two exist flags keep their defaults. A null argument
	 * throws NullPointerException.
	 */
	public PDFileInfo(PDFileInfo pdfile){
		this.fileName = pdfile.fileName;
		this.fileExt = pdfile.fileExt;
		this.fullPath = pdfile.fullPath;
		this.iconUrl = pdfile.iconUrl;
		this.bdirectory = pdfile.bdirectory;
		this.bimage =  pdfile.bimage;
		this.size = pdfile.size;
		this.lastModified = pdfile.lastModified;
		this.thumbPath = pdfile.thumbPath;
		this.createTime = pdfile.createTime;
		this.realPath = pdfile.realPath;
		this.id = pdfile.id;
		this.parentId = pdfile.parentId;
		this.bshare = pdfile.bshare;
		this.diskId = pdfile.diskId;
		this.md5 = pdfile.md5;
		this.policy = pdfile.policy;
	}
	
	
	/**
	 * The Boolean is unboxed into the primitive field, so null throws NullPointerException.
	 */
	public PDFileInfo(Boolean bdirectory){
		this.bdirectory = bdirectory;
	}
	/**
	 * Reading has a side effect: an empty fullPath is replaced with "/" and kept, while null is
	 * returned as null.
	 */
	public String getFullPath() {
		if("".equals(fullPath)){
			fullPath = "/";
		}
		
		return fullPath;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getDiskId() {
		return diskId;
	}

	public void setDiskId(Integer diskId) {
		this.diskId = diskId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}


	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}
	
	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getRealPath() {
		return realPath;
	}

	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}

	public String getParentFullPath() {
		// getFullPath turns "" into "/", so only a null fullPath skips the derivation and returns
		// whatever parentFullPath was last set.
		if(getFullPath() != null && !"".equals(getFullPath())){
			// A slash at index 0 only means a top-level entry, so "/a" and "/" both give "/".
			// Otherwise the text before the last slash is kept: "/a/b" gives "/a", and "/a/b/"
			// gives "/a/b". A path with no slash makes lastIndexOf return -1 and substring throw.
			if(getFullPath().lastIndexOf("/") == 0){
				setParentFullPath("/");
			}else{
				String pfpath = getFullPath().substring(0, getFullPath().lastIndexOf("/"));
				setParentFullPath(pfpath);
			}
		}
		return parentFullPath;
	}

	/**
	 * Any value set here is overwritten by the next getParentFullPath call while fullPath is
	 * non-null.
	 */
	public void setParentFullPath(String parentFullPath) {
		this.parentFullPath = parentFullPath;
	}

	
	public boolean isBdirectory() {
		return bdirectory;
	}

	public void setBdirectory(boolean bdirectory) {
		this.bdirectory = bdirectory;
	}

	public boolean isBimage() {
		return bimage;
	}

	public void setBimage(boolean bimage) {
		this.bimage = bimage;
	}

	

	public boolean isBshare() {
		return bshare;
	}

	public void setBshare(boolean bshare) {
		this.bshare = bshare;
	}

	public Integer getChildCount() {
		return childCount;
	}

	public void setChildCount(Integer childCount) {
		this.childCount = childCount;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getRights() {
		return rights;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setRights(String rights) {
		this.rights = rights;
	}
	
	/**
	 * Prints "/", since "/a" has its only slash at index 0.
	 */
	public static void main(String[] args){
		PDFileInfo pdf = new PDFileInfo();
		pdf.setFullPath("/a");
		System.out.println(pdf.getParentFullPath());
	}

	public Boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(Boolean favorite) {
		this.favorite = favorite;
	}

	public Integer getDownTimes() {
		return downTimes;
	}

	public void setDownTimes(Integer downTimes) {
		this.downTimes = downTimes;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public boolean isExistComments() {
		return existComments;
	}

	public void setExistComments(boolean existComments) {
		this.existComments = existComments;
	}

	public boolean isExistVersion() {
		return existVersion;
	}

	public void setExistVersion(boolean existVersion) {
		this.existVersion = existVersion;
	}

	public Integer getIncrVersion() {
		return incrVersion;
	}

	public void setIncrVersion(Integer incrVersion) {
		this.incrVersion = incrVersion;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}
	
}
