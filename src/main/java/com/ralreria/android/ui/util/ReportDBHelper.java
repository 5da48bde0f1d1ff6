/*
 * Keeps a list of reported apps in one SQLite table whose rows are looked up by app name, with the
 * id and the boolean report flag stored as text. Every public method is synchronized, opens its
 * own database handle and closes it before returning, so calls from several threads run one at a
 * time on the same helper. A name is written once, its flag can later be rewritten, and reads
 * rebuild ReportApp objects from the stored strings.
 */
package com.ralreria.android.ui.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralreria.android.model.ReportApp;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 报告应用情况的数据库的保存
 * */
public class ReportDBHelper extends SQLiteOpenHelper {
	public ReportDBHelper(Context context) {
		// Version 4; raising this number runs onUpgrade, which drops the table, so existing rows
		// are lost.
		super(context, "reportapplist.db", null, 4);
	}

	/**
	 * 第一次创建表的时候会被执行
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns have no declared types, so SQLite keeps whatever is bound; id and type arrive as
		// strings.
		db.execSQL("create table t_applist(id,app_name,packagename,type)");
	}

	/**
	 * 当数据库的版本号增大, 就会自动执行这个方法, 帮助我们进行数据库的更新操作
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
			db.execSQL("DROP TABLE IF EXISTS t_applist");
			onCreate(db);
		}
	}

	// 收藏（已存在同名应用时不插入）
	public synchronized void collect(ReportApp reportApp, boolean type) {

		// Rows are matched by app_name only. A row is inserted only when no row with the same name
		// exists, otherwise nothing is written. The cursor and the database are closed on every
		// path.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", String.valueOf(reportApp.getId()));
		values.put("app_name", reportApp.getApp_name());
		values.put("packagename", reportApp.getPackagename());
		// The flag is stored as the string "true" or "false", which getAllcollect turns back into
		// a boolean.
		values.put("type", String.valueOf(type));
		Cursor c = db.rawQuery("select * from t_applist where app_name=? ",
				new String[] { reportApp.getApp_name() });
		if (c != null) {
			if (c.moveToFirst()) {
				c.close();
				db.close();
			} else {
				c.close();
				db.insert("t_applist", null, values);
				db.close();
			}
		} else {
			db.insert("t_applist", null, values);
			db.close();
		}
	}

	/**
	 * Renders the drawable at its intrinsic size, compresses it to PNG and wraps the bytes in a
	 * String using the platform charset.
	 */
	private String drawabletobyte(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return new String(baos.toByteArray());
	}

	// 修改
	public synchronized void update(String appname, boolean report) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("type", String.valueOf(report));
		// Every row with this app name gets the new flag; if none match, nothing changes and no
		// row is added.
		db.update("t_applist", values, "app_name = ?", new String[] { appname });
		db.close();
	}

	// 查询
	public synchronized boolean getcollect(String appname) {
		boolean success = true;
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select * from t_applist where app_name=? ",
				new String[] { appname });

		// True when at least one row has this app name.
		if (c != null && c.moveToFirst()) {
			c.close();
			success = true;
		} else {
			c.close();
			success = false;
		}
		db.close();

		return success;
	}

	// 获取所有
	public synchronized List<ReportApp> getAllcollect() {
		List<ReportApp> list = new ArrayList<ReportApp>();
		SQLiteDatabase db = getReadableDatabase();
		try {
			Cursor c = db.rawQuery("select * from t_applist", null);
			while (c.moveToNext()) {
				ReportApp reportApp = new ReportApp();
				reportApp.setId(c.getLong(c.getColumnIndex("id")));
				reportApp.setApp_name(c.getString(c.getColumnIndex("app_name")));
				reportApp
						.setPackagename(c.getString(c.getColumnIndex("packagename")));
				// Boolean.parseBoolean ignores case, and any other stored text, including null,
				// reads back as false.
				reportApp.setReport(Boolean.parseBoolean(c.getString(c.getColumnIndex("type"))));
				list.add(reportApp);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return list;
	}

	/**
	 * Decodes the string's bytes as an image; BitmapFactory returns null for data it cannot
	 * decode.
	 */
	private Drawable stringTodrawable(String icon) {
		byte[] srtbyte = icon.getBytes();
		Bitmap bitmap = BitmapFactory.decodeByteArray(srtbyte, 0, srtbyte.length);
		BitmapDrawable drawable = new BitmapDrawable(bitmap);
	
		return drawable;
	}

	// 清空
	public synchronized void clear() {
		SQLiteDatabase db = getWritableDatabase();
		// Removes all rows but keeps the table.
		db.delete("t_applist", null, null); 
		db.close();
	}
}
