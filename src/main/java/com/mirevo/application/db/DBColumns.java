/*
 * Holds the table and column names of the class and style tables as constants; ClassAndStyleDao
 * writes the same names as literals.
 */
package com.mirevo.application.db;

/**
 * 定义表 基础数据表
 */
public class DBColumns {
	interface myclass {
		String TABLE_NAME = "t_sys_class";
		String ID = "classid";
		String NAME = "classname";
		String KEY = "keyid";

	}

	interface mystyle {
		String TABLE_NAME = "t_sys_style";
		String ID = "styleid";
		String NAME = "stylename";
		String CID = "classid";
		String ISHOT = "ishot";
		String KEY = "keyid";

	}

}
