/*
 * 替代实现(stub)：LitePal 的入口类。LitePal 无法从本机可用的仓库获得。
 */
package org.litepal;

import android.content.Context;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.litepal.annotation.Encrypt;
import org.litepal.tablemanager.Connector;

public class LitePal {
    public static void initialize(Context context) {
        Connector.use(context);
    }

    /**
     * 读出表中各行，每行一个新对象
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        // Takes no id filter and always returns every row, unlike LitePal's findAll(Class, long...
        // ids).
        List<T> models = new ArrayList<>();
        List<Field> fields = Connector.columns(modelClass);
        try (Cursor cursor = Connector.getDatabase().query(Connector.table(modelClass), null, null, null, null, null, null)) {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T model = constructor.newInstance();
                for (Field field : fields) {
                    int column = cursor.getColumnIndexOrThrow(field.getName());
                    Encrypt encrypt = field.getAnnotation(Encrypt.class);
                    if (field.getType() == int.class) {
                        field.setInt(model, cursor.getInt(column));
                    } else if (field.getType() == long.class) {
                        field.setLong(model, cursor.getLong(column));
                    } else if (encrypt == null || cursor.isNull(column)) {
                        field.set(model, cursor.getString(column));
                    } else {
                        field.set(model, Connector.crypt(cursor.getString(column), encrypt.algorithm(), Cipher.DECRYPT_MODE));
                    }
                }
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return models;
    }

    /**
     * 清空表，返回删除的行数
     */
    public static int deleteAll(Class<?> modelClass) {
        // Has no condition arguments, so every row is deleted, whereas LitePal's deleteAll(Class,
        // String... conditions) can filter the rows.
        return Connector.getDatabase().delete(Connector.table(modelClass), null, null);
    }
}
