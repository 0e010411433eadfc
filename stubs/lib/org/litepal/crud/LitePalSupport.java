/*
 * 替代实现(stub)：LitePal 的模型基类。LitePal 无法从本机可用的仓库获得。
 */
package org.litepal.crud;

import android.content.ContentValues;

import java.lang.reflect.Field;

import javax.crypto.Cipher;

import org.litepal.annotation.Encrypt;
import org.litepal.tablemanager.Connector;

public class LitePalSupport {
    /**
     * 将对象的各字段作为一行插入其表中
     */
    public boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : Connector.columns(getClass())) {
                Object value = field.get(this);
                Encrypt encrypt = field.getAnnotation(Encrypt.class);
                if (value instanceof String) {
                    values.put(field.getName(), encrypt == null ? (String) value
                            : Connector.crypt((String) value, encrypt.algorithm(), Cipher.ENCRYPT_MODE));
                } else if (value instanceof Long) {
                    values.put(field.getName(), (Long) value);
                } else if (value instanceof Integer) {
                    values.put(field.getName(), (Integer) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // The new row id is discarded here, while LitePal's save also records it on the saved
        // object.
        return Connector.getDatabase().insert(Connector.table(getClass()), null, values) != -1;
    }
}
