/*
 * 替代实现(stub)：LitePal 的 Connector。LitePal 无法从本机可用的仓库获得。
 * 打开 LitePal.initialize 所给应用的 SQLite 数据库，每个模型类一张表(以类名命名，每个字段一列)，缺表时建表。
 */
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Connector {
    private static final byte[] KEY = "LitePal stand-in".getBytes(StandardCharsets.UTF_8);
    private static Context context;
    private static SQLiteDatabase database;

    /**
     * 由 LitePal.initialize 调用：之后打开该应用的数据库
     */
    public static synchronized void use(Context context) {
        if (database != null) {
            database.close();
            database = null;
        }
        Connector.context = context;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            // Always uses the file name litepal.db, whereas LitePal takes the database name from
            // its litepal.xml configuration.
            database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        return database;
    }

    /**
     * 模型类的字段，即表的列
     */
    public static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * 表不存在时按模型类建表，返回表名
     */
    public static String table(Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + modelClass.getSimpleName() + " (");
        for (Field field : columns(modelClass)) {
            // No id column is created, unlike LitePal, which adds an auto-increment id column to
            // each table.
            sql.append(field.getName()).append(field.getType() == String.class ? " TEXT," : " INTEGER,");
        }
        sql.setCharAt(sql.length() - 1, ')');
        getDatabase().execSQL(sql.toString());
        return modelClass.getSimpleName();
    }

    /**
     * 按 algorithm 加密(Cipher.ENCRYPT_MODE，结果为Base64)或解密(Cipher.DECRYPT_MODE)字段值
     */
    public static String crypt(String value, String algorithm, int mode) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(mode, new SecretKeySpec(KEY, algorithm));
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            }
            return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
