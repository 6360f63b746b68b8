/*
 * Carries one block's number, start point, size and data through plain getters and setters. Of
 * these, the download tasks here read only the block number, for the part-file name and the
 * blockId request header.
 */
package com.selbenix;

public class BlockInfo {
	/***
	 * blockId 块编号
	 * blockStartPoint 块开始点
	 * blockSize 块大小 
	 * data 数据包
	 */
	private int blockId;
	private int blockStartPoint;
	private int blockSize;
	private byte[] data;
	
	public void setBlockId(int blockId){
		this.blockId = blockId;
	}
	
	public int getBlockId(){
		return this.blockId;
	}
	
	public void setBlockStartPoint(int blockStartPoint){
		this.blockStartPoint = blockStartPoint;
	}
	
	public int getBlockStartPoint(){
		return this.blockStartPoint;
	}
	
	public void setBlockSize(int blockSize){
		this.blockSize = blockSize;
	}
	
	public int getBlockSize(){
		return this.blockSize;
	}
	
	public void setData(byte[] data){
		this.data = data;
	}
	
	public byte[] getData(){
		return this.data;
	}
	
}
