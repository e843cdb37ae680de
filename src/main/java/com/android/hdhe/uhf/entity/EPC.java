package com.android.hdhe.uhf.entity;

/**
 * A tag's EPC and the number of times it has been read.
 */
public class EPC {
	private String epc;
	private int count;

	public String getEpc() {
		return epc;
	}

	public void setEpc(String epc) {
		this.epc = epc;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
