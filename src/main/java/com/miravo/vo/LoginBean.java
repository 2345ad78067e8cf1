/*
 * Mirrors a login reply: a code and a message at the top, and under data the user's id and name
 * and a list of tenants, each with an id and a name. The fields have no setters. The nested
 * classes also implement Serializable, which Java serialization of a LoginBean needs, because data
 * and tenantList are written with it. tenantList or data may be null when the reply lacks them.
 */
package com.miravo.vo;

import java.io.Serializable;
import java.util.List;

/** 登录页返回的登录结果 */
public class LoginBean implements Serializable {

	private int code;
	private String message;
	private DataBean data;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public DataBean getData() {
		return data;
	}

	public static class DataBean implements Serializable {

		private String userId;
		private String userName;
		private List<TenantListBean> tenantList;

		public String getUserId() {
			return userId;
		}

		public String getUserName() {
			return userName;
		}

		public List<TenantListBean> getTenantList() {
			return tenantList;
		}

		public static class TenantListBean implements Serializable {

			private String tenantId;
			private String tenantName;

			public String getTenantId() {
				return tenantId;
			}

			public String getTenantName() {
				return tenantName;
			}
		}
	}
}
