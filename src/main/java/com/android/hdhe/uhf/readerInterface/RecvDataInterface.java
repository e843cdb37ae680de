package com.android.hdhe.uhf.readerInterface;

import java.io.InputStream;

/**
 * Reads received bytes; the given stream is their only source.
 */
public interface RecvDataInterface {
	
	/**
	 * 接收数据
	 * @param in 接收数据唯一方式的InputStream
	 */
	public byte[] getRecvData(InputStream in);

}
