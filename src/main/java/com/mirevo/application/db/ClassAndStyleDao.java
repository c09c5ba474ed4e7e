/*
 * Caches category classes, their styles and the user's groups in SQLite through the shared
 * DBHelper. saveAll clears and rewrites the class and style tables, and getAllClass and
 * getStyleById then read them back. saveGroups and GetAllGroup store and restore groups as one
 * JSON row each. Each method gets the database itself and, when it is not open, does nothing or
 * returns an empty list.
 */
package com.mirevo.application.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mirevo.application.model.ClassModel;
import com.mirevo.application.model.GroupModel;
import com.mirevo.application.model.StyleModel;
import com.mirevo.library.helper.GsonHelper;

import java.util.ArrayList;
import java.util.List;

public class ClassAndStyleDao {
	/**
	 * Shared helper from DBHelper.getInstance; no method here closes the database it hands out.
	 */
	private DBHelper dbHelper;

	public ClassAndStyleDao(Context context) {
		dbHelper = DBHelper.getInstance(context);
	}

	/**
	 * Rewrites the whole class and style cache. Both tables are emptied first, so classes missing
	 * from the list disappear, and an empty list leaves both tables empty. Each class row is
	 * followed by one row per style carrying that class's id, which getStyleById later matches on.
	 */
	public void saveAll(List<ClassModel> ClassModelList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		if (db.isOpen()) {
			db.delete("t_sys_style", null, null);
			db.delete("t_sys_class", null, null);
			for (ClassModel item : ClassModelList) {
				ContentValues values = new ContentValues();
				values.put("classid", item.getClassID());

				values.put("classname", item.getClassName());

				// replace rather than insert, so a row that clashes on a unique key is overwritten
				// instead of making the write fail.
				db.replace("t_sys_class", null, values);
				for (StyleModel subitem : item.getStyleList()) {
					ContentValues subvalues = new ContentValues();
					subvalues.put("styleid", subitem.getStyleID());

					subvalues.put("stylename", subitem.getStyleName());
					subvalues.put("classid", item.getClassID());
					// 名称含“韩版”或“百搭”的风格标记为热门
					if (subitem.getStyleName().contains("韩版")
							|| subitem.getStyleName().contains("百搭")) {
						// Styles that are not hot get no ishot value from this method.
						subvalues.put("ishot", 1);
					}
					db.replace("t_sys_style", null, subvalues);
				}
			}

		}
	}

	/**
	 * Returns the stored classes except any whose name contains 其他. The list is empty when the
	 * table is empty or the database is not open.
	 */
	public List<ClassModel> getAllClass() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ClassModel model;
		List<ClassModel> list = new ArrayList<ClassModel>();

		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from t_sys_class ", null);
			while (cursor.moveToNext()) {
				int classid = cursor.getInt(cursor.getColumnIndex("classid"));
				String classname = cursor.getString(cursor
						.getColumnIndex("classname"));
				// 跳过“其他”类别
				if (!classname.contains("其他")) {
					model = new ClassModel();
					model.setClassID(classid);
					model.setClassName(classname);
					list.add(model);
				}
				
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * classid is bound as a query argument and compared with the id saveAll stored on each style
	 * row; an unknown id gives an empty list.
	 */
	public List<StyleModel> getStyleById(String classid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<StyleModel> stylelist = new ArrayList<StyleModel>();
		if (db.isOpen()) {
			Cursor cursor = db
					.rawQuery(
							"select * from t_sys_style where classid=?",
							new String[] { classid });
			while (cursor.moveToNext()) {
				StyleModel item = new StyleModel();
				int id = cursor.getInt(cursor.getColumnIndex("styleid"));
				String name = cursor.getString(cursor
						.getColumnIndex("stylename"));
				item.setStyleName(name);
				item.setStyleID(id);
				item.setIshot(cursor.getInt(cursor.getColumnIndex("ishot")));
				stylelist.add(item);

			}
			cursor.close();
		}
		return stylelist;
	}

	/**
	 * Keeps the groups of a GroupAPI.getMyGroupList load; a first page replaces the stored ones,
	 * later pages are added after them.
	 */
	public void saveGroups(List<GroupModel> groups, boolean replace) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			if (replace) {
				// Only a first page clears the table, and later pages add to it; replace
				// overwrites any stored row that clashes on a unique key.
				db.delete(DBHelper.TABLE_MY_GROUP, null, null);
			}
			for (GroupModel item : groups) {
				ContentValues values = new ContentValues();
				values.put("groupid", item.getGroupID());
				values.put("json", GsonHelper.objectToJson(item));
				db.replace(DBHelper.TABLE_MY_GROUP, null, values);
			}
		}
	}

	/**
	 * The stored groups in the order they were loaded, as a new (mutable) list; empty when none.
	 */
	public List<GroupModel> GetAllGroup() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<GroupModel> list = new ArrayList<GroupModel>();
		if (db.isOpen()) {
			Cursor cursor = db.query(DBHelper.TABLE_MY_GROUP, new String[] { "json" }, null, null, null, null,
					"keyid");
			while (cursor.moveToNext()) {
				GroupModel model = GsonHelper.jsonToObject(cursor.getString(0), GroupModel.class);
				// A null result from GsonHelper is skipped, so the returned list never holds null.
				if (model != null) {
					list.add(model);
				}
			}
			cursor.close();
		}
		return list;
	}

}
