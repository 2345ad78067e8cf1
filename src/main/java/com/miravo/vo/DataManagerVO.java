/*
 * Mutable bean with one field per column and a plain getter and setter for each. It holds no
 * logic, so whatever fills it decides what the values mean. idatacount and idata are ints, while
 * lastts and downloadbilltype are kept as strings.
 */
package com.miravo.vo;

/** mapp_datamanager 的一行 */
public class DataManagerVO {

	private int idata;
	private String idatatable;
	private String downloadbilltype;
	private int idatacount;
	private String lastts;

	public int getIdata() {
		return idata;
	}

	public void setIdata(int idata) {
		this.idata = idata;
	}

	public String getIdatatable() {
		return idatatable;
	}

	public void setIdatatable(String idatatable) {
		this.idatatable = idatatable;
	}

	public String getDownloadbilltype() {
		return downloadbilltype;
	}

	public void setDownloadbilltype(String downloadbilltype) {
		this.downloadbilltype = downloadbilltype;
	}

	public int getIdatacount() {
		return idatacount;
	}

	public void setIdatacount(int idatacount) {
		this.idatacount = idatacount;
	}

	public String getLastts() {
		return lastts;
	}

	public void setLastts(String lastts) {
		this.lastts = lastts;
	}
}
