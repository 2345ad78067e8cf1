/*
 * Reads one mapp_datamanager row into a DataManagerVO. idata is copied from the argument, so an id
 * with no row still yields a VO, but its idatatable, downloadbilltype and lastts are null.
 */
package com.miravo.db;

import android.content.Context;

import com.miravo.util.ValueFormat;
import com.miravo.vo.DataManagerVO;

import java.util.HashMap;

/** 下载管理 mapp_datamanager */
public class DataMagDBCrud {

	public static DataManagerVO getDataManager(Context context, int idata) {
		HashMap<String, String> row = DBCrud.selectOneRow(context,
				"select idata,idatatable,downloadbilltype,idatacount,lastts from mapp_datamanager where idata = ?",
				String.valueOf(idata));
		DataManagerVO vo = new DataManagerVO();
		vo.setIdata(idata);
		vo.setIdatatable(row.get("idatatable"));
		vo.setDownloadbilltype(row.get("downloadbilltype"));
		vo.setIdatacount((int) ValueFormat.objToDouble(row.get("idatacount")));
		vo.setLastts(row.get("lastts"));
		return vo;
	}
}
